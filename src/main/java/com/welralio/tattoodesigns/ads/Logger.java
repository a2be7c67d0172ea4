/*
 * Wraps android.util.Log: logError uses one fixed tag, the other methods take the caller's tag,
 * and the "" + concatenation turns a null message into the text "null".
 */
package com.welralio.tattoodesigns.ads;

import android.content.Context;
import android.util.Log;

/**
 * Log output for the whole app.
 */
public class Logger {
    private static final String TAG = "TattooDesigns";

    public static void debug(String tag, String message) {
        Log.d(tag, "" + message);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, "" + e, e);
    }

    public static void logException(Context context, String tag, Throwable e) {
        Log.e(tag, (context == null ? "" : context.getClass().getSimpleName() + ": ") + e, e);
    }
}
