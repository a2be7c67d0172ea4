/*
 * Lets the user pick one sticker from a three-column grid and returns its path to the caller. The
 * list merges paths from the bundled stickers.json asset with stickersDatas from the "meta_data"
 * preference. onCreate builds this list before the adapter is attached; when the device is online,
 * fetchMetaData refreshes the preference and the list is rebuilt. A tap returns RESULT_OK with a
 * "sticker_path" extra, while both the cancel button and back return RESULT_CANCELED.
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
import com.welralio.tattoodesigns.adapters.StickerAdapter;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class StickerActivity extends BaseActivity {
    private String logTag = "StickerActivity";
    private RecyclerView recyclerView;
    private StickerAdapter stickerAdapter;
    private ImageLoader imageLoader;
    private Type type;
    private String jsonText;
    private MetaDataCategory metaData;
    /**
     * A single list reused by every load: loadStickerData clears it in place, and setStickers
     * receives this same object each time.
     */
    private ArrayList<String> stickerPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        initImageLoader();
        loadStickerData();
        recyclerView = (RecyclerView) findViewById(R.id.list_sticker);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        stickerAdapter = new StickerAdapter(getActivity(), imageLoader);
        recyclerView.setAdapter(stickerAdapter);
        // The adapter gets the paths already loaded from the asset and the preference, so the grid
        // fills without waiting for the network.
        stickerAdapter.setStickers(stickerPaths);
        recyclerView.setHasFixedSize(true);

        stickerAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The path comes from the tapped view's tag, not from position; a null or empty
                // tag ignores the tap and keeps the activity open.
                String filePath = (String) view.getTag();
                if (filePath != null && filePath.length() != 0) {
                    Logger.debug(logTag, "sticker_path:" + filePath);
                    Intent intent = new Intent();
                    intent.putExtra("sticker_path", filePath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        ImageView btnCancel = (ImageView) findViewById(R.id.img_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onBackPressed makes cancel set RESULT_CANCELED exactly as the
                // back key does.
                onBackPressed();
            }
        });

        // Only when online does the activity refresh stickers and request ads; offline the grid
        // keeps its local entries.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetchStickers();
            loadAds();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Reads an asset into a UTF-8 string, using a buffer sized by available() and filled by a
     * single read. Returns null if opening or reading throws IOException, and the caller treats
     * that like an empty file.
     */
    private String readAssetFile(String fileName) {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    // Merges the bundled sticker list with the stickers from the stored meta data
    private void loadStickerData() {
        // Clearing first keeps the reload after a fetch from duplicating entries; a path present
        // in both sources still appears twice.
        stickerPaths.clear();

        // The asset must hold a JSON array of strings; a null or empty result adds nothing.
        jsonText = readAssetFile("stickers.json");
        if (jsonText != null && jsonText.length() > 0) {
            Logger.debug(logTag, "response:" + jsonText);
            type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> stickersArrayList = new Gson()
                    .fromJson(jsonText, type);
            if (stickersArrayList != null && !stickersArrayList.isEmpty()) {
                Logger.debug(logTag, "stickersArrayList:" + stickersArrayList.size());
                stickerPaths.addAll(stickersArrayList);
            }
        }

        // With no stored meta data the default is empty and parsing is skipped; from the parsed
        // object only stickersDatas is used.
        jsonText = AppUtils.getPreference(getActivity(),
                "meta_data", "");
        if (jsonText != null && jsonText.length() > 0) {
            Logger.debug(logTag, "response:" + jsonText);
            type = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(jsonText, type);
            if (metaData != null && metaData.stickersDatas != null && !metaData.stickersDatas.isEmpty()) {
                Logger.debug(logTag, "stickersArrayList:" + metaData.stickersDatas.size());
                stickerPaths.addAll(metaData.stickersDatas);
            }
        }
    }

    // Refreshes the stored meta data from the server, then reloads the list with its stickers
    private void fetchStickers() {
        fetchMetaData(new Runnable() {
            @Override
            public void run() {
                // If the callback runs after onDestroy has cleared the adapter and detached it
                // from the recycler, the reload is skipped.
                if (isDestroyed()) {
                    return;
                }
                loadStickerData();
                stickerAdapter.setStickers(stickerPaths);
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            // Drops the parsed data and clears the list, adapter and recycler; any exception is
            // printed, so super.onDestroy still runs.
            jsonText = null;
            type = null;
            metaData = null;
            stickerPaths.clear();
            stickerAdapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
