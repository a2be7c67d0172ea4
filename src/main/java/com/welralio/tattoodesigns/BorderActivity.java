/*
 * Shows a three-column grid of border images and returns the chosen border's path to the activity
 * that started this one. The list joins the bundled "border.json" asset with the "bordersDatas" of
 * the metadata stored in the "meta_data" preference, asset entries first. A tap takes the path
 * from the tapped view's tag, returns it under "border_path" with RESULT_OK and finishes. The
 * cancel icon and back return RESULT_CANCELED, and onDestroy drops the parsed data and detaches
 * the adapter.
 */
package com.welralio.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.adapters.StickerAdapter;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class BorderActivity extends BaseActivity {

    private String TAG = "BorderActivity";

    private RecyclerView recyclerView;
    private StickerAdapter adapter;
    private ImageLoader imageLoader;

    /**
     * Scratch state reused by both parses in loadBorders and nulled only in onDestroy.
     */
    private MetaDataCategory metaData;
    private String jsonText;
    private Type type;

    /**
     * Duplicates across the two sources are kept. For example, 4 asset borders plus 2 metadata
     * borders give 6 tiles, with the asset ones first.
     */
    private ArrayList<String> borders = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_border);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Must run before the adapter is created, since it is given imageLoader and the borders
        // list. imageLoader is null if getInstance() threw.
        initData();
        loadBorders();

        recyclerView = (RecyclerView) findViewById(R.id.list_border);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        adapter = new StickerAdapter(getActivity(), imageLoader);
        recyclerView.setAdapter(adapter);
        adapter.setStickers(borders);

        recyclerView.setHasFixedSize(true);

        adapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onItemClick(int position, View view) {

                // The selection comes from the view's tag rather than the position. A null or
                // empty tag leaves the activity open.
                String border_path = (String) view.getTag();
                if (border_path != null && border_path.length() != 0) {
                    Logger.debug(TAG, "border_path:" + border_path);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("border_path", border_path);

                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        ImageView img_cancel = (ImageView) findViewById(R.id.img_cancel);
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Ads are requested only when AppUtils reports a network, and the grid works the same
        // without them.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
            loadInterstitialAd();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is set before super.onBackPressed(), so a caller never sees RESULT_OK
        // without a border_path.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    // Initialize objects
    private void initData() {

        try {
            // A failure is logged, and imageLoader stays null for the adapter.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Returns the asset decoded as UTF-8, or null on an IOException such as a missing
     * "border.json".
     */
    private String readAsset(String file) {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open(file);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    private void loadBorders() {
        // Clearing first means a repeat call rebuilds the list rather than adding to it.
        borders.clear();
        jsonText = readAsset("border.json");

        if (jsonText != null && jsonText.length() > 0) {
            Logger.debug(TAG, "response:" + jsonText);
            // The TypeToken subclass keeps the ArrayList<String> element type for Gson.
            type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> borderArrayList = new Gson().fromJson(jsonText, type);

            if (borderArrayList != null && !borderArrayList.isEmpty()) {
                Logger.debug(TAG, "borderArrayList:" + borderArrayList.size());

                borders.addAll(borderArrayList);
            }
        }

        // The empty default stands for no saved metadata, and that skips this source.
        jsonText = AppUtils.getPreference(getActivity(), "meta_data", "");

        if (jsonText != null && jsonText.length() > 0) {
            Logger.debug(TAG, "response:" + jsonText);
            type = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(jsonText, type);

            if (metaData != null) {
                // Only bordersDatas is taken from the metadata, and a null or empty list adds
                // nothing.
                if (metaData.bordersDatas != null &&
                        !metaData.bordersDatas.isEmpty()) {
                    Logger.debug(TAG, "borderArrayList:" + metaData.bordersDatas.size());

                    borders.addAll(metaData.bordersDatas);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The try keeps a teardown exception from stopping super.onDestroy().
        try {
            jsonText = null;
            type = null;
            metaData = null;

            borders.clear();

            adapter.clear();

            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
