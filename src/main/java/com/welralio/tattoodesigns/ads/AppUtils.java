package com.welralio.tattoodesigns.ads;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.android.objects.ImageData;
import com.loopj.android.http.AsyncHttpClient;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.NotificationReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Preferences, connectivity, package checks, the save folder and the daily reminder.
 */
public class AppUtils {
    /** Folder under the shared Pictures folder that saved images go to. */
    public static final String SAVE_FOLDER = "Tattoo Designs";
    /** Prefix of the images that the ideas gallery downloads. */
    public static final String DOWNLOAD_PREFIX = "Car Photo Editor";
    private static final int REMINDER_REQUEST_CODE = 4101;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void putPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putPreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Themed context for the app's AlertDialogs. */
    public static Context getDialogContext(Context context) {
        return new ContextThemeWrapper(context, R.style.DialogTheme);
    }

    /** Limits a share intent to one app. */
    public static void setPackage(Activity activity, Intent intent, String packageName) {
        intent.setPackage(packageName);
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** "#AARRGGBB"; MyApplication's image loader turns such a string into a solid image. */
    public static String colorToHex(int color) {
        return String.format("#%08X", color);
    }

    public static File getSaveFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SAVE_FOLDER);
    }

    /** The save folder's path, made first when create is set; "" when it cannot be had. */
    public static String getSaveDirectory(Context context, boolean create) {
        File folder = getSaveFolder();
        if (create && !folder.isDirectory() && !folder.mkdirs()) {
            return "";
        }
        return folder.getAbsolutePath();
    }

    /**
     * Writes bitmap as name.format ("png" or "jpg") into the save folder, lets the media store
     * know, and returns the path; null when it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) {
        String folder = getSaveDirectory(context, true);
        if (folder.length() == 0) {
            return null;
        }
        File file = new File(folder, name + "." + format);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress("png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
        } catch (Exception e) {
            Logger.logError(e);
            return null;
        }
        scanFile(context, file);
        return file.getAbsolutePath();
    }

    /** The images in the save folder, newest first. */
    public static ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = getSaveFolder().listFiles();
        if (files == null) {
            return paths;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /** Where the ideas gallery saves image (the name SaveWallpaperTask builds). */
    public static String getLocalPath(Context context, ImageData image) {
        return new File(getSaveFolder(), DOWNLOAD_PREFIX + "_" + image.id + "_" + image.name + ".jpg").getAbsolutePath();
    }

    public static boolean isDownloaded(Context context, ImageData image) {
        return image != null && new File(getLocalPath(context, image)).isFile();
    }

    public static boolean isFileExists(Context context, String path) {
        return path != null && new File(path).exists();
    }

    public static void deleteFile(Context context, File file) {
        if (file.delete()) {
            scanFile(context, file);
        }
    }

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** The view drawn into a bitmap of its laid-out size. */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Time-outs for a request to the image server; retries only when retry is set. */
    public static void prepareRequest(Context context, AsyncHttpClient client, boolean retry) {
        client.setTimeout(20000);
        client.setMaxRetriesAndTimeout(retry ? 1 : 0, 1500);
    }

    /**
     * Arms the daily reminder when "send_push" is on (restart drops a pending one first) and
     * cancels it when off.
     */
    public static void scheduleNotifications(boolean restart, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, REMINDER_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (restart || !getBooleanPreference(context, "send_push", true)) {
            alarmManager.cancel(pending);
        }
        if (getBooleanPreference(context, "send_push", true)) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pending);
        }
    }
}
