package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Told of every touch event a MultiTouchListener receives, before the gesture moves the view.
 */
public interface MultiTouchCallback {
    void onTouchEvent(View view, MotionEvent event);
}
