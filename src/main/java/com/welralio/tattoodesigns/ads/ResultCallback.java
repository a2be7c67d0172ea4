package com.welralio.tattoodesigns.ads;

/**
 * Told when an interstitial step is over; showFullAds is true only when an ad was shown.
 */
public interface ResultCallback {
    void onResult(boolean showFullAds);
}
