/*
 * Holds the layer's four channel values in fields that start from the constructor, follow the seek
 * bars and can be overwritten by setLayerColor, for instance once the listener's colour picker
 * returns. The views exist only after onCreate, so the methods that touch them check for null, and
 * values set before then reach the bars through bindBar. The bitmap itself is never changed: the
 * preview shows the values only through a colour filter and image alpha, and done hands the same
 * bitmap back with them.
 */
package com.welralio.tattoodesigns.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.pixel.car.photo.editor.app.R;

/**
 * Sets a layer's colour and alpha: a bar each for red, green, blue and alpha over a preview of
 * the layer drawn with them, a button that asks for the colour picker, and done, which reports
 * the values to the listener and closes.
 */
public class LayerDialog extends Dialog {
    private final Bitmap bitmap;
    /**
     * Passed back unchanged in onLayerDone, together with position.
     */
    private final boolean isUpdate;
    private final int position;
    private final LayerDialogListener listener;
    private int red;
    private int green;
    private int blue;
    private int alpha;

    private ImageView preview;
    private SeekBar redBar;
    private SeekBar greenBar;
    private SeekBar blueBar;
    private SeekBar alphaBar;

    public LayerDialog(Activity activity, Bitmap bitmap, boolean isUpdate, int position, int red, int green,
                       int blue, int alpha, LayerDialogListener listener) {
        super(activity);
        this.bitmap = bitmap;
        this.isUpdate = isUpdate;
        this.position = position;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layer);
        preview = (ImageView) findViewById(R.id.img_layer_preview);
        preview.setImageBitmap(bitmap);
        redBar = bindBar(R.id.seek_bar_layer_red, red);
        greenBar = bindBar(R.id.seek_bar_layer_green, green);
        blueBar = bindBar(R.id.seek_bar_layer_blue, blue);
        alphaBar = bindBar(R.id.seek_bar_layer_alpha, alpha);
        updatePreview();

        findViewById(R.id.btn_layer_pick_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPickColor();
                }
            }
        });
        findViewById(R.id.btn_layer_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, with the fields as last set by the
                // bars or setLayerColor.
                dismiss();
                if (listener != null) {
                    listener.onLayerDone(bitmap, isUpdate, position, red, green, blue, alpha);
                }
            }
        });
    }

    private SeekBar bindBar(int id, int value) {
        SeekBar bar = (SeekBar) findViewById(id);
        // The range 0 to 255 matches one colour channel or alpha. The listener is attached after
        // setProgress, so the starting values raise no callback, and onCreate draws the preview
        // once itself.
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(barListener);
        return bar;
    }

    /** Moves the four bars to the colour's red, green, blue and alpha. */
    public void setLayerColor(int color) {
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        alpha = Color.alpha(color);
        // Bars are null before onCreate; then only the fields are kept, and bindBar applies them
        // later. Each setProgress also fires barListener, which writes the same value back.
        if (redBar != null) {
            redBar.setProgress(red);
            greenBar.setProgress(green);
            blueBar.setProgress(blue);
            alphaBar.setProgress(alpha);
        }
        updatePreview();
    }

    private void updatePreview() {
        if (preview != null) {
            // Multiplying by 0xFFFFFF keeps each pixel's colour, and the second argument is added
            // to it: red 40 raises every red channel by 40, capped at 255.
            preview.setColorFilter(new LightingColorFilter(0xFFFFFF, Color.rgb(red, green, blue)));
            preview.setImageAlpha(alpha);
        }
    }

    private final SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The bar is told apart by identity; a change from the user or from code updates its
            // field the same way.
            if (seekBar == redBar) {
                red = progress;
            } else if (seekBar == greenBar) {
                green = progress;
            } else if (seekBar == blueBar) {
                blue = progress;
            } else if (seekBar == alphaBar) {
                alpha = progress;
            }
            updatePreview();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
