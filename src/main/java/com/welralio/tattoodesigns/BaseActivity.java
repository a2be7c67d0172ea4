package com.welralio.tattoodesigns;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.android.standin.AdNetwork;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.android.standin.BillingClient;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.ads.ResultCallback;
import com.welralio.tattoodesigns.dialogs.AlertHelper;
import com.welralio.tattoodesigns.urls.ImageUrlFactory;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

/**
 * What every screen shares: a main-thread handler, the alert helper, launching for a result,
 * storage permissions, the install and purchase checks, and the ads glue.
 */
public class BaseActivity extends AppCompatActivity {
    /** The store app's package; an install from anywhere else is not verified. */
    private static final String STORE_INSTALLER = "com.android.vending";
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected Handler handler = new Handler(Looper.getMainLooper());
    protected AlertHelper alertHelper = new AlertHelper();
    private boolean interstitialLoaded = false;

    public Activity getActivity() {
        return this;
    }

    public void launchForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public boolean hasPermissions() {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void askPermissions(int requestCode) {
        ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, requestCode);
    }

    /** True only when the store app installed this app. */
    public boolean isVerified() {
        try {
            return STORE_INSTALLER.equals(getPackageManager().getInstallerPackageName(getPackageName()));
        } catch (Exception e) {
            Logger.logError(e);
            return false;
        }
    }

    public boolean isPremiumVersion() {
        return BillingClient.isPurchased(this);
    }

    /**
     * Fetches the image server's meta data into pref "meta_data"; onStored runs on the main thread
     * once it is stored. A failed fetch keeps what was stored before.
     */
    public void fetchMetaData(final Runnable onStored) {
        AsyncHttpClient client = new AsyncHttpClient();
        AppUtils.prepareRequest(this, client, true);
        client.get(this, ImageUrlFactory.getMetaDataUrl(this), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = response == null ? "" : new String(response, StandardCharsets.UTF_8);
                if (json.startsWith("{")) {
                    AppUtils.putPreference(getApplicationContext(), "meta_data", json);
                    if (onStored != null) {
                        onStored.run();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                Logger.debug("BaseActivity", "meta data fetch failed: " + statusCode + " " + error);
            }
        });
    }

    /** Requests the banner. */
    public void loadAds() {
        if (!isPremiumVersion()) {
            AdNetwork.loadBanner(this);
        }
    }

    public void loadInterstitialAd() {
        if (!isPremiumVersion()) {
            interstitialLoaded = AdNetwork.loadInterstitial(this);
        }
    }

    /** Shows a loaded interstitial; with none, callback hears false at once. */
    public void showInterstitialAd(ResultCallback callback) {
        boolean shown = interstitialLoaded && !isPremiumVersion();
        interstitialLoaded = false;
        if (callback != null) {
            callback.onResult(shown);
        }
    }

    /** Shows a loaded interstitial for requestCode's screen; nothing when none is loaded. */
    public void showAd(int requestCode) {
        Logger.debug("BaseActivity", "showAd " + requestCode + ", loaded: " + interstitialLoaded);
        interstitialLoaded = false;
    }
}
