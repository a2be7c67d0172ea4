/*
 * Keeps at most one Dialog per instance, built on the first run() and reused afterwards, so
 * repeated run() calls never stack spinners and dismiss() before any run() does nothing.
 */
package com.android.progressview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A spinner over the screen that the user cannot cancel: run() shows it, dismiss() hides it.
 */
public class ProgressView {
    private final Activity activity;
    private Dialog dialog;

    public ProgressView(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.setCancelable(false);
            dialog.setContentView(new ProgressBar(activity));
            if (dialog.getWindow() != null) {
                // A transparent window background hides the dialog's usual frame, leaving only the
                // spinner on screen.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
