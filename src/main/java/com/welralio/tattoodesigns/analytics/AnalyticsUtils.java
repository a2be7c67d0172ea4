/*
 * Static helpers that forward analytics calls to the application object by casting the application
 * context to MyApplication; any exception, including a failed cast, is caught and logged, so
 * analytics problems never reach the caller.
 */
package com.welralio.tattoodesigns.analytics;

import android.app.Activity;
import android.content.Context;

import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.ads.Logger;

public class AnalyticsUtils {
    private static String TAG = "FirebaseAnalyticsUtils";

    public static void initAnalytics(Context context) {
        try {
            ((MyApplication) context.getApplicationContext()).initAnalytics();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }


    public static void logEvent(Context context, String event, String name, String value) {
        try {
            ((MyApplication) context.getApplicationContext()).logEvent(event, name, value);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Takes an Activity rather than a plain Context because the activity itself is passed on along
     * with the screen name.
     */
    public static void logScreen(Activity context, String name) {
        try {
            ((MyApplication) context.getApplicationContext()).logScreen(context, name);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }


}
