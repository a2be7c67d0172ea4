/*
 * Shows one saved image, taken from the "image_uri" extra, as a zoomable preview and lets the user
 * send it to another app, rate the app or confirm with Apply. onCreate finishes at once when that
 * extra is absent. Otherwise it sets up the ImageLoader before initViews, because the last step of
 * initViews loads the file through it. Each share button checks the network, shows the shared
 * progress view and launches a chooser under AdConstants.SHARE_REQUEST_CODE. onActivityResult then
 * hides that progress view, dismisses the message dialog and reloads the interstitial, so
 * imagePath, progressDialog and messageDialog are the state these handlers share.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.progressview.ProgressView;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.analytics.AnalyticsUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.welralio.tattoodesigns.dialogs.AlertHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welralio.tattoodesigns.photoview.ImageViewAttacher;

import java.io.File;

public class ShareActivity extends BaseActivity {

    /**
     * Debug tag taken from the runtime class name, so a subclass would log under its own simple
     * name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * shareImageView is the target of both the zoom attacher and the image loader; applyButton
     * only carries the Apply click listener.
     */
    private ImageView shareImageView, applyButton;
    ImageLoader imageLoader;
    /**
     * One dialog helper serves every alert and message on this screen, so onActivityResult can
     * dismiss it with a single call.
     */
    private AlertHelper messageDialog = new AlertHelper();
    private String imagePath;
    /**
     * Wraps shareImageView for zooming; it is reset and updated only after a load completes, so it
     * is recomputed for the newly displayed bitmap.
     */
    private ImageViewAttacher imageAttacher;
    private boolean fromMain = false;
    private ProgressView progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // from_main is read only when the key is present, otherwise the field keeps its default of
        // false.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("from_main"))
            fromMain = getIntent().getExtras().getBoolean("from_main", false);
        // Without an image_uri extra there is nothing to show or share, so the activity finishes
        // without building any views.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_uri")) {
            imagePath = getIntent().getExtras().getString("image_uri");
            AnalyticsUtils.logScreen(getActivity(), "Share");
            // The loader must be assigned before initViews, whose final step calls loadImage and
            // reads imageLoader's memory and disk caches.
            initImageLoader();
            initViews();
            // Ads are requested only if the network is up at creation; coming online later does
            // not load them here, though a share result still reloads the interstitial.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loadInterstitialAd();
                loadAds();
            }
        } else
            finish();
    }

    /**
     * If getInstance throws, imageLoader stays null and the error is only logged; the later
     * loadImage call then throws inside the try block in initViews and is logged there.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private void initViews() {
        shareImageView = (ImageView) findViewById(R.id.shareImageView);
        imageAttacher = new ImageViewAttacher(shareImageView);
        imageAttacher.setScaleType(ScaleType.CENTER_INSIDE);
        ImageView btnRate = (ImageView) findViewById(R.id.img_rate);
        btnRate.setOnClickListener(rateClickListener);
        applyButton = (ImageView) findViewById(R.id.img_applay);
        applyButton.setOnClickListener(applyClickListener);

        ImageView btnShareFacebook = (ImageView) findViewById(R.id.lay_share_facebook);
        btnShareFacebook.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // If the network check itself throws, the error is logged and the share goes
                    // ahead instead of being blocked.
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        messageDialog.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
                // Only this one package is targeted; when it is not installed the user gets a
                // message and no progress view is shown.
                if (AppUtils.isAppInstalled(getActivity(), "com.facebook.katana")) {
                    try {
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Share", "Facebook");
                        // The progress view shown here stays up until onActivityResult hides it
                        // after the chooser returns.
                        showProgress(true);
                        shareToApp(getActivity(), imagePath, "com.facebook.katana");
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                } else {
                    messageDialog.showMessage(getActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });
        // Same flow as the first button: network check, installed check for its own target
        // package, analytics, progress, then shareToApp.
        ImageView btnShareWhatUp = (ImageView) findViewById(R.id.lay_share_whatup);
        btnShareWhatUp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        messageDialog.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
                if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                    try {
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Share", "Whatsup");
                        showProgress(true);
                        shareToApp(getActivity(), imagePath, "com.whatsapp");
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                } else {
                    messageDialog.showMessage(getActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });

        // Same flow again, with a different target package and analytics label.
        ImageView btnShareInstagram = (ImageView) findViewById(R.id.lay_share_instagram);
        btnShareInstagram.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        messageDialog.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
                if (AppUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
                    try {
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Share", "Instagram");
                        showProgress(true);
                        shareToApp(getActivity(), imagePath, "com.instagram.android");
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                } else {
                    messageDialog.showMessage(getActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });

        ImageView btnShareOthers = (ImageView) findViewById(R.id.lay_share_other);
        btnShareOthers.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        messageDialog.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
                // Unlike the targeted buttons there is no installed-app check, and an analytics
                // failure is caught on its own so it cannot stop the share.
                try {
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Share", "All Share apps");
                } catch (Exception e) {
                    Logger.logError(e);
                }
                showProgress(true);
                // shareImage sets no target package, so the chooser offers all apps that accept an
                // image.
                shareImage(getActivity(), imagePath);
            }
        });

        try {
            // A missing file is skipped quietly: the preview stays empty while the share buttons
            // still send the same path.
            File file = new File(imagePath);
            if (file.exists())
                loadImage("file:///" + file.getAbsolutePath());
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * One ProgressView is created lazily and reused for every show. Hiding before it has been
     * created does nothing, and any failure is only logged.
     */
    private void showProgress(boolean isVisible) {
        try {
            if (isVisible) {
                if (progressDialog == null) {
                    progressDialog = new ProgressView(getActivity());
                }
                progressDialog.run();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private void loadImage(final String file_path) {
        Logger.debug(logTag, "file_path:" + file_path);

        // Both caches drop any entry under the URI passed to displayImage below, so a re-saved
        // file shows fresh.
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());

        // The listener drives the shared progress view. It is shown on start and hidden in each of
        // the three end callbacks, so failure and cancel clear it as well as success.
        imageLoader.displayImage(file_path, shareImageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(logTag, "Image Loaded");
                showProgress(false);
                // Only a successful load resets zoom and refreshes the attacher; failure and
                // cancel leave the attacher as it was.
                imageAttacher.resetZoom();
                imageAttacher.update();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * Offline, rating shows a plain message rather than the titled alert the share buttons use.
     * Online, it logs an analytics event and then hands off to AppShareHelper.rateApp.
     */
    OnClickListener rateClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    messageDialog.showMessage(getActivity(), getString(R.string.connection_not_available));
                } else {
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                    AppShareHelper.rateApp(getActivity());
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };
    /**
     * Apply returns RESULT_OK with no data intent, so the caller learns only that the user
     * confirmed.
     */
    OnClickListener applyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    /**
     * Runs when any launched activity returns. Progress and dialog are cleared for every request
     * code, but the interstitial is reloaded only for a share result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            showProgress(false);
            messageDialog.dismiss();
            if (requestCode == AdConstants.SHARE_REQUEST_CODE) {
                loadInterstitialAd();
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void shareImage(Activity activity, String filePath) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            shareIntent.putExtra(Intent.EXTRA_TEXT, AppShareHelper.buildDownloadMessage(activity
                    , getString(R.string.default_share_text)));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            launchForResult(getActivity(), Intent.createChooser(shareIntent, "Share image by..."), AdConstants.SHARE_REQUEST_CODE);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Builds the same intent as shareImage, but the stream URI comes from Uri.fromFile and
     * AppUtils.setPackage is given the target package before createChooser wraps the intent.
     */
    public void shareToApp(Activity activity, String filePath, String pkg) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    AppShareHelper.buildDownloadMessage(activity, getString(R.string.default_share_text)));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AppUtils.setPackage(activity, shareIntent, pkg);
            launchForResult(getActivity(), Intent.createChooser(shareIntent, "Share image by..."), AdConstants.SHARE_REQUEST_CODE);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
