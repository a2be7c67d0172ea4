/*
 * Shows a three-column grid of background images and hands the chosen image's path back to the
 * activity that started this one. Tiles come first from the bundled "background.json" asset and
 * then from the "backgrounds" list of the metadata saved under the "meta_data" preference.
 * onCreate fills the list before it builds the adapter. A tap reads the path from the tapped
 * view's tag, returns it under "background_path" with RESULT_OK and finishes. The cancel icon and
 * back both return RESULT_CANCELED, and onDestroy empties the list and detaches the adapter.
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

public class BackgroundActivity extends BaseActivity {

    private String TAG = "BackgroundActivity";

    private RecyclerView recyclerView;
    private StickerAdapter adapter;
    private ImageLoader imageLoader;

    /**
     * Scratch fields that loadBackgrounds reuses for both sources, so each one holds whatever the
     * second parse left behind until onDestroy clears it.
     */
    private MetaDataCategory metaData;
    private String jsonText;
    private Type type;

    /**
     * Asset entries come before metadata entries, and duplicates are kept. For example, 2 asset
     * paths and 3 metadata paths give 5 tiles, with the asset ones in positions 0 and 1.
     */
    private ArrayList<String> backgrounds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backgrounds);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Both calls must come before the adapter is built, because the adapter takes imageLoader
        // and the filled backgrounds list. If ImageLoader.getInstance() threw, imageLoader stays
        // null.
        initData();
        loadBackgrounds();

        recyclerView = (RecyclerView) findViewById(R.id.list_background);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        adapter = new StickerAdapter(getActivity(), imageLoader);
        recyclerView.setAdapter(adapter);
        adapter.setStickers(backgrounds);

        recyclerView.setHasFixedSize(true);

        adapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The path comes from the tapped view's tag, not from position. A null or empty
                // tag ignores the tap, and the activity stays open.
                String background_path = (String) view.getTag();
                if (background_path != null && background_path.length() != 0) {
                    Logger.debug(TAG, "background_path:" + background_path);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("background_path", background_path);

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

        // Banner and interstitial ads are only requested when AppUtils reports a network. Offline,
        // the picker works without them.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
            loadInterstitialAd();
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before super.onBackPressed() runs, so a caller waiting on this
        // activity gets RESULT_CANCELED rather than RESULT_OK with no path.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    // Initialize objects
    private void initData() {

        try {
            // Failures are logged and swallowed, so onCreate goes on and passes a null loader to
            // the adapter.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Returns the asset's bytes decoded as UTF-8, or null if opening or reading throws an
     * IOException. loadBackgrounds treats null the same as empty text.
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

    private void loadBackgrounds() {
        // Clearing first means a second call rebuilds the list instead of appending to it.
        backgrounds.clear();
        jsonText = readAsset("background.json");

        if (jsonText != null && jsonText.length() > 0) {
            Logger.debug(TAG, "response:" + jsonText);
            // The anonymous TypeToken subclass keeps the generic ArrayList<String> type, which
            // Gson needs to build a list of strings.
            type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> backgroundArrayList = new Gson().fromJson(jsonText, type);

            // A null or empty parse adds nothing, and the metadata source is still read below.
            if (backgroundArrayList != null && !backgroundArrayList.isEmpty()) {
                Logger.debug(TAG, "backgroundArrayList:" + backgroundArrayList.size());

                backgrounds.addAll(backgroundArrayList);
            }
        }

        // The empty default means no saved metadata, and that skips the second source.
        jsonText = AppUtils.getPreference(getActivity(), "meta_data", "");

        if (jsonText != null && jsonText.length() > 0) {
            Logger.debug(TAG, "response:" + jsonText);
            type = new TypeToken<MetaDataCategory>() {
            }.getType();
            // Only backgroundsDatas from the parsed metadata is used here.
            metaData = new Gson().fromJson(jsonText, type);

            if (metaData != null) {
                if (metaData.backgroundsDatas != null &&
                        !metaData.backgroundsDatas.isEmpty()) {
                    Logger.debug(TAG, "backgroundArrayList:" + metaData.backgroundsDatas.size());

                    backgrounds.addAll(metaData.backgroundsDatas);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The try makes sure any exception during teardown is only printed and that
        // super.onDestroy() still runs.
        try {
            jsonText = null;
            type = null;
            metaData = null;

            backgrounds.clear();

            adapter.clear();

            // Detaching the adapter after clearing it drops the RecyclerView's hold on the adapter
            // and its image loader.
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
