/*
 * Wires three buttons to the editor, My Album and the ideas screen, and fills a horizontal
 * more-apps strip from the JSON kept in pref "meta_data". The strip is drawn first from what is
 * already stored; when the network is up, fetchMetaData stores a fresh copy and its callback
 * redraws the strip on the main thread. My Album waits for storage permission and is retried from
 * the permission result.
 */
package com.welralio.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.objects.MetaDataCategory;
import com.android.objects.MoreAppData;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.adapters.MoreAppsAdapter;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.analytics.AnalyticsUtils;

import java.util.ArrayList;

/**
 * The home screen: opens the editor, My Album and the tattoo ideas, and lists more apps from the
 * stored meta data, which it refreshes from the server when online.
 */
public class SplashActivity extends BaseActivity {
    private String logTag = "SplashActivity";
    private MoreAppsAdapter moreAppsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        AnalyticsUtils.logScreen(getActivity(), "Home");

        findViewById(R.id.btn_editor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // An empty crop path makes the editor show its default image.
                intent.putExtra("crop_path", "");
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_my_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyAlbum();
            }
        });
        findViewById(R.id.btn_tattoo_ideas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DashboardActivity.class));
            }
        });

        RecyclerView moreAppsList = (RecyclerView) findViewById(R.id.list_more_apps);
        moreAppsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        moreAppsAdapter = new MoreAppsAdapter(getActivity(), ImageLoader.getInstance());
        moreAppsList.setAdapter(moreAppsAdapter);
        moreAppsAdapter.setOnItemClickListener(new MoreAppsAdapter.OnMoreAppClickListener() {
            @Override
            public void onItemClick(int pos, View v) {
                // Each item view carries its MoreAppData as a tag; a missing tag or package makes
                // the tap do nothing.
                MoreAppData app = (MoreAppData) v.getTag();
                if (app == null || app.app_package == null) {
                    return;
                }
                if (AppUtils.isAppInstalled(getActivity(), app.app_package)) {
                    AppShareHelper.openAppByPackage(getActivity(), app.app_package);
                } else {
                    AppShareHelper.openStoreListing(getActivity(), app.app_package);
                }
            }
        });
        // Drawn before any fetch so the strip appears at once, even offline, from whatever an
        // earlier run stored.
        showMoreApps();

        AppUtils.scheduleNotifications(false, getActivity());
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // The redraw runs only when the server's body starts with "{"; a failed fetch leaves
            // the strip as already drawn.
            fetchMetaData(new Runnable() {
                @Override
                public void run() {
                    showMoreApps();
                }
            });
            loadAds();
        }
    }

    /** My Album lists the saved images, so storage permission comes first. */
    private void openMyAlbum() {
        // Both read and write storage must be granted; if either is missing the request is made
        // and the album opens only from the result callback.
        if (hasPermissions()) {
            startActivity(new Intent(getActivity(), MyAlbumActivity.class));
        } else {
            askPermissions(AdConstants.PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks the actual grants instead of grantResults, so a partial grant or a denial
        // leaves the user on this screen and a later tap asks again.
        if (requestCode == AdConstants.PERMISSION_REQUEST_CODE && hasPermissions()) {
            openMyAlbum();
        }
    }

    /** The more-apps entries of the stored meta data. */
    private void showMoreApps() {
        ArrayList<MoreAppData> apps = new ArrayList<>();
        try {
            String json = AppUtils.getPreference(getActivity(), "meta_data", "");
            // An empty pref, as before any successful fetch, skips parsing; malformed JSON throws
            // and is caught below, leaving the list empty.
            MetaDataCategory metaData = json.length() == 0 ? null : new Gson().fromJson(json, MetaDataCategory.class);
            if (metaData != null && metaData.moreAppsDatas != null) {
                apps.addAll(metaData.moreAppsDatas);
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
        Logger.debug(logTag, "more apps: " + apps.size());
        // The adapter always gets a list, empty when nothing usable is stored, so a failed parse
        // clears the strip rather than keeping stale items.
        moreAppsAdapter.setItems(apps);
    }
}
