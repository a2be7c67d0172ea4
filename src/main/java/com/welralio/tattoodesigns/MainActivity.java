/*
 * Runs the main photo-editing screen: a base image shown in the foreground ImageView, with sticker
 * and text layers stacked in a RelativeLayout, a frame drawn as the FrameLayout foreground, a
 * background image, filter and magic-brush panels, and flip, rotate and save actions. Control
 * flows out through click listeners that launch child screens with request codes. It comes back
 * through onActivityResult, which sends each result to loadInitialImage, addStickerFromPath,
 * loadBorderImage, loadBackgroundImage or addLayer. These paths share the fields
 * cropPath/imagePath, originalBitmap/filteredBitmap, the layers list with selectedLayer, and the
 * hasEdits flag that decides what Back does. bindViews must run before any listener or panel is
 * used, and onCreate only calls it when the crop_path extra is present.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.magicBrushView.MagicBrushHelper;
import com.android.magicBrushView.MagicBrushView;
import com.android.multitouch.MultiTouchCallback;
import com.android.multitouch.MultiTouchListener;
import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.google.gson.Gson;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.adapters.TextureAdapter;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.BitmapLoader;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.ads.ResultCallback;
import com.welralio.tattoodesigns.ads.UriPathUtils;
import com.welralio.tattoodesigns.analytics.AnalyticsUtils;
import com.welralio.tattoodesigns.colordialog.ColorDialogBuilder;
import com.welralio.tattoodesigns.colordialog.ColorDialogCallback;
import com.welralio.tattoodesigns.colorpicker.ColorChangeListener;
import com.welralio.tattoodesigns.colorpicker.ColorPickerConfig;
import com.welralio.tattoodesigns.dialogs.AlertHelper;
import com.welralio.tattoodesigns.dialogs.LayerDialog;
import com.welralio.tattoodesigns.dialogs.LayerDialogListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.views.StickerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import net.alhazmy13.imagefilter.ImageFilter;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Log tag for every Logger.debug call in this activity; it takes the runtime simple class
     * name.
     */
    private String TAG = getClass().getSimpleName();
    AlertHelper toastHelper = new AlertHelper();

    /**
     * Path sent to the crop and eraser screens as "image_uri". Those two buttons do nothing while
     * it is null or empty. The crop, eraser and body-gallery results replace it.
     */
    private String imagePath;
    /**
     * Path or URL of the picture actually displayed. loadInitialImage reads it, and the crop,
     * eraser and body-gallery results overwrite it before calling loadInitialImage again.
     */
    private String cropPath;

    private ImageLoader imageLoader;

    private LinearLayout brushLayout;
    private ImageView brushDeleteButton;
    private ImageView brushUndoButton;
    private ImageView closeBrushButton;
    private TextView brushButton;
    private MagicBrushHelper brushHelper;
    private MagicBrushView brushView;
    private RecyclerView brushList;
    private TextureAdapter brushAdapter;

    private LinearLayout filtersLayout;
    private ImageView closeFiltersButton;
    private TextView filterButton;
    private RecyclerView filterList;
    private TextureAdapter filterAdapter;
    /**
     * Unfiltered base picture set by setMainImage. Every FilterTask starts from it, so filters
     * replace one another instead of stacking.
     */
    private Bitmap originalBitmap;
    /**
     * Last result of FilterTask, or the same object as originalBitmap after index 0 or a new main
     * image.
     */
    private Bitmap filteredBitmap;
    private String filtersJson;
    private Type filtersType;

    private ImageView zoomLockButton;
    private ImageView saveButton;
    private FrameLayout photoFrame;
    private RelativeLayout stickerContainer;
    private ImageView backgroundView;
    private ImageView foregroundView;

    private AlertDialog saveDialog;
    private LayerDialog layerDialog;
    /**
     * Layer currently in edit mode. selectLayer and onSelect switch it, and clearLayerSelection
     * only turns its edit mode off while keeping the reference.
     */
    private StickerView selectedLayer;
    /**
     * Sticker and text layers in insertion order, apart from bring-to-front moves. A layer's index
     * here is the position that the layer dialog hands back as updatePos, so removing or
     * reordering entries shifts what later updates address.
     */
    private ArrayList<View> layers = new ArrayList<View>();
    private ProgressView progressView;
    private MultiTouchListener touchHandler;

    /**
     * Fixed when the activity is created, in whole seconds of the current time. For example,
     * 12,345,678 ms gives "Car Photo Editor_12345". Every SaveTask in one activity instance passes
     * this same name to saveBitmap.
     */
    private String outputFileName = "Car Photo Editor_" + System.currentTimeMillis() / 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // image_path is optional and is only kept for the crop and eraser screens. What the screen
        // needs is crop_path.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("image_path")) {
                imagePath = getIntent().getExtras().getString("image_path");
            }
        }
        // Only when a crop_path extra exists does setup run. Without it the activity finishes
        // before bindViews, so no view fields are ever set.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("crop_path")) {
                cropPath = getIntent().getExtras().getString("crop_path");

                Logger.debug(TAG, "image_path::" + imagePath);
                AnalyticsUtils.logScreen(getActivity(), "Dashboard");

                // The image loader must be fetched before bindViews, because bindViews hands it to
                // both TextureAdapters and ends by loading the first image through it.
                initImageLoader();
                bindViews();
                // Ads load only when a network is present at creation. A later result for request
                // 212 retries through delayedCheckRunnable.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    loadAds();
                    loadInterstitialAd();
                }

            } else {
                // The extras exist but contain no crop_path, so there is nothing to edit.
                finish();
            }

        } else {
            finish();
        }
    }

    private void initImageLoader() {
        try {
            // If getInstance throws, imageLoader stays null, and every load method that calls
            // imageLoader.loadImage will then throw.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private void bindViews() {
        ImageView header = (ImageView) findViewById(R.id.img_rate);
        header.setOnClickListener(rateClickListener);

        zoomLockButton = (ImageView) findViewById(R.id.img_zoom_rotate_lock);
        zoomLockButton.setOnClickListener(zoomLockClickListener);

        saveButton = (ImageView) findViewById(R.id.imagesave);
        saveButton.setOnClickListener(saveClickListener);

        TextView outlineButton = (TextView) findViewById(R.id.lay_main_outline);
        outlineButton.setOnClickListener(outlineClickListener);

        TextView backgroundButton = (TextView) findViewById(R.id.lay_main_bg_background);
        backgroundButton.setOnClickListener(backgroundClickListener);

        TextView bgColorButton = (TextView) findViewById(R.id.lay_main_bg_color);
        bgColorButton.setOnClickListener(bgColorClickListener);

        TextView addTextButton = (TextView) findViewById(R.id.lay_main_add_text);
        addTextButton.setOnClickListener(addTextClickListener);

        TextView tattoosButton = (TextView) findViewById(R.id.lay_main_tatoos);
        tattoosButton.setOnClickListener(tattoosClickListener);

        TextView stickerButton = (TextView) findViewById(R.id.lay_main_sticker);
        stickerButton.setOnClickListener(stickerClickListener);

        TextView changeImageButton = (TextView) findViewById(R.id.lay_main_change_image);
        changeImageButton.setOnClickListener(changeImageClickListener);

        TextView cropButton = (TextView) findViewById(R.id.lay_main_crop);
        cropButton.setOnClickListener(cropClickListener);

        TextView eraserButton = (TextView) findViewById(R.id.lay_main_eraser);
        eraserButton.setOnClickListener(eraserClickListener);

        TextView flipButton = (TextView) findViewById(R.id.lay_main_flip);
        flipButton.setOnClickListener(flipClickListener);

        TextView rotateButton = (TextView) findViewById(R.id.lay_main_rotate_image);
        rotateButton.setOnClickListener(rotateClickListener);

        stickerContainer = (RelativeLayout) findViewById(R.id.mContentStickerView);
        // Starts with an empty layer stack, so the container's children and the layers list agree
        // from the start.
        stickerContainer.removeAllViews();
        layers.clear();
        photoFrame = (FrameLayout) findViewById(R.id.frameMainLayout);
        foregroundView = (ImageView) findViewById(R.id.img_main_fg);
        backgroundView = (ImageView) findViewById(R.id.img_main_bg);

        filterButton = (TextView) findViewById(R.id.lay_main_photo_effect);
        filterButton.setOnClickListener(filterClickListener);

        filtersLayout = (LinearLayout) findViewById(R.id.layout_filters);
        // Both tool panels start hidden. The filter and brush buttons toggle them, and
        // hideAllViews or Back hides them.
        filtersLayout.setVisibility(View.GONE);
        closeFiltersButton = (ImageView) findViewById(R.id.img_close_filters);
        closeFiltersButton.setOnClickListener(filterClickListener);
        filterList = (RecyclerView) findViewById(R.id.list_filters);
        // Horizontal thumbnail strip. The brush strip below uses the same setup.
        filterList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        filterAdapter = new TextureAdapter(getActivity(), imageLoader);
        filterList.setAdapter(filterAdapter);
        filterAdapter.setOnTextureClickListener(new TextureAdapter.OnTextureClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The tag carries the tapped thumbnail's texture path, and an empty tag ignores
                // the tap. The filter itself is picked by position: the nth entry of filters.json
                // runs case n in applyFilter.
                String path = (String) view.getTag();
                if (path != null && path.length() != 0) {
                    try {
                        hasEdits = true;
                        // Each tap starts its own FilterTask. Several can run at once, and the one
                        // that finishes last sets the displayed image.
                        new FilterTask(position).execute();
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            }
        });

        brushHelper = new MagicBrushHelper(getActivity()).init(getActivity());
        brushView = (MagicBrushView) findViewById(R.id.magic_brush_view);

        brushButton = (TextView) findViewById(R.id.lay_main_magic_brush);
        brushButton.setOnClickListener(brushClickListener);

        brushDeleteButton = (ImageView) findViewById(R.id.img_brush_delete);
        brushDeleteButton.setOnClickListener(brushClickListener);

        brushUndoButton = (ImageView) findViewById(R.id.img_brush_undo);
        brushUndoButton.setOnClickListener(brushClickListener);

        closeBrushButton = (ImageView) findViewById(R.id.img_close_brush);
        closeBrushButton.setOnClickListener(brushClickListener);

        brushLayout = (LinearLayout) findViewById(R.id.layout_brush);
        brushLayout.setVisibility(View.GONE);
        brushList = (RecyclerView) findViewById(R.id.list_brush);
        brushList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        brushAdapter = new TextureAdapter(getActivity(), imageLoader);
        brushList.setAdapter(brushAdapter);
        brushAdapter.setOnTextureClickListener(new TextureAdapter.OnTextureClickListener() {
            @Override
            public void onItemClick(final int position, View view) {
                final String path = (String) view.getTag();
                if (path != null && path.length() != 0) {
                    // Brush selection is applied half a second after the tap rather than at once.
                    // The tapped position is captured as final for the delayed Runnable.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hasEdits = true;
                            // The tapped position, not the asset path in the tag, picks the brush
                            // resource through brushHelper.
                            brushView.setMagicBrushRes(brushHelper.getBrushRes(getActivity(), position));
                            // Turns drawing back on. hideAllViews, onBackPressed and the close
                            // button set brushDisabled to true again.
                            brushView.brushDisabled = false;
                        }
                    }, 500);
                }
            }
        });

        // Runs last because setMainImage writes to foregroundView and touchHandler, and both need
        // the views found above.
        loadInitialImage();
    }

    private void loadInitialImage() {
        // An empty or null cropPath falls through to the bundled default image.
        if (cropPath != null && cropPath.length() != 0) {
            Logger.debug(TAG, "crop_path::" + cropPath);
            Logger.debug(TAG, "image_path::" + imagePath);
            try {
                // HTTP(S) URLs go straight to the image loader.
                if (cropPath.startsWith("https://") || cropPath.startsWith("http://")) {
                    loadImageFromUrl(cropPath);
                } else {
                    Bitmap cropBitmap = BitmapLoader.getInstance().loadBitmap(getActivity(), cropPath, "png");
                    if (cropBitmap != null) {
                        setMainImage(cropBitmap);
                    } else {
                        loadImageFromUrl("file:///" + cropPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadImageFromUrl("drawable://" + R.drawable.editor_default_image);
        }
    }

    /**
     * Shows or hides the single shared ProgressView. Every image load, FilterTask and SaveTask
     * calls it, and so does onActivityResult to close a spinner opened before the gallery.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                // Created lazily once and then reused, so repeated show calls run the same view
                // instead of stacking new ones.
                if (progressView == null) {
                    progressView = new ProgressView(getActivity());
                }
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Loads a frame image and puts it over the whole photo frame. The spinner is hidden on
     * completion, failure and cancellation alike.
     */
    private void loadBorderImage(String image_path) {
        Logger.debug(TAG, "image_path:" + image_path);
        imageLoader.loadImage(image_path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(TAG, "onLoadingStarted");
                showProgress(true);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(TAG, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(TAG, "Image Loaded");
                showProgress(false);
                // A null bitmap from the loader leaves the current frame unchanged, because
                // setForegroundBitmap ignores null.
                setForegroundBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(TAG, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * FrameLayout draws its foreground drawable over all its children, so the frame sits above the
     * photo, background and sticker layers inside photoFrame.
     */
    private void setForegroundBitmap(Bitmap loadedImage) {
        if (loadedImage != null) {
            try {
                hasEdits = true;
                BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
                photoFrame.setForeground(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start colour for both colour dialogs. Each OK in either dialog stores the chosen colour
     * here, so the next dialog of either kind opens on the last pick.
     */
    private int pickedColor = 0x80FFA86F;

    View.OnClickListener outlineClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every tool button first closes the filter and brush panels and takes the selected
            // layer out of edit mode, so handles and panels don't stay open behind a child screen.
            hideAllViews(null);
            clearLayerSelection();
            Intent intent = new Intent(getActivity(), BorderActivity.class);
            // Result code 312 returns border_path, which onActivityResult passes to
            // loadBorderImage.
            launchForResult(getActivity(), intent, 312);
        }
    };

    private void showBackgroundColorDialog() {
        try {
            // The live colour-change listener is empty, so only the OK button has any effect on
            // the picture.
            ColorDialogBuilder.with(getActivity()).setTitle(R.string.title_choose_color).initialColor(pickedColor)
                    .wheelType(ColorPickerConfig.ColorEffect.CIRCLE).density(8)
                    .setOnColorSelectedListener(new ColorChangeListener() {

                        @Override
                        public void onColorChanged(int color) {
                        }
                    }).setPositiveButton(R.string.btn_ok, new ColorDialogCallback() {

                @Override
                public void onColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                    dialog.dismiss();
                    pickedColor = selectedColor;
                    Logger.debug("check", "in textcolor text" + pickedColor);
                    try {
                        // The hex text of the colour is handed to loadBorderImage as the image
                        // URI, and a successful load ends in setForegroundBitmap.
                        loadBorderImage(AppUtils.colorToHex(pickedColor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener backgroundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideAllViews(null);
            clearLayerSelection();
            Intent intent = new Intent(getActivity(), BackgroundActivity.class);
            // Result code 313 returns background_path, which goes to loadBackgroundImage.
            launchForResult(getActivity(), intent, 313);
        }
    };

    /**
     * Same load flow as loadBorderImage, except that the result goes into backgroundView instead
     * of the frame foreground.
     */
    private void loadBackgroundImage(String image_path) {
        Logger.debug(TAG, "image_path:" + image_path);
        imageLoader.loadImage(image_path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(TAG, "onLoadingStarted");
                showProgress(true);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(TAG, "onLoadingFailed");
                showProgress(false);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(TAG, "Image Loaded");
                showProgress(false);
                setBackgroundBitmap(loadedImage);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(TAG, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    private void setBackgroundBitmap(Bitmap loadedImage) {
        if (loadedImage != null) {
            try {
                hasEdits = true;
                // Only the background ImageView changes. The foreground picture, frame and layers
                // stay as they are.
                backgroundView.setImageBitmap(loadedImage);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.msg_fail_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadImageFromUrl(String image_path) {
        Logger.debug(TAG, "image_path:" + image_path);
        imageLoader.loadImage(image_path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(TAG, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(TAG, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(TAG, "Image Loaded");
                showProgress(false);
                setMainImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(TAG, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    View.OnClickListener addTextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // hasEdits is set before the text screen opens, so even a cancelled text screen
                // makes Back ask about saving.
                hasEdits = true;
                hideAllViews(null);

                clearLayerSelection();
                Intent intent = new Intent(getActivity(), TextActivity.class);
                // Result code 214 returns text_path, a rendered image file that onActivityResult
                // decodes and adds as a layer.
                launchForResult(getActivity(), intent, 214);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener bgColorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideAllViews(null);

            clearLayerSelection();
            // The colour dialog opens whether or not a full-screen ad was shown. When none was
            // shown, another interstitial is requested.
            showInterstitialAd(new ResultCallback() {
                @Override
                public void onResult(boolean showFullAds) {
                    if (!showFullAds) {
                        loadInterstitialAd();
                    }
                    showBackgroundColorDialog();
                }
            });
        }
    };

    View.OnClickListener changeImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);

                clearLayerSelection();
                changeMainImage();
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };

    View.OnClickListener cropClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);

                clearLayerSelection();

                // Cropping needs a source path. Without one the tap only closes panels.
                if (imagePath != null && imagePath.length() != 0) {
                    Intent intent = new Intent(getActivity(), CropActivity.class);
                    intent.putExtra("image_uri", imagePath);
                    // Result code 218 returns both crop_path and image_path, and the screen then
                    // reloads the main picture.
                    launchForResult(getActivity(), intent, 218);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener eraserClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);

                clearLayerSelection();

                if (imagePath != null && imagePath.length() != 0) {
                    Intent intent = new Intent(getActivity(), EraserActivity.class);
                    intent.putExtra("image_uri", imagePath);
                    // Result code 219 returns erase_path, which becomes the new cropPath, together
                    // with image_path.
                    launchForResult(getActivity(), intent, 219);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener flipClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);

                clearLayerSelection();
                hasEdits = true;
                // Requires the foreground drawable to be a BitmapDrawable. If it is not, or there
                // is no image, the cast or the null throws, and the catch below leaves the picture
                // as it was.
                Bitmap cropbitmap = ((BitmapDrawable) foregroundView.getDrawable()).getBitmap();
                // Type 2 mirrors left to right. The mirrored copy only replaces what the view
                // shows, while originalBitmap, which FilterTask reads, keeps the unflipped image.
                Bitmap flip_bitmap = flipBitmap(cropbitmap, 2);
                foregroundView.setImageBitmap(flip_bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener rotateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);

                clearLayerSelection();
                hasEdits = true;
                // Rotation adds up on the view itself without wrapping. Four taps go 0 → 90 → 180
                // → 270 → 360 degrees, and the bitmap is never changed.
                foregroundView.setRotation(foregroundView.getRotation() + 90);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener tattoosClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideAllViews(null);
            clearLayerSelection();
            Intent intent = new Intent(getActivity(), TattoosActivity.class);
            // Result code 211 returns tattoos_path, loaded by addStickerFromPath as a new layer.
            launchForResult(getActivity(), intent, 211);
        }
    };

    View.OnClickListener stickerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideAllViews(null);
            clearLayerSelection();
            Intent intent = new Intent(getActivity(), StickerActivity.class);
            // Result code 311 returns sticker_path, handled in the same way as tattoos.
            launchForResult(getActivity(), intent, 311);
        }
    };

    View.OnClickListener rateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearLayerSelection();
                // Without a connection a message is shown instead of opening the store page.
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    toastHelper.showMessage(getActivity(), getString(R.string.connection_not_available));
                } else {
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Dashboard",
                            getString(R.string.btn_rate_us));
                    AppShareHelper.rateApp(getActivity());
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listener is only attached to saveButton, and this identity check keeps other
            // views from starting a save.
            if (v == saveButton) {
                try {
                    hideAllViews(null);
                    clearLayerSelection();
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Dashboard", "Save");
                    // Panels are hidden and the layer deselected before the capture, so edit
                    // handles and tool strips are not drawn into the saved image.
                    new SaveTask().execute(photoFrame);
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }
    };

    /**
     * Returns a mirrored copy of src: type 1 flips top to bottom (y scaled by -1) and type 2 flips
     * left to right (x scaled by -1). Any other type returns null without touching src.
     * createBitmap with filtering on applies the matrix to the full width × height, so a 400×300
     * input gives a 400×300 mirrored output.
     */
    public Bitmap flipBitmap(Bitmap src, int type) {
        Matrix matrix = new Matrix();
        if (type == 1) {
            matrix.preScale(1.0f, -1.0f);
        } else if (type == 2) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            return null;
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Closes and drops any previous save prompt. showSaveDialog calls it first so that only one
     * prompt exists at a time.
     */
    private void dismissSaveDialog() {
        try {
            if (saveDialog != null) {
                if (saveDialog.isShowing()) {
                    saveDialog.dismiss();
                }
                saveDialog.cancel();
                saveDialog = null;
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private void changeMainImage() {
        // Without storage permissions it only asks for them. onRequestPermissionsResult calls this
        // method again once they are granted.
        if (!hasPermissions()) {
            askPermissions(AdConstants.PERMISSION_REQUEST_CODE);
        } else if (AppUtils.getPreference(getActivity(), "meta_data", "").length() != 0
                && AppUtils.isNetworkAvailable(getActivity())) {
            // meta_data is a JSON preference. The body-part gallery is offered only when it is
            // non-empty, a network is available, and the JSON has a non-null body_parts entry that
            // parses into a non-empty bodyPartsDatas list.
            String metaData = AppUtils.getPreference(getActivity(), "meta_data", "");
            Logger.debug(TAG, "meta_data:" + metaData);
            try {
                // Any other outcome opens the system gallery instead. A JSON or Gson exception is
                // only logged, and then no picker opens at all.
                if (!new JSONObject(metaData).isNull("body_parts")) {
                    Type type = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    MetaDataCategory category = new Gson().fromJson(metaData, type);
                    if (category != null && category.bodyPartsDatas != null && !category.bodyPartsDatas.isEmpty()) {
                        Intent intent = new Intent(getActivity(), BodyGalleryActivity.class);
                        // Result code 314 returns either body_parts_path or a crop_path/image_path
                        // pair.
                        launchForResult(getActivity(), intent, 314);
                    } else {
                        openGallery();
                    }
                } else {
                    openGallery();
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        } else {
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request is retried only when the permissions are now held. A denial leaves the
        // screen unchanged.
        if (requestCode == AdConstants.PERMISSION_REQUEST_CODE && hasPermissions()) {
            changeMainImage();
        }
    }

    /**
     * Builds a filtered copy of originalBitmap off the UI thread and shows it in foregroundView,
     * with the spinner up meanwhile.
     */
    private class FilterTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Filter number taken from the tapped adapter position, where 0 means the unfiltered
         * original.
         */
        int filterIndex = 0;

        FilterTask(int filterPosition) {
            filterIndex = filterPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // Index 0 restores the base image without copying it.
                if (filterIndex == 0) {
                    Logger.debug(TAG, "filter:: original");
                    filteredBitmap = originalBitmap;
                } else {
                    Logger.debug(TAG, "filter::not null");
                    // applyFilter may return its input unchanged for an index it doesn't handle,
                    // so an extra entry in filters.json shows the original picture.
                    filteredBitmap = applyFilter(originalBitmap, filterIndex);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
            // Returns the shared field. If applyFilter threw, the field still holds the previous
            // result, and that image is shown again.
            return filteredBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap filteredBitmap) {
            super.onPostExecute(filteredBitmap);
            showProgress(false);
            if (filteredBitmap != null) {
                Logger.debug(TAG, "filter::applay");
                hasEdits = true;
                foregroundView.setImageBitmap(filteredBitmap);
            } else {
                Logger.debug(TAG, "filter::not applay");
            }
        }
    }

    /**
     * Captures the photo frame into a bitmap off the UI thread, writes it as a 100-quality PNG,
     * and then opens the share screen with the saved path.
     */
    private class SaveTask extends AsyncTask<FrameLayout, Void, String> {
        private int quality = 100;
        private String format = "png";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(FrameLayout... views) {
            String filePath = null;
            try {
                // views[0] is always photoFrame in this class. The capture covers the background,
                // picture, brush strokes, layers and frame foreground inside it.
                Bitmap bitmap = AppUtils.captureView(views[0]);
                if (bitmap != null) {
                    filePath = AppUtils.saveBitmap(getActivity(), bitmap, outputFileName, quality, format);
                }
            } catch (Exception ex) {
                // Failures are logged and produce a null path, which onPostExecute reports as a
                // failed save.
                Logger.logException(getActivity(), "SaveFilesTask", ex);
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);
            try {
                showProgress(false);
                if (filePath != null && filePath.length() != 0) {
                    // A successful save clears the unsaved flag, so Back then leaves without a
                    // prompt unless more edits follow.
                    hasEdits = false;
                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    intent.putExtra("image_uri", filePath);
                    intent.putExtra("from_main", true);
                    // Result code 216 with RESULT_OK finishes this screen as well.
                    launchForResult(getActivity(), intent, 216);
                } else {
                    Toast.makeText(getActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                Logger.logError(e);
            }
        }
    }

    /**
     * Set by almost every edit or touch and cleared after each saved file. It decides whether
     * Back shows the save prompt or leaves at once.
     */
    boolean hasEdits = false;

    /**
     * Asks whether to save before leaving. Save runs SaveTask and stays on this screen until the
     * share result arrives, and Discard finishes the activity straight away.
     */
    public void showSaveDialog() {
        try {
            dismissSaveDialog();
            AlertDialog.Builder saveAlert = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            saveAlert.setTitle(R.string.save_changes);
            saveAlert.setMessage(R.string.save_changes_msg);
            saveAlert.setCancelable(true);
            saveAlert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Dashboard",
                                getString(R.string.save));
                        // Same save path as the header button, without clearing panels first.
                        // onBackPressed has already hidden them before calling this.
                        new SaveTask().execute(photoFrame);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });
            saveAlert.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                        AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Dashboard",
                                getString(R.string.discard));
                        getActivity().finish();
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });
            saveDialog = saveAlert.create();
            saveDialog.show();
            // The button colours are set after show(), because AlertDialog.getButton returns null
            // until the dialog has been shown.
            saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    getResources().getColor(R.color.bg_theme_system));
            saveDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    getResources().getColor(R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Hides the filter and brush panels, except the one passed as excludeView, and always disables
     * brush drawing. Only the two panel views are ever compared with excludeView; any other view
     * behaves like null.
     */
    public void hideAllViews(View excludeView) {
        if (excludeView != null) {
            // Drawing is turned off even when the brush panel is the excluded one. The brush
            // toggle and item taps turn it back on.
            brushView.brushDisabled = true;
            if (excludeView != filtersLayout && filtersLayout.getVisibility() == View.VISIBLE) {
                filtersLayout.setVisibility(View.GONE);
            }
            if (excludeView != brushLayout && brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }
        } else {
            brushView.brushDisabled = true;
            if (filtersLayout.getVisibility() == View.VISIBLE) {
                filtersLayout.setVisibility(View.GONE);
            }
            if (brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open brush panel first, then an open filter panel, and only after that
        // considers leaving. With unsaved edits it shows the save prompt; otherwise it finishes
        // with RESULT_CANCELED.
        if (brushLayout.getVisibility() == View.VISIBLE) {
            brushLayout.setVisibility(View.GONE);
            brushView.brushDisabled = true;
        } else if (filtersLayout.getVisibility() == View.VISIBLE) {
            filtersLayout.setVisibility(View.GONE);
        } else {
            if (hasEdits) {
                hideAllViews(null);
                clearLayerSelection();
                showSaveDialog();

            } else {
                setResult(Activity.RESULT_CANCELED);
                super.onBackPressed();
            }
        }
    }

    /**
     * Wraps the bitmap in a new StickerView that fills and centres in stickerContainer, appends it
     * to layers, and selects it. Its listener keeps layers and selectedLayer in step with delete,
     * select, bring-to-front and edit actions on that view. A null bitmap adds nothing.
     */
    public void addLayer(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                hasEdits = true;
                final StickerView stickerView = new StickerView(this);
                stickerView.setBitmap(bitmap);
                stickerView.setOperationListener(new StickerView.StickerOperationListener() {

                    @Override
                    public void onDelete() {
                        // The view leaves both the list and the container, which shifts the
                        // indices of every later layer down by one.
                        layers.remove(stickerView);
                        stickerContainer.removeView(stickerView);
                    }

                    @Override
                    public void onSelect(StickerView stickerView) {
                        // selectedLayer is already set by the time a layer can report a selection,
                        // because addLayer selects each new layer as it is added.
                        selectedLayer.setInEdit(false);
                        selectedLayer = stickerView;
                        hasEdits = true;
                        selectedLayer.setInEdit(true);
                    }

                    @Override
                    public void onBringToFront(StickerView stickerView) {
                        // Only the layers list is reordered here. For [A, B, C], bringing B
                        // forward gives [A, C, B]; the view that is already last is left alone.
                        int itemPos = layers.indexOf(stickerView);
                        if (itemPos != layers.size() - 1) {
                            View view = layers.remove(itemPos);
                            layers.add(layers.size(), view);
                        }
                    }

                    @Override
                    public void onEditLayer(final StickerView stickerView) {
                        // The index is taken before the ad runs and goes to the dialog as the
                        // update position. Deleting or reordering layers while the dialog is open
                        // changes what that index addresses.
                        final int position = layers.indexOf(stickerView);
                        Logger.debug(TAG, "position:" + position);
                        if (stickerView.getBitmap() != null) {
                            Logger.debug(TAG, "position:" + position);
                            showInterstitialAd(new ResultCallback() {
                                @Override
                                public void onResult(boolean showFullAds) {
                                    // The dialog opens with the layer's current bitmap and its
                                    // stored red, green, blue and alpha values, so the edit starts
                                    // from its present look.
                                    showLayerDialog(stickerView.getBitmap(), true, position,
                                            stickerView.getLayerRed(), stickerView.getLayerGreen(),
                                            stickerView.getLayerBlue(), stickerView.getLayerAlpha());
                                    if (!showFullAds) {
                                        loadInterstitialAd();
                                    }
                                }
                            });
                        }
                    }
                });
                // Each layer fills the container and is centred in it. Position and size changes
                // are left to StickerView itself.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                stickerContainer.addView(stickerView, lp);
                layers.add(stickerView);
                // The new layer becomes the only one in edit mode.
                selectLayer(stickerView);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Turns edit mode off on the previous selection before turning it on for the new view.
     * Exceptions are logged and can leave the old selection in place.
     */
    private void selectLayer(StickerView stickerView) {
        try {
            if (selectedLayer != null) {
                selectedLayer.setInEdit(false);
            }
            selectedLayer = stickerView;
            stickerView.setInEdit(true);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Only edit mode is turned off. The reference is kept, so the next select call can reset that
     * same view.
     */
    public void clearLayerSelection() {
        if (selectedLayer != null) {
            selectedLayer.setInEdit(false);
        }
    }

    /**
     * Loads a tattoo or sticker image through the image loader and adds it as a new layer once it
     * arrives. A failed, cancelled or null load only hides the spinner.
     */
    public void addStickerFromPath(String file_path) {
        Logger.debug(TAG, "sticker_path:" + file_path);
        imageLoader.loadImage(file_path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                showProgress(true);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showProgress(false);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showProgress(false);
                if (loadedImage != null) {
                    Logger.debug(TAG, " photoImg.getHeight():" + loadedImage.getHeight());
                    Logger.debug(TAG, "photoImg.getWidth():" + loadedImage.getWidth());
                    addLayer(loadedImage);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                showProgress(false);
            }
        });
    }

    /**
     * Same colour dialog as the background one, but the chosen colour tints the layer being edited
     * in the open layer dialog.
     */
    private void showLayerColorDialog() {
        try {
            ColorDialogBuilder.with(getActivity()).setTitle(R.string.title_choose_color).initialColor(pickedColor)
                    .wheelType(ColorPickerConfig.ColorEffect.CIRCLE).density(8)
                    .setOnColorSelectedListener(new ColorChangeListener() {

                        @Override
                        public void onColorChanged(int color) {
                        }
                    }).setPositiveButton(R.string.btn_ok, new ColorDialogCallback() {

                @Override
                public void onColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                    dialog.dismiss();
                    pickedColor = selectedColor;
                    // layerDialog can be null when no layer dialog has been opened. The colour is
                    // then only stored in pickedColor.
                    if (layerDialog != null) {
                        layerDialog.setLayerColor(selectedColor);
                    }
                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the layer editor for a bitmap and keeps it in layerDialog, so the colour picker can
     * send its choice into it. isUpdate and pos come back unchanged in onLayerDone.
     */
    public void showLayerDialog(Bitmap bitmap, boolean isUpdate, int pos, int red_value, int green_value,
                                int blue_value, int alpha_value) {
        try {
            layerDialog = new LayerDialog(this, bitmap, isUpdate, pos, red_value, green_value,
                    blue_value, alpha_value, layerDialogListener);
            // The dialog can't be dismissed by Back or an outside tap. It ends through its own
            // controls, which report to layerDialogListener.
            layerDialog.setCancelable(false);
            layerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the layer editor's results. An update rewrites the layer at the saved index, and a
     * new one is added through addLayer.
     */
    LayerDialogListener layerDialogListener = new LayerDialogListener() {
        @Override
        public void onLayerDone(Bitmap bitmap, boolean isUpdate, int updatePos, final int updated_red_value,
                                final int updated_green_value, final int updated_blue_value,
                                final int updated_alpha_value) {
            Logger.debug(TAG, "isUpdate:" + isUpdate);
            Logger.debug(TAG, "position:" + updatePos);
            if (isUpdate) {
                // updatePos is the index that onEditLayer took from layers. It must still address
                // the same StickerView when the dialog finishes.
                StickerView stickerView = (StickerView) layers.get(updatePos);
                stickerView.updateLayer(bitmap, updated_red_value, updated_green_value, updated_blue_value,
                        updated_alpha_value);
            } else {
                addLayer(bitmap);
            }
        }

        @Override
        public void onPickColor() {
            // The colour picker opens after the interstitial check, in the same pattern as the
            // other ad-gated tools.
            showInterstitialAd(new ResultCallback() {
                @Override
                public void onResult(boolean showFullAds) {
                    if (!showFullAds) {
                        loadInterstitialAd();
                    }
                    showLayerColorDialog();
                }
            });
        }
    };

    /**
     * Toggles the multitouch handler on the main picture. When zoomLocked is true, a tap turns
     * rotate, scale and move off and sets it to false; when it is false, a tap turns all three on
     * and sets it to true, switching the header icon each time.
     */
    View.OnClickListener zoomLockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v == zoomLockButton) {
                    hasEdits = true;
                    hideAllViews(null);
                    clearLayerSelection();
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Dashboard", "Zoom Rotate");
                    // No handler exists until setMainImage has run, and in that case the tap only
                    // logs the unchanged flag.
                    if (touchHandler != null) {
                        if (zoomLocked) {
                            touchHandler.setRotateEnabled(false);
                            touchHandler.setScaleEnabled(false);
                            touchHandler.setTranslateEnabled(false);
                            zoomLocked = false;
                            zoomLockButton.setImageResource(R.drawable.ic_header_zoom_unlock_selector);
                        } else {
                            touchHandler.setRotateEnabled(true);
                            touchHandler.setScaleEnabled(true);
                            touchHandler.setTranslateEnabled(true);
                            zoomLocked = true;
                            zoomLockButton.setImageResource(R.drawable.ic_header_zoom_lock_selector);
                        }
                    }
                    Logger.debug(TAG, "isZoomLock:" + zoomLocked);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };

    /**
     * Called for touches on the main picture. Only the first finger down marks an edit and closes
     * panels and layer selection, so a drag doesn't repeat that work on every move event.
     */
    MultiTouchCallback touchListener = new MultiTouchCallback() {
        @Override
        public void onTouchEvent(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hasEdits = true;
                hideAllViews(null);
                clearLayerSelection();
            }
        }
    };

    /**
     * Starts as true. The zoom button flips it, and it stays with touchHandler across later
     * main-image changes.
     */
    boolean zoomLocked = true;

    /**
     * Makes the bitmap the new base and the current filtered image, shows it, and connects the
     * touch handler. A null bitmap changes nothing.
     */
    private void setMainImage(Bitmap bitmap) {
        if (bitmap != null) {
            hasEdits = true;
            originalBitmap = bitmap;
            filteredBitmap = originalBitmap;
            foregroundView.setImageBitmap(originalBitmap);
            // The handler is created once and reused for every later main image, so the enabled or
            // disabled state set by the zoom button carries over.
            if (touchHandler == null) {
                touchHandler = new MultiTouchListener(touchListener);
            }
            foregroundView.setOnTouchListener(touchHandler);
        }
    }

    /**
     * Asset URIs shown as brush thumbnails. A brush is chosen by its index in this list.
     */
    private ArrayList<String> brushAssets = new ArrayList<String>();

    /**
     * Makes sure loadBrushes runs only on the first tap of the brush button. If loading throws,
     * the flag is still set, because it is assigned after the try block.
     */
    private boolean brushesLoaded = false;

    View.OnClickListener brushClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handles four views: the brush tool button toggles the panel, delete clears all
            // strokes, undo removes the last stroke, and close disables drawing and hides the
            // panel.
            if (v == brushButton) {
                try {
                    if (!brushesLoaded) {
                        loadBrushes();
                        brushesLoaded = true;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }

                clearLayerSelection();
                // Hides the filter panel but leaves the brush panel's state alone, so the check
                // below can toggle it.
                hideAllViews(brushLayout);

                // Tapping while the panel is open closes it straight away. Opening it goes through
                // the interstitial check first.
                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);

                } else {
                    showInterstitialAd(new ResultCallback() {
                        @Override
                        public void onResult(boolean showFullAds) {
                            if (!showFullAds) {
                                loadInterstitialAd();
                            }
                            brushLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (v == brushDeleteButton) {
                brushView.clearAll();
            } else if (v == brushUndoButton) {
                brushView.undo();
            } else if (v == closeBrushButton) {
                // Drawing stops even if the panel was already hidden.
                brushView.brushDisabled = true;

                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Fills brushAssets with the 20 brush thumbnails in a fixed order and gives them to the
     * adapter. It clears the list first, so a second call does not duplicate entries.
     */
    private void loadBrushes() {
        try {
            brushAssets.clear();
            brushAssets.add("assets://MagicBrush/brush_w_a.png");
            brushAssets.add("assets://MagicBrush/brush_w_b.png");
            brushAssets.add("assets://MagicBrush/brush_w_c.png");
            brushAssets.add("assets://MagicBrush/brush_w_d.png");
            brushAssets.add("assets://MagicBrush/brush_w_e.png");
            brushAssets.add("assets://MagicBrush/brush_w_f.png");
            brushAssets.add("assets://MagicBrush/brush_w_g.png");
            brushAssets.add("assets://MagicBrush/brush_w_h.png");
            brushAssets.add("assets://MagicBrush/brush_a.png");
            brushAssets.add("assets://MagicBrush/brush_b.png");
            brushAssets.add("assets://MagicBrush/brush_c.png");
            brushAssets.add("assets://MagicBrush/brush_d.png");
            brushAssets.add("assets://MagicBrush/brush_e.png");
            brushAssets.add("assets://MagicBrush/brush_f.png");
            brushAssets.add("assets://MagicBrush/brush_g.png");
            brushAssets.add("assets://MagicBrush/brush_h.png");
            brushAssets.add("assets://MagicBrush/brush_i.png");
            brushAssets.add("assets://MagicBrush/brush_j.png");
            brushAssets.add("assets://MagicBrush/brush_k.png");
            brushAssets.add("assets://MagicBrush/brush_l.png");
            brushAdapter.setTextures(brushAssets);
        } catch (Exception e) {
            Logger.logError(e);
        }

    }

    /**
     * Reads a whole asset file as UTF-8 text. It returns null when the asset can't be opened or
     * read.
     */
    public String readAssetText(String fileName) {
        String text = null;
        try {
            InputStream inputStream = getActivity().getAssets().open(fileName);
            // The buffer is sized from available(), and a single read fills it. The result is the
            // whole text only if that one read returns every byte of the asset.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            text = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return text;
    }

    /**
     * Filter thumbnail names parsed from filters.json. Entry n selects case n of applyFilter.
     */
    private ArrayList<String> filterNames = new ArrayList<String>();

    /**
     * Set after the first successful loadFilters, so the names are parsed only once. If
     * loadFilters throws, the flag stays false and the next tap tries again.
     */
    boolean filtersLoaded = false;

    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The filter button toggles the panel, and the close button only hides it.
            if (v == filterButton) {
                try {
                    if (!filtersLoaded) {
                        loadFilters();
                        filtersLoaded = true;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }

                clearLayerSelection();
                hideAllViews(filtersLayout);

                if (filtersLayout.getVisibility() == View.VISIBLE) {
                    filtersLayout.setVisibility(View.GONE);

                } else {
                    showInterstitialAd(new ResultCallback() {
                        @Override
                        public void onResult(boolean showFullAds) {
                            if (!showFullAds) {
                                loadInterstitialAd();
                            }
                            filtersLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (v == closeFiltersButton) {
                if (filtersLayout.getVisibility() == View.VISIBLE) {
                    filtersLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    private void loadFilters() {
        // Parses filters.json as a JSON array of strings and appends it to filterNames. Missing,
        // empty or unparsable-to-null content leaves the adapter with whatever filterNames already
        // held, which is an empty list on the first call.
        filtersJson = readAssetText("filters.json");
        if (filtersJson != null && filtersJson.length() > 0) {
            Logger.debug(TAG, "response:" + filtersJson);
            filtersType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<String> filtersArrayList = gson.fromJson(filtersJson, filtersType);
            if (filtersArrayList != null && !filtersArrayList.isEmpty()) {
                Logger.debug(TAG, "filtersArrayList:" + filtersArrayList.size());
                // Appends rather than replaces. Only the filtersLoaded flag stops a second call
                // from duplicating names.
                filterNames.addAll(filtersArrayList);
            }
        }
        filterAdapter.setTextures(filterNames);
    }

    /**
     * Maps a filter index to an ImageFilter call on the given bitmap and returns the result. Index
     * 0 and any index above 19 return the input bitmap itself.
     */
    private Bitmap applyFilter(Bitmap bitmap, int filterIndex) {
        switch (filterIndex) {
            case 0:
                break;
            case 1:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.GRAY);
                break;
            case 2:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.RELIEF);
                break;
            case 3:
                // The numeric arguments are fixed strengths handed to the library as they are.
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.AVERAGE_BLUR, 9);
                break;
            case 4:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.OIL, 10);
                break;
            case 5:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.NEON, 200, 50, 100);
                break;
            case 6:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.PIXELATE, 9);
                break;
            case 7:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.TV);
                break;
            case 8:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.INVERT);
                break;
            case 9:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.BLOCK);
                break;
            case 10:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.OLD);
                break;
            case 11:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.SHARPEN);
                break;
            case 12:
                // The light is centred on the image with a radius of half the shorter side. An
                // 800×600 bitmap gives centre (400, 300) and radius 300.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.LIGHT, width / 2, height / 2,
                        Math.min(width / 2, height / 2));
                break;
            case 13:
                // Integer arithmetic runs before the widening to double. Width 1000 gives 500 × 95
                // / 100 = 475, and width 101 gives 50 × 95 / 100 = 47.
                double size = bitmap.getWidth() / 2 * 95 / 100;
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.LOMO, size);
                break;
            case 14:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.HDR);
                break;
            case 15:
                double value = 1.2;
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.GAUSSIAN_BLUR, value);
                break;
            case 16:
                double glow = 0.6;
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.SOFT_GLOW, glow);
                break;

            case 17:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.SKETCH);
                break;
            case 18:
                int xradius = 5;
                int yradius = 1;
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.MOTION_BLUR, xradius, yradius);
                break;
            case 19:
                bitmap = ImageFilter.applyFilter(bitmap, ImageFilter.Filter.GOTHAM);
                break;

        }
        // Returns the same object that came in when no case matched.
        return bitmap;
    }

    /**
     * Routes each child screen's result by request code. Most branches act only on RESULT_OK with
     * a non-empty path extra and otherwise leave the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes any spinner left from before the child screen, such as the one openGallery shows
        // before the picker starts.
        showProgress(false);
        if (requestCode == 214) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("text_path")) {
                        String text_path = data.getStringExtra("text_path");
                        if (text_path != null && text_path.length() != 0) {
                            try {
                                // The text screen returns a rendered image file. It is decoded at
                                // full size and added as a new layer.
                                Bitmap bitmap = BitmapFactory.decodeFile(text_path);
                                if (bitmap != null) {
                                    Logger.debug(TAG, "decodeFile getHeight is " + bitmap.getHeight());
                                    Logger.debug(TAG, "decodeFile getHeight is " + bitmap.getWidth());
                                    hasEdits = true;
                                    addLayer(bitmap);
                                }
                            } catch (Exception e) {
                                Logger.logError(e);
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 333) {
            if (resultCode == Activity.RESULT_OK) {
                // Reset first, so a stale file from an earlier pick can't be sent to cropping.
                imageFile = null;
                if (data != null && data.getData() != null) {
                    Uri tmp_fileUri = data.getData();
                    Logger.debug(TAG, "tmp_fileUri : " + tmp_fileUri.getPath());
                    // The content URI from the picker is turned into a file path. If no path comes
                    // back, imageFile stays null.
                    String selectedImagePath = UriPathUtils.getPath(getActivity(), tmp_fileUri);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        Logger.debug(TAG, "selectedImagePath : " + selectedImagePath);
                        imageFile = new File(selectedImagePath);
                        Logger.debug(TAG, "fileUri : " + imageFile.getAbsolutePath());
                    }
                }
                // Runs on every OK result, even when no path was resolved. imageFile then stays
                // null, which shows the not-found message.
                cropPickedFile();
            }
        } else if (requestCode == 218) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // Both extras are required. The cropped output becomes the displayed picture,
                    // and the source path is kept for later crops.
                    if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                        cropPath = data.getStringExtra("crop_path");
                        imagePath = data.getStringExtra("image_path");
                        loadInitialImage();
                    }
                }
            }
        } else if (requestCode == 314) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // A body-part pick uses the same path both as the displayed picture and as the
                    // crop source.
                    if (data.getExtras().containsKey("body_parts_path")) {
                        String body_parts_path = data.getStringExtra("body_parts_path");
                        if (body_parts_path != null && body_parts_path.length() != 0) {
                            cropPath = body_parts_path;
                            imagePath = body_parts_path;
                            loadInitialImage();
                        }
                    } else if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                        cropPath = data.getStringExtra("crop_path");
                        imagePath = data.getStringExtra("image_path");
                        loadInitialImage();
                    }
                }
            }
        } else if (requestCode == 219) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("erase_path") && data.getExtras().containsKey("image_path")) {
                        // The erased output is shown as the main picture, while imagePath keeps
                        // the source for further crops or erasing.
                        cropPath = data.getStringExtra("erase_path");
                        imagePath = data.getStringExtra("image_path");
                        loadInitialImage();
                    }
                }
            }
        } else if (requestCode == 211) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("tattoos_path")) {
                        String sticker_path = data.getStringExtra("tattoos_path");
                        if (sticker_path != null && sticker_path.length() != 0) {
                            Logger.debug(TAG, "tattoos_path::" + sticker_path);
                            // Tattoos and stickers share addStickerFromPath, and each pick becomes
                            // a new layer.
                            addStickerFromPath(sticker_path);
                        }
                    }
                }
            }
        } else if (requestCode == 311) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("sticker_path")) {
                        String sticker_path = data.getStringExtra("sticker_path");
                        if (sticker_path != null && sticker_path.length() != 0) {
                            Logger.debug(TAG, "sticker_path::" + sticker_path);
                            addStickerFromPath(sticker_path);
                        }
                    }
                }
            }
        } else if (requestCode == 312) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("border_path")) {
                        String border_path = data.getStringExtra("border_path");
                        if (border_path != null && border_path.length() != 0) {
                            Logger.debug(TAG, "border_path::" + border_path);
                            // Frame images go to the photo frame's foreground through
                            // loadBorderImage.
                            loadBorderImage(border_path);
                        }
                    }
                }
            }
        } else if (requestCode == 313) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("background_path")) {
                        String background_path = data.getStringExtra("background_path");
                        if (background_path != null && background_path.length() != 0) {
                            Logger.debug(TAG, "background_path::" + background_path);
                            // Background images replace backgroundView's content through
                            // loadBackgroundImage.
                            loadBackgroundImage(background_path);
                        }
                    }
                }
            }
        } else if (requestCode == 216) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful share screen closes this editor as well.
                finish();
            }
        } else if (requestCode == 212) {
            // Removing before posting keeps at most one pending ad retry, however many 212 results
            // arrive within the second.
            handler.removeCallbacks(delayedCheckRunnable);
            handler.postDelayed(delayedCheckRunnable, 1000);
        }
    }

    /**
     * Retries loading ads once after a return on request 212, and only if a network is present by
     * then.
     */
    Runnable delayedCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of this Runnable, so one run covers every pending
            // request.
            handler.removeCallbacks(delayedCheckRunnable);
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loadAds();
                loadInterstitialAd();
            }
        }
    };

    /**
     * File chosen in the system gallery. The request-333 branch sets it before cropPickedFile
     * reads it.
     */
    File imageFile;

    /**
     * Opens any image picker through ACTION_GET_CONTENT on request 333. The spinner shown here is
     * closed by the showProgress(false) at the start of onActivityResult.
     */
    public void openGallery() {
        try {
            showProgress(true);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Uses startActivityForResult directly rather than launchForResult, which every other
            // child screen here uses.
            startActivityForResult(intent, 333);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Sends the picked file to CropActivity on request 218 when it still exists on disk. A null or
     * missing file shows a not-found message instead.
     */
    public void cropPickedFile() {
        if (imageFile != null && imageFile.exists()) {
            String file_path = imageFile.getAbsolutePath();
            Logger.debug(TAG, "file_path::" + file_path);
            try {
                Intent intent = new Intent(getActivity(), CropActivity.class);
                intent.putExtra("image_uri", file_path);
                launchForResult(getActivity(), intent, 218);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            toastHelper.showMessage(getActivity(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }

    /**
     * Releases the lists, adapters, the pending ad retry and the bitmaps before the base class
     * tears down. If onCreate finished early, fields such as filterAdapter are null; the catch
     * absorbs the exception, and super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            filtersJson = null;
            filtersType = null;
            filterNames.clear();
            filterAdapter.clear();
            filterList.removeAllViewsInLayout();
            filterList.setAdapter(null);

            brushAssets.clear();
            brushAdapter.clear();
            brushList.removeAllViewsInLayout();
            brushList.setAdapter(null);
            handler.removeCallbacks(delayedCheckRunnable);

            // Recycled last, after the adapters and lists that might still reference views have
            // been cleared.
            if (originalBitmap != null) {
                originalBitmap.recycle();
            }

            if (filteredBitmap != null) {
                filteredBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called outside the try, so the base class teardown runs even when the cleanup above
        // throws.
        super.onDestroy();
    }
}
