package com.welralio.tattoodesigns.colorpicker;

/**
 * Settings of the colour dialog.
 */
public class ColorPickerConfig {

    /** How the swatches are drawn: CIRCLE as round dots, FLOWER as rounded petals. */
    public enum ColorEffect {
        FLOWER,
        CIRCLE
    }
}
