/*
 * Checks the image details screen, reached from the dashboard grid and fed by the local
 * ImageServer. Before each test the server starts, the grid loads its first 6 ideas, and a click
 * on position 4 opens the fragment tagged ImageDetailsFragmant. assertShows identifies the shown
 * image by its colour at pixel (5, 5). The tests walk next and previous across a page boundary,
 * serve a folder holding only the first six images, stop the server mid-walk, clear the cache
 * during a download, and gate download, share and set-as on the billing flag, which stop resets
 * after each test.
 */
package com.welralio.tattoodesigns.imagedetails;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.android.standin.BillingClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.DashboardActivity;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.TestSupport;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.urls.ImageUrlFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import imageserver.ImageServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 next/previous over pages, status 0 and failures; J5 download, share and set as. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.ScannerShadow.class)
public class ImageDetailsFragmentTest {
    /** Colours of idea_01..idea_12 in stubs/server/data/images. */
    private static final int[] COLOURS = {0x212121, 0x424242, 0x616161, 0x757575, 0x9e9e9e, 0xbdbdbd,
            0x5d4037, 0x6d4c41, 0x795548, 0x8d6e63, 0xa1887f, 0x4e342e};

    /**
     * Holds the reduced data folder used by the status-zero test; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Reassigned whenever a test restarts the server, so stop shuts down whichever server is
     * current.
     */
    private ImageServer server;
    private DashboardActivity activity;
    private View root;

    @Before
    public void openDetails() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_ideas);
        // The grid fills from the server in the background. A count of 6 is the first page, and 12
        // is seen once both pages are loaded.
        assertTrue(TestSupport.waitFor(() -> grid.getAdapter().getCount() == 6));
        // Position 4 is the fifth idea, which assertShows(4) matches against COLOURS[4].
        grid.performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        // The tag is looked up with the spelling the fragment is added under.
        root = activity.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant").getView();
        assertShows(4);
    }

    @After
    public void stop() {
        server.stop();
        BillingClient.setPurchasedForTest(false);
    }

    private void assertShows(int index) throws Exception {
        ImageView photo = root.findViewById(R.id.imgFullPhoto);
        // Waits until the photo is a BitmapDrawable whose bitmap is non-null and whose pixel at
        // (5, 5), with alpha masked off by 0xffffff, equals COLOURS[index]. The failure message
        // counts images from 1.
        assertTrue("image " + (index + 1), TestSupport.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null && (((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5) & 0xffffff) == COLOURS[index]));
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nextAndPreviousCrossPagesOntoLastImage() throws Exception {
        // Index 5 is the last image on the first page, so the second next has to load page two to
        // reach index 6.
        click(R.id.frm_next);
        assertShows(5);
        click(R.id.frm_next);
        assertShows(6);
        click(R.id.frm_previous);
        assertShows(5);
        for (int i = 6; i <= 11; i++) {
            click(R.id.frm_next);
            assertShows(i);
        }
        // Index 11 is the last of the 12 images, so next leaves the view on 11.
        click(R.id.frm_next);
        assertShows(11);

        // Back returns to the grid, which now holds both pages, 12 items, because the details
        // screen loaded page two.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(12, ((GridView) activity.findViewById(R.id.grid_ideas)).getAdapter().getCount());
    }

    @Test
    public void statusZeroShowsNoticeAndUndoesTheMove() throws Exception {
        // Only idea_01..idea_06 are copied into a fresh data folder, and the server is restarted
        // over it. Moving past index 5 then finds no next page and shows the imgNoMedia notice.
        File images = new File(temp.getRoot(), "images");
        assertTrue(images.mkdirs());
        for (int i = 1; i <= 6; i++) {
            String name = String.format("idea_%02d.png", i);
            Files.copy(new File("stubs/server/data/images", name).toPath(), new File(images, name).toPath());
        }
        server.stop();
        server = TestSupport.startServer(temp.getRoot());
        click(R.id.frm_next);
        assertShows(5);
        click(R.id.frm_next);
        TextView notice = root.findViewById(R.id.imgNoMedia);
        assertTrue(TestSupport.waitFor(() -> notice.getVisibility() == View.VISIBLE));

        // Stopping the server makes the next request fail, which checks a network failure as well
        // as an empty page.
        server.stop();
        click(R.id.frm_next);
        // The refused request fails at once (its retry pause runs on the paused clock).
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();

        // Back on the full data, next lands on index 6. The two failed attempts left the position
        // at 5, and the notice is hidden again.
        server = TestSupport.startServer();
        click(R.id.frm_next);
        assertShows(6);
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void cancelledDownloadClosesItsProgressDialog() throws Exception {
        // Downloads are premium-only, so the flag is set first. The URL is the one the image
        // loader caches for image 4, which the polling loop below looks up.
        BillingClient.setPurchasedForTest(true);
        String url = ImageUrlFactory.getImageUrl(activity, ((MyApplication) activity.getApplication()).getImages().get(4));
        root.findViewById(R.id.frmDownload).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The main looper is held, so the downloaded image waits there when the cache is cleared.
        for (int i = 0; i < 400 && DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) == null; i++) {
            Thread.sleep(25);
        }
        // The download result is still queued on the held looper when the cache is cleared. Once
        // waitFor runs the looper, the progress dialog must be closed.
        activity.clearCache();
        assertTrue(TestSupport.waitFor(() -> !dialog.isShowing()));
    }

    @Test
    public void actionsNeedThePremiumVersion() throws Exception {
        ImageData image = ((MyApplication) activity.getApplication()).getImages().get(4);
        // saved is where a download of image 4 is written; it must not exist before a premium
        // download.
        File saved = new File(AppUtils.getLocalPath(activity, image));
        TextView label = root.findViewById(R.id.imgDownload);
        // Without premium, none of the three buttons opens a progress dialog, writes the file or
        // starts an activity.
        for (int id : new int[]{R.id.frmDownload, R.id.frmShare, R.id.frmSetAsWallpaper}) {
            click(id);
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(saved.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        BillingClient.setPurchasedForTest(true);
        click(R.id.frmDownload);
        // A premium download writes the file and relabels the button Delete without starting any
        // activity.
        assertTrue(TestSupport.waitFor(() -> saved.isFile() && label.getText().toString().equals("Delete")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.frmSetAsWallpaper);
        // Set as wraps an ATTACH_DATA intent in a chooser. Its data is the SCANNED Uri that
        // ScannerShadow reports for the saved file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(TestSupport.SCANNED, setAs.getData());

        // Pressing download on a saved image deletes the file and restores the Download label.
        click(R.id.frmDownload);
        assertFalse(saved.exists());
        assertEquals("Download", label.getText().toString());

        click(R.id.frmShare);
        assertTrue(TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("file://" + saved.getAbsolutePath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
