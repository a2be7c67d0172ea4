package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welralio.tattoodesigns.ads.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The magic brushes, in the order of the editor's brush strip: each brush is a small image in
 * assets/MagicBrush that MagicBrushView stamps along the finger.
 */
public class MagicBrushHelper {
    private static final String FOLDER = "MagicBrush/";
    private static final String[] BRUSHES = {
            "brush_w_a", "brush_w_b", "brush_w_c", "brush_w_d", "brush_w_e", "brush_w_f", "brush_w_g",
            "brush_w_h", "brush_a", "brush_b", "brush_c", "brush_d", "brush_e", "brush_f", "brush_g",
            "brush_h", "brush_i", "brush_j", "brush_k", "brush_l"};

    private final ArrayList<String> brushFiles = new ArrayList<>();

    public MagicBrushHelper(Context context) {
    }

    /** Sets up the brush files in the strip's order. */
    public MagicBrushHelper init(Context context) {
        brushFiles.clear();
        for (String name : BRUSHES) {
            brushFiles.add(FOLDER + name + ".png");
        }
        return this;
    }

    /** The stamp image of the brush at position, or null when the position or file is unknown. */
    public Bitmap getBrushRes(Context context, int position) {
        if (position < 0 || position >= brushFiles.size()) {
            return null;
        }
        try {
            InputStream in = context.getAssets().open(brushFiles.get(position));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.logError(e);
            return null;
        }
    }
}
