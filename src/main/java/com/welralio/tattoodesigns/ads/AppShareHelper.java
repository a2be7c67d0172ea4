/*
 * Builds store addresses from package names: getStoreUrl gives the web link used in shared text,
 * while openStore views market: URIs in the store app. rateApp and openAppByPackage reach the
 * store through openStoreListing, and openAppByPackage does so only when the package has no launch
 * intent. shareApp sends the app name and the download message through a chooser.
 */
package com.welralio.tattoodesigns.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.pixel.car.photo.editor.app.R;

/**
 * Store links, rating, app sharing and opening other apps.
 */
public class AppShareHelper {
    private static final String STORE_WEB = "https://play.google.com/store/apps/";

    public static String getStoreUrl(String packageName) {
        return STORE_WEB + "details?id=" + packageName;
    }

    /** Opens uri in the store app. */
    private static void openStore(Context context, String marketUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        // A non-Activity context has no task to start in, so Android requires
        // FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openStoreListing(Context context, String packageName) {
        openStore(context, "market://details?id=" + packageName);
    }

    public static void rateApp(Context context) {
        openStoreListing(context, context.getPackageName());
    }

    public static void openDeveloperPage(Context context) {
        // Encoded so that spaces and symbols survive in the query; a space in the name becomes
        // %20.
        String developer = Uri.encode(context.getString(R.string.developer_name));
        openStore(context, "market://search?q=pub:" + developer);
    }

    /** Starts an installed app; its store listing when it has no launcher entry. */
    public static void openAppByPackage(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openStoreListing(context, packageName);
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** text followed by the app's store link. */
    public static String buildDownloadMessage(Context context, String text) {
        // The text, a newline, then this app's web store link.
        return text + "\n" + getStoreUrl(context.getPackageName());
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, buildDownloadMessage(activity, activity.getString(R.string.share_app_text)));
        // Wrapped in a chooser so the user picks the sharing app each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.btn_tell_a_friend)));
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
