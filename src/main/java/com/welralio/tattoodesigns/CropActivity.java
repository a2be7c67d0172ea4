/*
 * Lets the user crop one image passed in the "image_uri" extra and hands the cropped PNG's path
 * back to the caller. onCreate reads the extra, and initViews wires the buttons and picks a loader
 * from the path's form. URLs and paths containing the package name go through the shared
 * ImageLoader. Other paths go through a media scan that gives the crop view a content Uri. The
 * apply button and the crop-mode buttons share one listener that checks permissions first; apply
 * saves the crop in the background, sets RESULT_OK with "image_path" and "crop_path", and
 * finishes. One lazily created progress view is shown and hidden around loading and saving.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.CropImageView;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.analytics.AnalyticsUtils;
import com.welralio.tattoodesigns.cropcallback.CropLoadListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welralio.tattoodesigns.dialogs.AlertHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends BaseActivity {

    private CropImageView cropView;

    private ImageView applyButton;

    /**
     * Assigned on the background thread just before saveCroppedImage runs, because that method
     * reads it for the output stream, the scan and the returned path.
     */
    private File croppedFile;

    private ImageView freeModeButton;

    private ImageView fitImageButton;

    private ImageView squareButton;

    private ImageView ratio43Button;

    private ImageView ratio34Button;

    private ImageView ratio169Button;

    private ImageView ratio916Button;

    private ImageView ratio23Button;

    private ImageView ratio32Button;

    /**
     * The raw "image_uri" extra. initViews chooses a loader from its prefix and whether it
     * contains the package name, and the apply step returns it unchanged as "image_path".
     */
    private String imagePath;

    private ImageLoader imageLoader;

    /**
     * Stays null until the first showProgress(true), then the same instance is reused for every
     * later show and dismiss.
     */
    private com.android.progressview.ProgressView progressView;

    private String tag = getClass().getSimpleName();

    private AlertHelper dialogHelper = new AlertHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        if(getSupportActionBar()!=null)
            getSupportActionBar().hide();

        // finish() does not stop this method, so the steps below still run before the activity
        // closes.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("image_uri"))
        {
            imagePath = getIntent().getExtras().getString("image_uri");
        }
        else
        {
            finish();
        }

        AnalyticsUtils.logScreen(getActivity(), "Cropper");

        initImageLoader();

        initViews();

        // Ads are only requested while a network is available. The interstitial is loaded only
        // when the stored "google_interstitial_id" preference is non-empty, and
        // "previous_load_add_data" is set to false just before that load.
        if(AppUtils.isNetworkAvailable(getActivity()))
        {
            loadAds();

            String interstitialId = AppUtils.getPreference(getActivity(), "google_interstitial_id", "ca-app-pub-0000000000000000/0000000000");

            if(interstitialId.length()!=0)
            {
                AppUtils.putPreference(getActivity(), "previous_load_add_data", false);
                loadInterstitialAd();
            }
        }
    }

    /**
     * getInstance returns the library's shared ImageLoader. If it throws, the error is only logged
     * and imageLoader stays null. loadRemoteImage would then throw when called from initViews, and
     * initViews' catch logs that.
     */
    private void initImageLoader()
    {
        try
        {
            imageLoader = ImageLoader.getInstance();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Binds the crop view and every button. The apply button and all nine crop-mode buttons share
     * cropModeClickListener, which tells them apart by reference. The crop view starts in FREE
     * mode, with handles always shown and guides shown only while touching.
     */
    private void initViews()
    {
        ImageView rateUs = (ImageView) findViewById(R.id.img_rate);
        rateUs.setOnClickListener(rateClickListener);

        applyButton = (ImageView) findViewById(R.id.img_applay);
        applyButton.setOnClickListener(cropModeClickListener);

        cropView = (CropImageView) findViewById(R.id.cropImageView);
        cropView.setCropMode(CropImageView.CropMode.FREE);
        cropView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        cropView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);

        freeModeButton =  (ImageView) findViewById(R.id.img_crp_free);
        fitImageButton = (ImageView) findViewById(R.id.img_crp_fit);

        squareButton = (ImageView) findViewById(R.id.img_crp_square);

        ratio43Button =  (ImageView) findViewById(R.id.img_crp_43);
        ratio34Button = (ImageView) findViewById(R.id.img_crp_34);

        ratio169Button =  (ImageView) findViewById(R.id.img_crp_169);
        ratio916Button = (ImageView) findViewById(R.id.img_crp_916);

        ratio32Button =  (ImageView) findViewById(R.id.img_crp_32);
        ratio23Button = (ImageView) findViewById(R.id.img_crp_23);

        freeModeButton.setOnClickListener(cropModeClickListener);
        fitImageButton.setOnClickListener(cropModeClickListener);

        squareButton.setOnClickListener(cropModeClickListener);

        ratio43Button.setOnClickListener(cropModeClickListener);
        ratio34Button.setOnClickListener(cropModeClickListener);

        ratio169Button.setOnClickListener(cropModeClickListener);
        ratio916Button.setOnClickListener(cropModeClickListener);

        ratio23Button.setOnClickListener(cropModeClickListener);
        ratio32Button.setOnClickListener(cropModeClickListener);


        try
        {
            if(imagePath.startsWith("https://") || imagePath.startsWith("http://"))
            {
                loadRemoteImage(imagePath);
            }
            else
            {
                if(imagePath.contains(getPackageName()))
                {
                    loadRemoteImage("file:///"+imagePath);
                }
                else
                {
                    loadLocalImage();
                }
            }
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * ImageLoader decodes the URI asynchronously and reports through four callbacks. Each callback
     * hides the progress that onLoadingStarted shows. Only onLoadingComplete puts the decoded
     * bitmap into the crop view, so after a failure or cancel the view stays empty and no message
     * is shown.
     */
    private void loadRemoteImage(String filePath)
    {
        Logger.debug(tag, "file_path:" + filePath);

        imageLoader.loadImage(filePath, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
                Logger.debug(tag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                Logger.debug(tag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
            {
                Logger.debug(tag, "Image Loaded");
                showProgress(false);
                cropView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
                Logger.debug(tag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * Offline, only a connection message is shown. Online, the rate event is logged under
     * "Dashboard" before rateApp opens the store.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                if(!AppUtils.isNetworkAvailable(getActivity()))
                {
                    dialogHelper.showMessage(getActivity(), getString(R.string.connection_not_available));
                }
                else
                {
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store","Dashboard",getString(R.string.btn_rate_us));

                    AppShareHelper.rateApp(getActivity());
                }
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
    };

    /**
     * Nothing else happens until hasPermissions() is true. When it is false, access is requested
     * and the click is dropped, so the user has to tap again afterwards.
     */
    View.OnClickListener cropModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            boolean isAllowed = hasPermissions();

            if(!isAllowed)
            {
                askPermissions(AdConstants.PERMISSION_REQUEST_CODE);
            }

            if(isAllowed)
            {
                // Views are compared by reference with the fields set in initViews. A click from a
                // view not listed below does nothing.
                if(v==applyButton)
                {
                    try
                    {
                        // PNG encoding runs on the AsyncTask's background thread. onPreExecute and
                        // onPostExecute run on the UI thread, where they show and then hide
                        // progress.
                        new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                                showProgress(true);
                            }

                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                try
                                {
                                    // The name uses whole seconds since the epoch. For example,
                                    // 1700000000123 ms gives "cropped_1700000000.png", so two
                                    // applies in the same second produce the same name.
                                    croppedFile = new File(getFilesDir(), "cropped_" + System.currentTimeMillis()/1000 + ".png");

                                    Intent intent = new Intent();

                                    intent.putExtra("image_path", imagePath);

                                    intent.putExtra("crop_path", saveCroppedImage());

                                    // The result is set here so that finish() in onPostExecute
                                    // delivers RESULT_OK with both paths. If anything above
                                    // throws, this line is skipped and no result is set here.
                                    setResult(Activity.RESULT_OK,intent);
                                }
                                catch (Exception e)
                                {
                                    Logger.logException(getActivity(), "cropped_", e);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                super.onPostExecute(result);
                                showProgress(false);
                                // Runs after doInBackground whether or not saving succeeded, so
                                // the activity always closes after an apply tap.
                                finish();
                            }
                        }.execute();
                    }
                    catch (Exception e)
                    {
                        Logger.logException(getActivity(), "cropped_", e);
                    }
                }
                else if(v==freeModeButton)
                {
                    try
                    {
                        cropView.setCropMode(CropImageView.CropMode.FREE);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }

                }
                else if(v==fitImageButton)
                {
                    try
                    {
                        cropView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }
                }
                else if(v==squareButton)
                {
                    try
                    {
                        cropView.setCropMode(CropImageView.CropMode.SQUARE);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }
                }
                else if(v==ratio43Button)
                {
                    try
                    {
                        cropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }
                }
                else if(v==ratio34Button)
                {
                    try
                    {
                        cropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }
                }
                else if(v==ratio169Button)
                {
                    try
                    {
                        cropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }
                }
                else if(v==ratio916Button)
                {
                    try
                    {
                        cropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }
                }
                else if(v==ratio32Button)
                {
                    try
                    {
                        // 3:2 and 2:3 are set as custom width-then-height ratios rather than
                        // through CropMode values.
                        cropView.setCustomRatio(3, 2);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }
                }
                else if(v==ratio23Button)
                {
                    try
                    {
                        cropView.setCustomRatio(2, 3);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(e);
                    }
                }
            }
        }
    };

    /**
     * Takes the crop view's current cropped bitmap and writes it to croppedFile as PNG; the
     * quality value 100 has no effect on lossless PNG. It then asks AppUtils to scan the file and
     * returns the absolute path used as "crop_path". croppedFile must be set before this runs.
     */
    private String saveCroppedImage()
    {
        Bitmap bitmap = cropView.getCroppedBitmap();

        try
        {
            FileOutputStream out = new FileOutputStream(croppedFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        catch (IOException e)
        {
            // If the file cannot be written, the error is only printed. The media store refresh and
            // the returned path still go ahead.
            e.printStackTrace();
        }

        AppUtils.scanFile(getActivity(), croppedFile);

        Logger.debug(tag, "crop_path:" + croppedFile.getAbsolutePath());

        return croppedFile.getAbsolutePath();
    }

    /**
     * An explicit canceled result is set before the default handling closes the activity, so a
     * back press never returns crop paths.
     */
    @Override
    public void onBackPressed()
    {
        setResult(Activity.RESULT_CANCELED);

        super.onBackPressed();
    }

    /**
     * Scans a local file first so the crop view can be given the content Uri that the scan
     * reports. If the path is not a regular file, progress is hidden and the load failure is
     * shown.
     */
    private void loadLocalImage()
    {
        Logger.debug(tag, "file_path:" + imagePath);

        try
        {
            showProgress(true);

            File file = new File(imagePath);

            // A path that is not an existing regular file skips the scan and shows the failure
            // message directly.
            if(file.isFile())
            {
                MediaScannerConnection.scanFile(getActivity(),
                        new String[]{file.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener()
                        {
                            @Override
                            public void onScanCompleted(String path, final Uri uri)
                            {
                                // Only a non-null Uri from the scan leads to loading the image
                                // into the crop view.
                                if(uri!=null)
                                {
                                    try
                                    {
                                        // The scan callback is not on the UI thread, so touching
                                        // the crop view and dialogs is posted through
                                        // runOnUiThread.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                Logger.debug(tag, "picUri : " + uri);
                                                try
                                                {
                                                    cropView.loadImage(uri, new CropLoadListener()
                                                    {
                                                        @Override
                                                        public void onLoadSuccess() {
                                                            showProgress(false);
                                                        }

                                                        @Override
                                                        public void onLoadFailed()
                                                        {
                                                            showProgress(false);
                                                            dialogHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
                                                        }
                                                    });
                                                }
                                                catch (Exception e)
                                                {
                                                    Logger.logException(getActivity(), tag, e);
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.logException(getActivity(), tag, e);
                                        showProgress(false);
                                        dialogHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
                                    }
                                }
                            }
                        }
                );
            }
            else
            {
                showProgress(false);
                dialogHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
            }
        }
        catch (Exception e)
        {
            Logger.logException(getActivity(), tag, e);
            showProgress(false);
            dialogHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * Showing reuses one lazily created view. Hiding when nothing has been shown does nothing. Any
     * error from the view is logged rather than thrown, so callers inside load callbacks need no
     * extra handling.
     */
    private void showProgress(boolean shown)
    {
        try
        {
            if(shown)
            {
                if(progressView==null) progressView = new com.android.progressview.ProgressView(getActivity());
                progressView.run();
            }
            else
            {
                if(progressView!=null) progressView.dismiss();
            }
        } catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Any result returned to this activity hides progress that may still be showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        showProgress(false);
    }

    /**
     * The bitmap is cleared and the view reference dropped before super.onDestroy. Any failure is
     * only printed, so super.onDestroy still runs.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            cropView.setImageBitmap(null);
            cropView = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
