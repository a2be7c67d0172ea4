package com.welralio.tattoodesigns.cropcallback;

/**
 * Hears how the crop view's load of an image Uri ended; called on the main thread.
 */
public interface CropLoadListener {
    void onLoadSuccess();

    void onLoadFailed();
}
