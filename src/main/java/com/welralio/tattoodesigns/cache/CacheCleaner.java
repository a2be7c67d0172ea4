/*
 * Deletes everything inside the app's cache directory, depth first, so each directory is emptied
 * before it is removed; an entry that can't be deleted is only logged.
 */
package com.welralio.tattoodesigns.cache;

import android.content.Context;

import com.welralio.tattoodesigns.ads.Logger;

import java.io.File;

/**
 * Empties the app's own cache folder (the folder itself stays).
 */
public class CacheCleaner {
    private final Context context;

    public CacheCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private void delete(File file) {
        // Children go first because File.delete fails on a non-empty directory; listFiles returns
        // null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            Logger.debug("CacheCleaner", "could not delete " + file);
        }
    }
}
