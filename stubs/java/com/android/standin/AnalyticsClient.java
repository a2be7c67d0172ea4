package com.android.standin;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events and screens are only
 * written to the log.
 */
public class AnalyticsClient {
    private static final String TAG = "Analytics";

    public static void init(String appName) {
        Log.i(TAG, "init " + appName);
    }

    public static void event(String event, String name, String value) {
        Log.i(TAG, "event " + event + " / " + name + " / " + value);
    }

    public static void screen(String activity, String name) {
        Log.i(TAG, "screen " + name + " (" + activity + ")");
    }
}
