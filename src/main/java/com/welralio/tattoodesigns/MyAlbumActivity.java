/*
 * Lists the saved images from AppUtils.getImagePaths() in a vertical RecyclerView and turns taps
 * on each row's buttons into share, delete, set-as or open actions. Each row reports the tapped
 * view, whose id picks the action and whose tag holds the image path. loadImages refills the
 * shared albumPaths list through handler and passes it to displayImages, which switches between
 * the list and the empty view; a confirmed delete calls loadImages again. Activities started with
 * AdConstants.SHARE_REQUEST_CODE bring the user back through onActivityResult, which then loads an
 * interstitial ad.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.adapters.AlbumAdapter;
import com.welralio.tattoodesigns.analytics.AnalyticsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class MyAlbumActivity extends BaseActivity {

    /**
     * Used only as the tag for the debug log of the scanned image URI in scanAndSetImageAs.
     */
    private String logTag = "MyAlbumActivity";
    private RecyclerView recyclerView;
    private TextView emptyView;
    private com.android.progressview.ProgressView progressView;
    ImageLoader imageLoader;
    private AlbumAdapter albumAdapter;
    /**
     * Kept so dismissDeleteDialog can close an earlier confirmation before deleteImage builds a
     * new one, so at most one is held.
     */
    private AlertDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_album);
        // getSupportActionBar() returns null when the theme has no action bar, so the bar is
        // hidden only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Must run before the adapter is built, because AlbumAdapter receives imageLoader. If
        // getInstance() throws, the adapter gets null.
        initImageLoader();
        ImageView img_rate = (ImageView) findViewById(R.id.img_rate);
        img_rate.setOnClickListener(rateClickListener);
        /**
         * Implementation of recyclerview
         */
        recyclerView = (RecyclerView) findViewById(R.id.list_my_album);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        albumAdapter = new AlbumAdapter(getActivity(), imageLoader);
        recyclerView.setAdapter(albumAdapter);
        recyclerView.setHasFixedSize(true);
        // adding on item click listener
        albumAdapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The row puts the image path in the tapped view's tag; a null or empty tag makes
                // the tap do nothing.
                String imgPath = (String) view.getTag();
                if (imgPath == null || imgPath.length() == 0) {
                    return;
                }
                // Checked before every action, so a file removed since the list was loaded gives a
                // message instead of sharing or opening a missing path.
                if (!AppUtils.isFileExists(getActivity(), imgPath)) {
                    alertHelper.showMessage(getActivity(),
                            getString(R.string.msg_picture_not_exist_in_memory_card));
                    return;
                }
                if (view.getId() == R.id.img_share) {
                    shareImage(imgPath);
                } else if (view.getId() == R.id.img_share_whatup) {
                    // The WhatsApp and Instagram buttons first check by package name that the
                    // target app is installed, and show a message if it is not.
                    if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                        shareToWhatsApp(imgPath);
                    } else {
                        alertHelper.showMessage(getActivity(),
                                getString(R.string.msg_install_application_first));
                    }
                } else if (view.getId() == R.id.img_share_instagram) {
                    if (AppUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
                        shareToInstagram(imgPath);
                    } else {
                        alertHelper.showMessage(getActivity(),
                                getString(R.string.msg_install_application_first));
                    }
                } else if (view.getId() == R.id.img_download) {
                    // A tap on img_download opens the delete confirmation of deleteImage.
                    deleteImage(imgPath);
                } else if (view.getId() == R.id.img_setimageas) {
                    setImageAs(imgPath);
                } else if (view.getId() == R.id.lay_my_ideas) {
                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    intent.putExtra("image_uri", imgPath);
                    intent.putExtra("from_main", false);
                    // Request code 216 is not SHARE_REQUEST_CODE, so coming back from
                    // ShareActivity only hides progress and dialogs and does not refresh online
                    // content.
                    launchForResult(getActivity(), intent, 216);
                }
            }
        });
        // Hidden at start, so it appears only when displayImages receives an empty list.
        emptyView = (TextView) findViewById(R.id.imgNoMedia);
        emptyView.setVisibility(View.GONE);
        loadImages();
        // Banner and interstitial ads are requested only when a network is available at creation
        // time.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
            loadInterstitialAd();
        }
    }

    /**
     * Rating needs a network; offline only a message is shown, and any exception is logged instead
     * of thrown.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    alertHelper.showMessage(getActivity(),
                            getString(R.string.connection_not_available));
                } else {
                    AppShareHelper.rateApp(getActivity());
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };
    /**
     * One list reused by every load: loadImages clears and refills it in place and the same
     * instance goes to the adapter each time; onDestroy clears it.
     */
    ArrayList<String> albumPaths = new ArrayList<>();

    /**
     * Progress is shown at once and the list is rebuilt later in a task posted to handler; without
     * permissions the list stays empty, so displayImages shows the empty view.
     */
    public void loadImages() {
        showProgress(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                albumPaths.clear();
                if (hasPermissions()) {
                    albumPaths.addAll(AppUtils.getImagePaths());
                }
                showProgress(false);
                displayImages(albumPaths);
            }
        });
    }

    /**
     * Like the WhatsApp, Instagram and set-as actions below, sharing needs a network; offline it
     * shows a titled alert instead and starts nothing.
     */
    public void shareImage(String imgPath) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            alertHelper.showAlert(getActivity(),
                    getString(R.string.connection_title),
                    getString(R.string.connection_not_available), false);
        } else {
            shareWithChooser(getActivity(), imgPath);
        }
    }

    public void shareToWhatsApp(String imgPath) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            alertHelper.showAlert(getActivity(),
                    getString(R.string.connection_title),
                    getString(R.string.connection_not_available), false);
        } else {
            shareToPackage(getActivity(), imgPath, "com.whatsapp");
        }
    }

    public void shareToInstagram(String imgPath) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            alertHelper.showAlert(getActivity(),
                    getString(R.string.connection_title),
                    getString(R.string.connection_not_available), false);
        } else {
            shareToPackage(getActivity(), imgPath, "com.instagram.android");
        }
    }

    /**
     * Checks for a network, then scanAndSetImageAs turns the path into a media URI before the
     * chooser opens.
     */
    private void setImageAs(String imgPath) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            alertHelper.showAlert(getActivity(),
                    getString(R.string.connection_title),
                    getString(R.string.connection_not_available), false);
        } else {
            scanAndSetImageAs(imgPath);
        }
    }

    /*
    * function to delete an image
    * */
    public void deleteImage(final String imgPath) {
        try {
            dismissDeleteDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.image_delete_title);
            builder.setMessage(R.string.image_delete_msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_del, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Checked again at confirm time because the file may have gone while the
                        // dialog was open; in that case nothing is logged, deleted or reloaded.
                        if (!AppUtils.isFileExists(getActivity(), imgPath)) {
                            return;
                        }
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store",
                                "Image Views", "Delete");
                        File photoFile = new File(imgPath);
                        AppUtils.deleteFile(getActivity(), photoFile);
                        // Reloading rebuilds albumPaths from storage so the deleted image's row
                        // disappears.
                        loadImages();
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });
            deleteDialog = builder.create();
            deleteDialog.show();
            // The button colours are set after show() because AlertDialog creates its buttons only
            // when shown, and getButton returns null before that.
            deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
            deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /*
    * function to scan and set image through file protocol
    * */
    public void scanAndSetImageAs(String imagePath) {
        try {
            File file = new File(imagePath);

            if (file.isFile()) {
                MediaScannerConnection.scanFile(getActivity(),
                        new String[]{file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, final Uri picUri) {
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.debug(logTag, "picUri : " + String.valueOf(picUri));
                                            try {
                                                // If starting the ACTION_ATTACH_DATA chooser throws,
                                                // the catch below falls back to plainly viewing the
                                                // image with ACTION_VIEW.
                                                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.setDataAndType(picUri, "image/*");
                                                // The MIME type is sent both as the intent type and
                                                // as a "mimeType" extra.
                                                intent.putExtra("mimeType", "image/*");
                                                launchForResult(getActivity(),
                                                        Intent.createChooser(intent, "Set as:"),
                                                        AdConstants.SHARE_REQUEST_CODE);
                                            } catch (Exception e) {
                                                Logger.logError(e);
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(picUri, "image/*");
                                                    launchForResult(getActivity(), intent, AdConstants.SHARE_REQUEST_CODE);
                                                } catch (Exception ex) {
                                                    Logger.logError(ex);
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger.logError(e);
                                    showProgress(false);
                                    alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
                                }
                            }
                        });
            }
        } catch (Exception e) {
            Logger.logError(e);
            alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
        }
    }

    public void shareWithChooser(final Activity activity, final String imagePath) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    AppShareHelper.buildDownloadMessage(activity, getString(R.string.default_share_text)));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            launchForResult(getActivity(), Intent.createChooser(shareIntent, "Share image by..."), AdConstants.SHARE_REQUEST_CODE);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Same share intent as shareWithChooser, but the URI comes from Uri.fromFile and the intent is
     * limited to packageName.
     */
    public void shareToPackage(final Activity activity, final String imagePath, final String packageName) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));

            shareIntent.putExtra(Intent.EXTRA_TEXT, AppShareHelper.buildDownloadMessage(activity, getString(R.string.default_share_text)));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // setPackage limits the prepared intent to one app, then the chooser is started with the
            // same intent.
            AppUtils.setPackage(activity, shareIntent, packageName);
            launchForResult(getActivity(), Intent.createChooser(shareIntent, "Share image by..."), AdConstants.SHARE_REQUEST_CODE);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * initializing the image loader
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * A non-empty list hides the empty view and replaces the adapter's items. An empty list still
     * goes to the adapter, which clears old rows, and the empty view is shown. A null list only
     * shows the empty view and leaves the adapter's rows as they were.
     */
    private void displayImages(ArrayList<String> data) {
        if (data != null && data.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
            albumAdapter.setItems(data);
        } else {
            if (data != null) {
                albumAdapter.setItems(data);
            }
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Show/hide progress view
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                try {
                    if (progressView == null) {
                        progressView = new com.android.progressview.ProgressView(getActivity());
                    }
                    progressView.run();
                } catch (Exception e) {
                    Logger.logError(e);
                }
            } else {
                try {
                    if (progressView != null) {
                        progressView.dismiss();
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Dismissing delete dialog box
     */
    private void dismissDeleteDialog() {
        try {
            if (deleteDialog != null) {
                if (deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                deleteDialog.cancel();
                deleteDialog = null;
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            showProgress(false);
            alertHelper.dismiss();
        } catch (Exception e) {
            Logger.logError(e);
        }
        if (requestCode == AdConstants.SHARE_REQUEST_CODE) {
            loadInterstitialAd();
        }
    }

    @Override
    public void onDestroy() {
        try {
            albumPaths.clear();
            albumAdapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
