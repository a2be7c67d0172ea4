package com.welralio.tattoodesigns.colordialog;

import android.content.DialogInterface;

/**
 * Called when the colour dialog's positive button confirms a colour.
 */
public interface ColorDialogCallback {
    /**
     * @param selectedColor the colour tapped last, or the initial colour when none was tapped
     * @param allColors     every swatch the dialog offered
     */
    void onColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
