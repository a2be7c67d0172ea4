/*
 * Drives the album screen under Robolectric with native graphics. Each test first writes real PNG
 * files through AppUtils.saveBitmap and then builds MyAlbumActivity, so the list is read from
 * storage at setup. The helpers share the activity field: open sets it after optionally granting
 * storage permissions, and list, click and chosen all read it, so open must run before any of
 * them. click advances the main looper after each tap because the screen's reactions are posted,
 * and chosen pulls the next started-for-result intent and unwraps the chooser's inner intent.
 * Connectivity and file deletion are changed mid-test to reach the offline and missing-file
 * branches.
 */
package com.welralio.tattoodesigns;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 my album and its rate icon (J6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAlbumActivityTest {
    /**
     * Robolectric's application for the test; it holds the granted permissions and the shadow
     * package and connectivity managers that the tests adjust.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and null until then, so every helper that reads it depends on open having run
     * first.
     */
    private MyAlbumActivity activity;

    /**
     * Writes a 40x30 ARGB bitmap as PNG at quality 100 under the given name and returns the path
     * that saveBitmap reports, which tests later compare with intent extras or delete.
     */
    private String save(String name) {
        return AppUtils.saveBitmap(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), name, 100, "png");
    }

    /**
     * Permissions must be granted before the activity is built, because with granted false the
     * list is expected to stay empty; idle then lets the posted loading finish before any
     * assertion.
     */
    private void open(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // Advances the paused main looper by 100 ms of virtual time so that posted and
        // short-delayed runnables run; anything scheduled later stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list_my_album);
    }

    private void click(int row, int id) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // must be on screen after setup; idling afterwards puts any dialog, toast or started
        // intent in place.
        list().findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
        idle();
    }

    private Intent chosen() {
        // Consumes the next started-for-result intent, so consecutive calls see successive
        // launches, and checks that it used the share request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AdConstants.SHARE_REQUEST_CODE, started.requestCode);
        // The started intent is a chooser that carries the real send intent in EXTRA_INTENT; this
        // returns that inner intent.
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listsSavedImagesAndRowOpensShareScreen() {
        String first = save("first");
        String second = save("second");
        open(true);

        // Two saved files give two rows, and the empty placeholder is hidden.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.imgNoMedia).getVisibility());
        // Tapping row 0's main area starts ShareActivity for result with request code 216; row
        // order is not asserted, so the image_uri only has to be one of the two saved paths.
        click(0, R.id.lay_my_ideas);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(216, started.requestCode);
        assertEquals(ShareActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(Arrays.asList(first, second).contains(started.intent.getStringExtra("image_uri")));
    }

    @Test
    public void withoutStoragePermissionShowsEmptyView() {
        save("first");
        // The file exists on disk, yet without the permission the list shows zero rows and the
        // placeholder is visible.
        open(false);

        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgNoMedia).getVisibility());
    }

    @Test
    public void rowSharesThroughChooserOrInstalledApp() {
        // Registers one package with the shadow package manager so that the matching share button
        // finds its app installed; the package for the other app button is left absent.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);
        String path = save("first");
        open(true);

        click(0, R.id.img_share);
        Intent share = chosen();
        assertNull(share.getPackage());
        assertEquals(Uri.parse("file://" + path), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(0, R.id.img_share_instagram);
        assertEquals("com.instagram.android", chosen().getPackage());
        // With its package missing, this button starts nothing and only shows the install-first
        // toast.
        click(0, R.id.img_share_whatup);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.msg_install_application_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineOrMissingFileStopsTheActions() {
        String path = save("first");
        open(true);
        // Connectivity is cut after open, so the list is already loaded while the later clicks see
        // no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Set-as while offline shows an alert dialog instead of launching anything.
        click(0, R.id.img_setimageas);
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The rate icon, when offline, only toasts the connection message.
        activity.findViewById(R.id.img_rate).performClick();
        assertEquals(app.getString(R.string.connection_not_available), ShadowToast.getTextOfLatestToast());

        // Deleting the file after loading leaves its row in the list; sharing it then toasts the
        // missing-file message, even though the network is still off.
        assertTrue(new File(path).delete());
        click(0, R.id.img_share);
        assertEquals(app.getString(R.string.msg_picture_not_exist_in_memory_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesFileAndReloads() {
        String path = save("first");
        open(true);

        // Delete sits on the img_download button; it first shows a confirmation dialog and leaves
        // the file untouched until the positive button is pressed.
        click(0, R.id.img_download);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(new File(path).exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the reload after the delete run before the row count and the placeholder are
        // checked.
        idle();
        assertFalse(new File(path).exists());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgNoMedia).getVisibility());
    }

    /**
     * Runs with TestSupport.ScannerShadow installed, and the set-as intent's data is expected to
     * equal TestSupport.SCANNED, so the URI comes from that shadow rather than from the file path.
     */
    @Test
    @Config(shadows = TestSupport.ScannerShadow.class)
    public void setAsOpensAttachDataChooser() {
        save("first");
        open(true);

        click(0, R.id.img_setimageas);
        Intent setAs = chosen();
        // Online, set-as opens a chooser around an ACTION_ATTACH_DATA intent.
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(TestSupport.SCANNED, setAs.getData());
    }
}
