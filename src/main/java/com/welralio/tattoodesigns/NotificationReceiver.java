/*
 * Builds an intent for MyAlertDialogActivity carrying a title, message, store link and a flag
 * marking the notification as its origin, wraps it in an immutable PendingIntent, makes sure the
 * channel exists on Android 8 and later, and posts the notification under a fixed ID.
 */
package com.welralio.tattoodesigns;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AppShareHelper;

/**
 * Fired by the reminder that AppUtils.scheduleNotifications arms; posts a notification whose tap
 * opens MyAlertDialogActivity with the app's store link.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "reminders";
    public static final int NOTIFICATION_ID = 7001;

    @Override
    public void onReceive(Context context, Intent received) {
        Intent intent = new Intent(context, MyAlertDialogActivity.class);
        intent.putExtra("title", context.getString(R.string.app_name));
        intent.putExtra("message", context.getString(R.string.notification_text));
        intent.putExtra("app_url", AppShareHelper.getStoreUrl(context.getPackageName()));
        intent.putExtra("notify_open", true);
        // A broadcast receiver has no activity task of its own, so the started activity needs a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed ID as request code with FLAG_UPDATE_CURRENT updates the extras of an already
        // pending intent rather than creating a second one.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8; creating the same channel again does not
            // duplicate it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.title_notification), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed ID means a new reminder replaces the previous one instead of stacking.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_install_default)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_text))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }
}
