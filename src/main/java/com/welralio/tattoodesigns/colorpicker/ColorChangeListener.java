package com.welralio.tattoodesigns.colorpicker;

/**
 * Hears each colour tapped in the colour dialog, before it is confirmed.
 */
public interface ColorChangeListener {
    void onColorChanged(int color);
}
