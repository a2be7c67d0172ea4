package com.android.standin;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network SDK, which is not rebuilt here: every request is answered with
 * "no fill", so no banner or interstitial is ever shown.
 */
public class AdNetwork {
    private static final String TAG = "AdNetwork";

    /** Requests a banner; the stand-in never has one. */
    public static boolean loadBanner(Context context) {
        Log.i(TAG, "banner requested: no fill");
        return false;
    }

    /** Requests an interstitial; the stand-in never has one. */
    public static boolean loadInterstitial(Context context) {
        Log.i(TAG, "interstitial requested: no fill");
        return false;
    }
}
