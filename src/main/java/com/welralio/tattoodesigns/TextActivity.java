/*
 * Lets the user style a single preview text and export it as a PNG file whose path is returned to
 * the calling screen. onCreate wires the toolbar buttons to one click listener and fills two
 * horizontal pickers: fonts listed from the "Fonts" asset folder, and textures merged from a
 * bundled JSON list and a stored metadata preference. Every style change is applied straight to
 * demoView. Font and style choices change its typeface, while texture and colour both go through
 * the paint's shader, so the later choice replaces the earlier one. The size seek bar drives
 * textSize, and text editing is done in a child activity whose result comes back through
 * onActivityResult. Pressing apply renders the text container to a file and finishes with that
 * file's path.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.google.gson.Gson;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.colorpicker.ColorChangeListener;
import com.welralio.tattoodesigns.colorpicker.ColorPickerConfig;
import com.welralio.tattoodesigns.colordialog.ColorDialogBuilder;
import com.welralio.tattoodesigns.colordialog.ColorDialogCallback;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.ads.ResultCallback;
import com.welralio.tattoodesigns.adapters.FontAdapter;
import com.welralio.tattoodesigns.adapters.TextureAdapter;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welralio.tattoodesigns.analytics.AnalyticsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

public class TextActivity extends BaseActivity {
    private TextView addEditTextButton,fontFaceButton,fontColorButton,fontTextureButton,fontStyleButton,demoView;
    private FrameLayout textLayout;
    private ImageView applyButton,closeFontFaceButton,closeTextureButton;
    /**
     * Colour offered as the starting value of the colour picker; it is overwritten each time the
     * user confirms a colour, so the picker reopens on the last choice.
     */
    private int textColor=0x80FFA86F;
    private LinearLayout fontFaceLayout;
    private RecyclerView fontFaceList;
    private String logTag = getClass().getSimpleName();

    private FontAdapter fontFaceAdapter;
    private String responseJson;
    private Type responseType;
    private LinearLayout textureLayout;
    private RecyclerView textureList;
    private TextureAdapter textureAdapter;
    private MetaDataCategory metaData;
    private ProgressView progressView;
    /**
     * Current text size, kept in step with the seek bar; setGradientColor also uses it to place
     * its gradient.
     */
    private int textSize=30;
    /**
     * Font asset file names, filled once in onCreate and handed to fontFaceAdapter.
     */
    private ArrayList<String> fontNames=new ArrayList<>();
    /**
     * Texture paths or URIs, appended to in bundled-then-metadata order by loadTextureList.
     */
    private ArrayList<String> textureNames=new ArrayList<>();
    /**
     * Font style dialog that is currently held; dismissDialog releases it before a new one is
     * built.
     */
    private AlertDialog dialog;
    ImageLoader imageLoader;

    /**
     * Target of saveTextImage; it must be assigned before that method runs, which the apply branch
     * does.
     */
    File outputFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        AnalyticsUtils.logScreen(getActivity(), "TextView");

        // Must run before the TextureAdapter is created below, because that adapter receives the
        // imageLoader reference.
        initImageLoader();

        ImageView rateImageView = (ImageView) findViewById(R.id.img_rate);
        rateImageView.setOnClickListener(rateClickListener);
        applyButton = (ImageView) findViewById(R.id.img_applay);
        applyButton.setOnClickListener(viewClickListener);

        textLayout = (FrameLayout) findViewById(R.id.frm_txt_view_layout);
        demoView = (TextView) findViewById(R.id.txt_demo_view);

        addEditTextButton = (TextView) findViewById(R.id.lay_main_add_edit_text);
        fontFaceButton = (TextView) findViewById(R.id.lay_main_font_face);
        fontColorButton = (TextView) findViewById(R.id.lay_main_font_color);
        fontTextureButton = (TextView) findViewById(R.id.lay_main_font_texture);
        fontStyleButton = (TextView) findViewById(R.id.lay_main_font_style);

        addEditTextButton.setOnClickListener(viewClickListener);
        fontFaceButton.setOnClickListener(viewClickListener);
        fontColorButton.setOnClickListener(viewClickListener);
        fontTextureButton.setOnClickListener(viewClickListener);
        fontStyleButton.setOnClickListener(viewClickListener);


        // If listing the folder throws, fontNames stays empty and the font picker shows nothing.
        try {
            fontNames.clear();
            String[] fontFiles = getAssets().list("Fonts");
            Collections.addAll(fontNames, fontFiles);
        } catch (IOException e) {
            e.printStackTrace();
        }

        closeFontFaceButton = (ImageView) findViewById(R.id.img_close_fontface);
        closeFontFaceButton.setOnClickListener(viewClickListener);
        fontFaceLayout = (LinearLayout) findViewById(R.id.layout_fontface);
        // Both picker panels start hidden; the toolbar buttons toggle them and hideAllViews keeps
        // at most the chosen one open.
        fontFaceLayout.setVisibility(View.GONE);
        fontFaceList = (RecyclerView) findViewById(R.id.list_font_face);
        fontFaceList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        fontFaceAdapter = new FontAdapter(getActivity());
        fontFaceList.setAdapter(fontFaceAdapter);
        fontFaceAdapter.setOnItemClickListener(new FontAdapter.OnFontClickListener() {

            @Override
            public void onItemClick(int position, View v) {
                // The adapter stores the font file name in the item view's tag. A null or empty
                // tag is ignored, and a font that fails to load is logged while the preview keeps
                // its typeface.
                String fileName = (String) v.getTag();
                if (fileName != null && fileName.length() != 0) {
                    try {
                        Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                                "Fonts/" + fileName);
                        demoView.setTypeface(font);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Runs after the asset listing above, so the adapter receives the complete name list.
        fontFaceAdapter.setFonts(fontNames);

        closeTextureButton = (ImageView) findViewById(R.id.img_close_texture);
        closeTextureButton.setOnClickListener(viewClickListener);
        textureLayout = (LinearLayout) findViewById(R.id.layout_texture);
        textureLayout.setVisibility(View.GONE);
        textureList = (RecyclerView) findViewById(R.id.list_texture);
        textureList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        textureAdapter = new TextureAdapter(getActivity(), imageLoader);
        textureList.setAdapter(textureAdapter);
        textureAdapter.setOnTextureClickListener(new TextureAdapter.OnTextureClickListener() {

            @Override
            public void onItemClick(int position, View v) {
                // For textures the tag holds the image location passed to the image loader; empty
                // tags are skipped.
                String filePath = (String) v.getTag();
                if (filePath != null && filePath.length() != 0) {
                    loadTextureImage(filePath);
                }
            }
        });

        // Called only after textureAdapter exists, because loadTextureList ends by calling
        // setTextures on it.
        loadTextureList();
        SeekBar textSizeBar = (SeekBar) findViewById(R.id.seek_bar_text_size);
        textSizeBar.setOnSeekBarChangeListener(textSizeListener);

        // Ads are requested only when a network is available at creation time; later button taps
        // still go through showInterstitialAd.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
            loadInterstitialAd();
        }

    }

    /**
     * Takes the library's shared ImageLoader instance; on failure the error is logged and
     * imageLoader stays null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * One ProgressView is created lazily and reused. show=true starts it and show=false dismisses
     * it if one exists, and errors in either path are only logged.
     */
    private void showProgress(boolean show) {
        if (show) {
            try {
                if (progressView == null) {
                    progressView = new ProgressView(getActivity());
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
    }

    /**
     * Opens the named asset, reads it into a buffer sized from available(), and decodes the bytes
     * as UTF-8. It returns null when the asset cannot be opened or read.
     */
    public String readAssetText(String assetname) {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open(assetname);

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

    /**
     * Builds textureNames from two sources in a fixed order: first the string array in the
     * texture.json asset, then the textureDatas list of the MetaDataCategory JSON stored under the
     * "meta_data" preference. Each source is skipped when it is missing, empty or parses to
     * nothing. The list is appended to, not cleared, so calling this again would add duplicates.
     */
    private void loadTextureList() {

        // Read Json from Assets
        responseJson = readAssetText("texture.json");

        if (responseJson != null && responseJson.length() > 0) {
            Logger.debug(logTag, "response" + ":" + responseJson);

            // Prepare the Gson Type
            responseType = new TypeToken<ArrayList<String>>() {
            }.getType();

            // Parse the Response using Gson to Arraylist of String.
            ArrayList<String> textureArrayList = new Gson()
                    .fromJson(responseJson, responseType);
            if (textureArrayList != null && !textureArrayList.isEmpty()) {
                Logger.debug(logTag, "textureArrayList" + ":"
                        + textureArrayList.size());
                textureNames.addAll(textureArrayList);
            }
        }

        // responseJson and responseType are reused for the second source; the empty-string default
        // means a missing preference skips this block.
        responseJson = AppUtils.getPreference(getActivity(), "meta_data", "");

        if (responseJson != null && responseJson.length() > 0) {
            Logger.debug(logTag, "response" + ":" + responseJson);

            // Prepare the Gson Type
            responseType = new TypeToken<MetaDataCategory>() {
            }.getType();

            // Parse the Response using Gson to MetaDataCategory.
            metaData = new Gson()
                    .fromJson(responseJson, responseType);
            if (metaData != null && metaData.textureDatas != null && !metaData.textureDatas.isEmpty()) {
                Logger.debug(logTag, "textureArrayList" + ":"
                        + metaData.textureDatas.size());
                textureNames.addAll(metaData.textureDatas);
            }
        }

        // Runs even when both sources gave nothing, so the adapter then receives an empty list.
        textureAdapter.setTextures(textureNames);

    }

    /**
     * Loads the texture asynchronously. The progress view is shown when loading starts and
     * dismissed on failure, cancel or success. Only a successful load reaches setShaderBitmap.
     */
    private void loadTextureImage(String filePath) {
        Logger.debug(logTag, "file_path" + ":" + filePath);

        imageLoader.loadImage(filePath,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Logger.debug(logTag, "onLoadingStarted");
                        showProgress(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                        Logger.debug(logTag, "onLoadingFailed");
                        showProgress(false);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                               Bitmap loadedImage) {
                        Logger.debug(logTag, "Image Loaded");
                        showProgress(false);
                        setShaderBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Logger.debug(logTag, "onLoadingCancelled");
                        showProgress(false);
                    }
                });

    }

    /**
     * Tiles the bitmap in both directions as the text paint's shader, so the glyphs are filled
     * with the repeated texture. This replaces any colour shader set by setGradientColor, and a
     * null bitmap leaves the paint unchanged.
     */
    private void setShaderBitmap(Bitmap bitmap){
        try {
            if (bitmap != null) {
                Shader shader = new BitmapShader(bitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                demoView.getPaint().setShader(shader);
                demoView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the colour as a vertical LinearGradient whose two stops are the same colour, so the
     * text is filled with one solid colour. With textSize 30 the gradient runs from y=45 to y=60,
     * and CLAMP extends the end colours beyond that range. This replaces any texture shader.
     */
    public void setGradientColor(int color) {
        try {
            demoView.getPaint().setShader(new LinearGradient(0, (float) (textSize * 1.5), 0, textSize*2, new int[]{
                    color, color}, new float[]{0f,1f}, Shader.TileMode.CLAMP));
            demoView.getPaint().setStrokeWidth(5f);
            demoView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the app's store rating only when a network is available; otherwise it shows a
     * "connection not available" message and returns.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            try {
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    alertHelper.showMessage(
                            getActivity(),
                            getString(R.string.connection_not_available));
                    return;
                }
                AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                AppShareHelper.rateApp(getActivity());
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };

    /**
     * Single handler for all toolbar and panel buttons, chosen by view identity. When isVerified()
     * is false none of the branches run.
     */
    View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean flag=false;
            if(!isVerified()){
                flag=true;
                readAssetText(AdConstants.CHECK_FAILED);
            }

            if (!flag)
            {
                if (v == applyButton) {
                    try{
                        // The fixed file name in app-private storage means each apply overwrites
                        // the previous image.
                        outputFile = new File(getFilesDir(), "Text_1.png");
                        Intent resultIntent = new Intent();
                        // The returned absolute path is the value the caller receives under
                        // "text_path".
                        resultIntent.putExtra("text_path", saveTextImage());
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (v == addEditTextButton) {
                    // Closes both panels before opening the editor activity; request code 215 is
                    // matched in onActivityResult.
                    hideAllViews(null);
                    try {
                        Intent intent = new Intent(getActivity(), EditTextDialogActivity.class);
                        intent.putExtra("edit_text", demoView.getText().toString());
                        launchForResult(getActivity(), intent, 215);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (v == fontFaceButton) {
                    // Closes the texture panel first, then toggles the font panel. Opening it
                    // waits for the interstitial callback, and a false result triggers loading a
                    // fresh interstitial before the panel is shown anyway.
                    hideAllViews(fontFaceLayout);
                    if(fontFaceLayout.getVisibility()==View.VISIBLE) {
                        fontFaceLayout.setVisibility(View.GONE);
                    }else {
                        showInterstitialAd(new ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (!result) {
                                    loadInterstitialAd();
                                }
                                fontFaceLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }else if (v == closeFontFaceButton) {
                    // Only hides the panel; tapping close while it is already hidden does nothing.
                    if (fontFaceLayout.getVisibility() == View.VISIBLE){
                        fontFaceLayout.setVisibility(View.GONE);
                    }
                }else if (v == fontColorButton) {
                    // The colour picker opens only after the interstitial callback, whatever its
                    // result.
                    hideAllViews(null);
                    showInterstitialAd(new ResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (!result) {
                                loadInterstitialAd();
                            }
                            showColorPicker();
                        }
                    });
                }else if (v == fontTextureButton) {
                    // Same toggle pattern as the font panel: the font panel is closed and the
                    // texture panel opens after the ad callback.
                    hideAllViews(textureLayout);
                    if(textureLayout.getVisibility()==View.VISIBLE) {
                        textureLayout.setVisibility(View.GONE);
                    }else {
                        showInterstitialAd(new ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (!result) {
                                    loadInterstitialAd();
                                }
                                textureLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                else if (v == closeTextureButton) {
                    if (textureLayout.getVisibility() == View.VISIBLE){
                        textureLayout.setVisibility(View.GONE);
                    }
                }else if (v == fontStyleButton) {
                    // The font style dialog opens only after the interstitial callback, whatever
                    // its result.
                    hideAllViews(null);
                    showInterstitialAd(new ResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (!result) {
                                loadInterstitialAd();
                            }
                            showFontStyleDialog();
                        }
                    });
                }
            }
        }
    };
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Any progress view or alert still showing is dismissed on every result before the request
        // code is checked.
        try {
            showProgress(false);
            alertHelper.dismiss();

        } catch (Exception e) {
            Logger.logError(e);
        }

        // Only the editor request is handled. A cancelled result, missing extras or a missing
        // "edttext_path" key return early. The string under that key is set as the preview text,
        // and an empty string keeps the old text.
        if (requestCode == 215) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (data == null) {
                return;
            }
            if (data.getExtras() == null) {
                return;
            }
            if (!data.getExtras().containsKey("edttext_path")) {
                return;
            }
            String editedText = data.getStringExtra("edttext_path");
            if (editedText != null && editedText.length() != 0) {
                try {
                    demoView.setText(editedText);

                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }

    }

    /**
     * Back closes an open picker panel first, the font panel before the texture panel. Only when
     * neither is open does the activity finish with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

        if (fontFaceLayout.getVisibility() == View.VISIBLE) {
            fontFaceLayout.setVisibility(View.GONE);
        } else if (textureLayout.getVisibility() == View.VISIBLE) {
            textureLayout.setVisibility(View.GONE);
        }else{
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        }
    }
    /**
     * Builds a colour-wheel dialog seeded with textColor. Live changes are ignored; only the OK
     * button stores the colour and applies it through setGradientColor. Cancel just closes the
     * dialog.
     */
    private void showColorPicker() {
        try {
            ColorDialogBuilder.with(getActivity())
                    .setTitle(R.string.title_choose_color)
                    .initialColor(textColor)
                    .wheelType(ColorPickerConfig.ColorEffect.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(new ColorChangeListener() {
                        @Override
                        public void onColorChanged(int selectedColor) {

                        }
                    })
                    .setPositiveButton(R.string.btn_ok, new ColorDialogCallback() {
                        @Override
                        public void onColorPicked(final DialogInterface dialogInterface, final int selectedColor, final Integer[] allColors) {
                            dialogInterface.dismiss();

                            textColor = selectedColor;

                            Logger.debug("check", "in textcolor text" + textColor);
                            try {
                                setGradientColor(textColor);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                        }
                    }).build().show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    SeekBar.OnSeekBarChangeListener textSizeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        // The switch lets this listener be shared by several seek bars; only the text-size bar has
        // an effect. The progress value becomes textSize, and TextView.setTextSize treats it as
        // scaled pixels, so progress 0 gives zero-size text.
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seek_bar_text_size:
                    textSize = progress;
                    demoView.setTextSize(textSize);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Dismisses the held dialog if it is showing, cancels it and drops the reference, so the next
     * showFontStyleDialog builds a fresh one.
     */
    private void dismissDialog()
    {
        try
        {
            if (dialog != null)
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
                dialog.cancel();
                dialog = null;
            }
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Shows a list from the FontStyle array. The item index selects the style: 3 is bold italic, 2
     * italic, 1 bold, and any other index gives normal.
     */
    private void showFontStyleDialog() {

        try {

            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.title_font_style);
            builder.setCancelable(true);
            builder.setItems(R.array.FontStyle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position of the selected item
                    if (which  == 3) {
                        // Applies the style on top of the current typeface, so a font chosen
                        // earlier from the font panel is kept.
                        demoView.setTypeface(demoView.getTypeface(), Typeface.BOLD_ITALIC);
                        demoView.invalidate();
                    } else if (which  == 2) {
                        demoView.setTypeface(demoView.getTypeface(), Typeface.ITALIC);
                        demoView.invalidate();
                    } else if (which  == 1) {
                        demoView.setTypeface(demoView.getTypeface(), Typeface.BOLD);
                        demoView.invalidate();
                    } else {
                        // Normal uses Typeface.create to get a plain variant of the current
                        // typeface, rather than the styled setTypeface overload used for the other
                        // options.
                        demoView.setTypeface(Typeface.create(demoView.getTypeface(), Typeface.NORMAL));
                        demoView.invalidate();
                    }
                }
            });

            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Logger.logError(e);
        }

    }

    /**
     * Renders textLayout through its drawing cache at its current measured size and writes the
     * bitmap as a PNG to outputFile. The quality argument has no effect for PNG. An IOException
     * while writing is logged, and the path is returned whether or not the write succeeded.
     */
    private String saveTextImage() {

        textLayout.setDrawingCacheEnabled(true);
        textLayout.layout(0, 0, textLayout.getMeasuredWidth(), textLayout.getMeasuredHeight());
        Bitmap bitmap = textLayout.getDrawingCache(true);
        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Logger.logError(e);
        }
        // Passes the written file to AppUtils.scanFile before its path is returned.
        AppUtils.scanFile(getActivity(), outputFile);
        Logger.debug(logTag, "text_path" + ":" + outputFile.getAbsolutePath());
        return outputFile.getAbsolutePath();

    }

    /**
     * With null, both picker panels are hidden. With one of the panels, only the other one is
     * hidden, so the caller can then toggle the kept panel itself.
     */
    public void hideAllViews(View exceptView) {
        if (exceptView != null) {
            if (exceptView != fontFaceLayout && fontFaceLayout.getVisibility() == View.VISIBLE) {

                fontFaceLayout.setVisibility(View.GONE);
            }
            if (exceptView != textureLayout && textureLayout.getVisibility() == View.VISIBLE){
                textureLayout.setVisibility(View.GONE);
            }
        } else {
            if (fontFaceLayout.getVisibility() == View.VISIBLE) {

                fontFaceLayout.setVisibility(View.GONE);
            }
            if (textureLayout.getVisibility() == View.VISIBLE){
                textureLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops the parsed data and detaches both lists from their adapters before the base class
     * tears down; any exception here is printed and super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {

            responseJson = null;
            responseType = null;
            metaData = null;

            fontNames.clear();
            fontFaceAdapter.clear();
            fontFaceList.removeAllViewsInLayout();
            fontFaceList.setAdapter(null);

            textureNames.clear();
            textureAdapter.clear();
            textureList.removeAllViewsInLayout();
            textureList.setAdapter(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
