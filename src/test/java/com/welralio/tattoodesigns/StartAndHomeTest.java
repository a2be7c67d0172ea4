/*
 * Follows the launch flow from StartActivity to SplashActivity, the home screen, and checks the
 * home buttons and the more-apps list. StartActivity is expected to finish and start
 * SplashActivity only after the main looper idles for a second. Home then fetches meta data from
 * the local ImageServer in the background, so the first test polls before asserting, and then
 * draws the decor view into a bitmap written to target/home.png. The other tests seed meta_data or
 * grant permissions directly and read the started intents from the shadow activity.
 */
package com.welralio.tattoodesigns;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import imageserver.ImageServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start and J2 home; the first test is the README's run: it saves target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndHomeTest {

    @Test
    public void startReachesHomeWithServerMetaData() throws Exception {
        ImageServer server = TestSupport.startServer();
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            // Right after setup the start screen is still open, because its hand-off waits on the
            // looper.
            assertFalse(start.isFinishing());
            // Advancing the looper by 1000 ms runs the delayed hand-off.
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            assertTrue(start.isFinishing());
            Intent next = shadowOf(start).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

            // The intent that StartActivity sent is reused to build the home screen.
            SplashActivity home = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
            RecyclerView moreApps = home.findViewById(R.id.list_more_apps);
            // The more-apps list fills once the server's meta data arrives; the server's data is
            // expected to list exactly one app.
            assertTrue(TestSupport.waitFor(() -> moreApps.getAdapter().getItemCount() == 1));
            // The stored meta_data now includes the tattoos key from the server's response.
            assertTrue(AppUtils.getPreference(home, "meta_data", "").contains("\"tattoos\""));

            View root = home.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // FileOutputStream throws if the target directory is missing, and it replaces the file
            // on each run.
            FileOutputStream out = new FileOutputStream(new File("target", "home.png"));
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } finally {
            server.stop();
        }
    }

    @Test
    public void buttonsOpenEditorAlbumAndIdeas() {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.btn_editor).performClick();
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        // The editor starts with an empty crop_path extra rather than a missing one.
        assertEquals("", editor.getStringExtra("crop_path"));
        // My Album asks for storage first, then opens and lists the saved images.
        AppUtils.saveBitmap(home, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "first", 100, "png");
        AppUtils.saveBitmap(home, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "second", 100, "png");
        home.findViewById(R.id.btn_my_album).performClick();
        // Without storage permission, My Album first requests it, and Robolectric records the
        // request as a started ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result callback is called by hand with null arrays, so it must decide from the now
        // granted permissions and not from the arrays.
        home.onRequestPermissionsResult(AdConstants.PERMISSION_REQUEST_CODE, null, null);
        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(MyAlbumActivity.class.getName(), album.getComponent().getClassName());
        MyAlbumActivity albumActivity = Robolectric.buildActivity(MyAlbumActivity.class, album).setup().get();
        // Idling lets the album finish loading before the two saved images are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((RecyclerView) albumActivity.findViewById(R.id.list_my_album)).getAdapter().getItemCount());
        home.findViewById(R.id.btn_tattoo_ideas).performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppOpensInstalledAppElseItsListing() {
        // Two more-apps entries with empty icon URLs: A gets a launchable activity and B does not.
        AppUtils.putPreference(RuntimeEnvironment.getApplication(), "meta_data",
                "{\"more_apps\":[{\"app_name\":\"A\",\"app_package\":\"com.example.a\",\"app_icon_url\":\"\"},"
                        + "{\"app_name\":\"B\",\"app_package\":\"com.example.b\",\"app_icon_url\":\"\"}]}");
        ComponentName main = new ComponentName("com.example.a", "com.example.a.Main");
        TestSupport.installLauncherApp(main);

        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        RecyclerView moreApps = home.findViewById(R.id.list_more_apps);
        // Measuring and laying out in a 1000x200 box creates the child rows, so getChildAt can
        // reach them.
        moreApps.measure(0, 0);
        moreApps.layout(0, 0, 1000, 200);
        moreApps.getChildAt(0).findViewById(R.id.lay_more_apps).performClick();
        // The installed package's launcher activity is started directly.
        assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());
        moreApps.getChildAt(1).findViewById(R.id.lay_more_apps).performClick();
        assertEquals("market://details?id=com.example.b", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
