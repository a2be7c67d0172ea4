/*
 * Fills tattooPaths from the bundled asset and the stored meta data before the adapter is built,
 * so the grid shows the full list from its first layout. Row clicks come back through the adapter
 * listener with the tapped view, whose tag is the path, and end the activity with a result. The
 * cancel image and the back key share one path through onBackPressed. onDestroy empties the list
 * and the adapter and detaches the adapter from the RecyclerView.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.adapters.TattooAdapter;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Grid picker of tattoo paths: the bundled tattoos.json entries, then the stored meta data's
 * tattoos. A tap returns the path in the "tattoos_path" extra with RESULT_OK; back or cancel
 * returns RESULT_CANCELED.
 */
public class TattoosActivity extends BaseActivity {
    private String logTag = "TattoosActivity";
    private RecyclerView recyclerView;
    private TattooAdapter tattooAdapter;
    private ImageLoader imageLoader;
    /**
     * Owned by the activity and refilled only by loadTattooData.
     */
    private ArrayList<String> tattooPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tattoos);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // If the loader cannot be obtained it stays null, and the adapter is still built with it.
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
        loadTattooData();
        recyclerView = (RecyclerView) findViewById(R.id.list_tattoos);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        tattooAdapter = new TattooAdapter(getActivity(), imageLoader);
        recyclerView.setAdapter(tattooAdapter);
        tattooAdapter.setTattoos(tattooPaths);
        recyclerView.setHasFixedSize(true);

        tattooAdapter.setOnTattooClickListener(new TattooAdapter.OnTattooClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The adapter tags each row with its path; an empty tag keeps the picker open.
                String filePath = (String) view.getTag();
                if (filePath != null && filePath.length() != 0) {
                    Logger.debug(logTag, "tattoos_path:" + filePath);
                    Intent intent = new Intent();
                    intent.putExtra("tattoos_path", filePath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        ImageView btnCancel = (ImageView) findViewById(R.id.img_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so that the cancel image also sets RESULT_CANCELED.
                onBackPressed();
            }
        });

        // Ads are requested only when a connected network is found.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed, which finishes the activity, so the caller gets this
        // result.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /** The asset's text, or null when it cannot be read. */
    private String readAssetFile(String fileName) {
        try {
            InputStream is = getActivity().getAssets().open(fileName);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Logger.logError(ex);
            return null;
        }
    }

    // Bundled tattoos first, then the stored meta data's tattoos; duplicates are kept
    private void loadTattooData() {
        // Cleared first so that a second call does not append the same paths again.
        tattooPaths.clear();

        String json = readAssetFile("tattoos.json");
        if (json != null && json.length() > 0) {
            // The anonymous TypeToken subclass keeps the generic ArrayList<String> type, which
            // Gson needs because a plain class literal loses it to erasure.
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> bundled = new Gson().fromJson(json, type);
            // Gson yields null for a JSON null document, so that case adds nothing.
            if (bundled != null) {
                tattooPaths.addAll(bundled);
            }
        }

        // The empty default means no meta data is stored, and the length check below skips it.
        json = AppUtils.getPreference(getActivity(), "meta_data", "");
        if (json != null && json.length() > 0) {
            MetaDataCategory metaData = new Gson().fromJson(json, MetaDataCategory.class);
            if (metaData != null && metaData.tattoosDatas != null) {
                Logger.debug(logTag, "tattoosArrayList:" + metaData.tattoosDatas.size());
                // With tattoos.json holding ["a.png","b.png"] and stored tattoosDatas holding
                // ["b.png"], the list ends as a.png, b.png, b.png.
                tattooPaths.addAll(metaData.tattoosDatas);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The catch also covers fields left null when onCreate stopped early, so super.onDestroy
        // still runs.
        try {
            tattooPaths.clear();
            tattooAdapter.clear();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            Logger.logError(e);
        }
        super.onDestroy();
    }
}
