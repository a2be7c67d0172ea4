package com.welralio.tattoodesigns.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files from storage.
 */
public class BitmapLoader {
    private static final BitmapLoader instance = new BitmapLoader();

    public static BitmapLoader getInstance() {
        return instance;
    }

    /**
     * The file at path decoded, or null when it is missing or not an image. format names the
     * expected kind ("png") and is only logged.
     */
    public Bitmap loadBitmap(Context context, String path, String format) {
        try {
            if (path == null || !new File(path).isFile()) {
                return null;
            }
            Logger.debug("BitmapLoader", "loading " + format + ": " + path);
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            Logger.logError(e);
            return null;
        }
    }
}
