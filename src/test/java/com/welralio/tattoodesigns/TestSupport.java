package com.welralio.tattoodesigns;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import imageserver.ImageServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the image server stand-in on the app's port, waiting on async work, the
 * media scanner answering, decoding a saved PNG and an installed app with a launcher entry.
 */
public final class TestSupport {
    public static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");

    /** The media scanner reports each scanned file back with a content Uri at once. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) {
                callback.onScanCompleted(paths[0], SCANNED);
            }
        }
    }

    /** Starts the stand-in server on the port of the app's image_server_url setting. */
    public static ImageServer startServer() throws Exception {
        return startServer(new File("stubs/server/data"));
    }

    /** The same over another data folder. */
    public static ImageServer startServer(File data) throws Exception {
        int port = ImageServer.settingPort(new File("src/main/res/values/strings.xml"));
        for (int attempt = 0; ; attempt++) {
            try {
                ImageServer server = new ImageServer(data, port);
                server.start();
                return server;
            } catch (BindException e) {
                // Another test run on this machine still holds the port.
                if (attempt >= 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Runs the main looper until condition holds (UIL and async-http post back to it). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** Decodes a saved PNG (decodeFile needs file descriptor access that the test JVM keeps closed). */
    public static Bitmap decode(String path) throws Exception {
        byte[] png = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** Installs an app whose launcher entry is main. */
    public static void installLauncherApp(ComponentName main) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
