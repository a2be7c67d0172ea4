/*
 * Collects settings through chained calls, then build() lays out one swatch View per hue in a
 * four-column grid and wraps it in an AlertDialog. Swatch taps go through select(), which moves
 * the ring, updates selectedColor and tells the change listener. The positive button later reads
 * selectedColor and the colors array that build() fills, so until build() runs it reports no
 * swatches.
 */
package com.welralio.tattoodesigns.colordialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridLayout;

import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.colorpicker.ColorChangeListener;
import com.welralio.tattoodesigns.colorpicker.ColorPickerConfig;

/**
 * Builds a dialog of colour swatches: `density` hues evenly spread around the colour wheel, with
 * the alpha of the initial colour.
 * Tapping a swatch selects it; the positive button reports the selected colour.
 */
public class ColorDialogBuilder {
    private static final int COLUMNS = 4;
    private static final int SWATCH_DP = 40;
    private static final int MARGIN_DP = 6;

    private final Context context;
    private final AlertDialog.Builder builder;
    /**
     * What the positive button reports: the initial colour until a swatch is tapped, then the last
     * tapped one.
     */
    private int selectedColor = Color.WHITE;
    private ColorPickerConfig.ColorEffect effect = ColorPickerConfig.ColorEffect.CIRCLE;
    private int density = 8;
    private ColorChangeListener changeListener;
    /**
     * Empty until build(), which replaces it with the generated hues.
     */
    private Integer[] colors = new Integer[0];
    private View selectedView;

    private ColorDialogBuilder(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(AppUtils.getDialogContext(context));
    }

    public static ColorDialogBuilder with(Context context) {
        return new ColorDialogBuilder(context);
    }

    public ColorDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public ColorDialogBuilder initialColor(int color) {
        selectedColor = color;
        return this;
    }

    public ColorDialogBuilder wheelType(ColorPickerConfig.ColorEffect effect) {
        this.effect = effect;
        return this;
    }

    public ColorDialogBuilder density(int density) {
        // At least 1, which keeps the hue step 360 / density finite in build().
        this.density = Math.max(1, density);
        return this;
    }

    public ColorDialogBuilder setOnColorSelectedListener(ColorChangeListener listener) {
        changeListener = listener;
        return this;
    }

    public ColorDialogBuilder setPositiveButton(int textId, final ColorDialogCallback callback) {
        builder.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the field when clicked, so it sees taps made after setPositiveButton was
                // called.
                callback.onColorPicked(dialog, selectedColor, colors);
            }
        });
        return this;
    }

    public ColorDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public AlertDialog build() {
        float scale = context.getResources().getDisplayMetrics().density;
        // Dp to pixels: at scale 2 a swatch is 80 px and the margin 12 px.
        int size = (int) (SWATCH_DP * scale);
        int margin = (int) (MARGIN_DP * scale);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        grid.setPadding(margin, margin, margin, margin);

        // Rebuilt on each build(), so the array always matches the swatches last laid out.
        colors = new Integer[density];
        int alpha = Color.alpha(selectedColor);
        for (int i = 0; i < density; i++) {
            // Hue i * 360 / density at full saturation and value: with density 8 that is 0, 45, 90
            // … 315 degrees, all with the initial colour's alpha.
            int color = Color.HSVToColor(alpha, new float[]{360f * i / density, 1f, 1f});
            colors[i] = color;
            View swatch = new View(context);
            swatch.setTag(color);
            swatch.setBackground(swatchDrawable(color, color == selectedColor));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(v);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
            // Exact int match, alpha included; an initial colour that is not on the wheel leaves
            // selectedView null and no swatch ringed.
            if (color == selectedColor) {
                selectedView = swatch;
            }
        }
        builder.setView(grid);
        return builder.create();
    }

    private void select(View swatch) {
        if (selectedView != null) {
            // Redraws the previous swatch without its ring before the new one gets it.
            selectedView.setBackground(swatchDrawable((Integer) selectedView.getTag(), false));
        }
        selectedView = swatch;
        selectedColor = (Integer) swatch.getTag();
        swatch.setBackground(swatchDrawable(selectedColor, true));
        if (changeListener != null) {
            changeListener.onColorChanged(selectedColor);
        }
    }

    /** A swatch in the wheel type's shape; the selected one has a dark ring. */
    private GradientDrawable swatchDrawable(int color, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (effect == ColorPickerConfig.ColorEffect.CIRCLE) {
            drawable.setShape(GradientDrawable.OVAL);
        } else {
            float radius = context.getResources().getDisplayMetrics().density * SWATCH_DP / 2f;
            // Corner pairs run top left, top right, bottom right, bottom left, so only top left
            // and bottom right are rounded, by half the swatch size.
            drawable.setCornerRadii(new float[]{radius, radius, 0, 0, radius, radius, 0, 0});
        }
        if (selected) {
            drawable.setStroke((int) (3 * context.getResources().getDisplayMetrics().density), Color.DKGRAY);
        }
        return drawable;
    }
}
