/*
 * Keeps the last dialog and toast it showed so each new one replaces the old: showAlert closes the
 * previous dialog and toast, showMessage cancels only the previous toast, and exceptions from
 * building or showing either are logged instead of thrown.
 */
package com.welralio.tattoodesigns.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;

/**
 * Shows one alert dialog and one short message at a time; dismiss closes both.
 */
public class AlertHelper {
    private AlertDialog alertDialog;
    private Toast toast;

    public void showAlert(Context context, String title, String message, boolean cancelable) {
        try {
            // Also cancels any toast, since dismiss() clears both.
            dismiss();
            alertDialog = new AlertDialog.Builder(AppUtils.getDialogContext(context))
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(R.string.btn_ok, null)
                    .create();
            alertDialog.show();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void showMessage(Context context, String message) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            // Cancelling the old toast first stops short messages from queueing one after another.
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void dismiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Cleared even when the dialog was already closed, so a later dismiss() does nothing.
        alertDialog = null;
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
