package com.welralio.tattoodesigns.dialogs;

import android.graphics.Bitmap;

/**
 * Hears from LayerDialog: the layer's values when done, and a request for the colour picker.
 */
public interface LayerDialogListener {
    void onLayerDone(Bitmap bitmap, boolean isUpdate, int updatePos, int red, int green, int blue, int alpha);

    void onPickColor();
}
