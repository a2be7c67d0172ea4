/*
 * Tests ShareActivity opened with an image path the way the editor opens it. It covers the
 * preview's fit and its touch zoom and pan, the per-app share buttons, offline alerts, rate and
 * apply, and the missing-file and missing-path cases. The touch helper builds multi-pointer
 * MotionEvents and adds 20 ms to a shared time field for each event, so the gestures within one
 * test have increasing timestamps. Share launches are read back from the shadow activity as
 * chooser intents started for result with the share request code, and the inner send intent is
 * unwrapped from EXTRA_INTENT.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26 share screen and its rate icon (J6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Event time for the built touches; it only grows and starts at 0 for each test instance.
     */
    private long time;

    /** As the editor opens it after saving. */
    private ShareActivity open(String path) {
        // The path goes in image_uri, and from_main marks the editor as the caller.
        Intent intent = new Intent(app, ShareActivity.class).putExtra("image_uri", path).putExtra("from_main", true);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private String savedImage() {
        // Saves a 640x400 bitmap as PNG and returns its path, which is both the preview source and
        // the expected stream extra.
        return AppUtils.saveBitmap(app, Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888), "shared", 100, "png");
    }

    private float[] matrix(ImageView view) {
        // Reads the image matrix into 9 floats, which are indexed below with Matrix.MSCALE_X and
        // MTRANS_X.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    private void touch(ImageView view, int action, float... xy) {
        // xy holds one x,y pair per pointer; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids are the pair indexes, so pointer 0 stays the first finger across events.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Each event comes 20 ms after the previous one, while downTime stays fixed at 0.
        time += 20;
        // The event goes straight to the view's dispatchTouchEvent, with precision 1 and a
        // touchscreen source, and not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void previewFitsThenPinchZoomsAndDragPans() throws Exception {
        ShareActivity activity = open(savedImage());
        ImageView preview = activity.findViewById(R.id.shareImageView);
        // The preview loads asynchronously, so the test polls until a drawable is set.
        assertTrue(TestSupport.waitFor(() -> preview.getDrawable() != null));

        float[] fit = matrix(preview);
        // Displayed width is the intrinsic width times the x scale. It must fit the view and be
        // centred, so the x translation is half the leftover width; for example, with a 1000 px
        // view and 640 px shown it is 180.
        float shown = preview.getDrawable().getIntrinsicWidth() * fit[Matrix.MSCALE_X];
        assertTrue(shown <= preview.getWidth() + 0.5f);
        assertEquals((preview.getWidth() - shown) / 2, fit[Matrix.MTRANS_X], 0.5f);

        float y = preview.getHeight() / 2f;
        touch(preview, MotionEvent.ACTION_DOWN, 60, y);
        // Second finger down: the action carries pointer index 1, shifted by
        // ACTION_POINTER_INDEX_SHIFT.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, y, 260, y);
        // The horizontal span between the two fingers goes from 200 to 240 to 300 px, all along
        // the view's vertical middle.
        touch(preview, MotionEvent.ACTION_MOVE, 40, y, 280, y);
        touch(preview, MotionEvent.ACTION_MOVE, 10, y, 310, y);
        touch(preview, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, y, 310, y);
        touch(preview, MotionEvent.ACTION_UP, 10, y);
        float[] zoomed = matrix(preview);
        assertEquals(fit[Matrix.MSCALE_X] * 1.25f, zoomed[Matrix.MSCALE_X], 0.01f);

        // A one-finger drag from 160 to 200 moves 40 px, and the x translation is expected to grow
        // by the same 40.
        touch(preview, MotionEvent.ACTION_DOWN, 160, y);
        touch(preview, MotionEvent.ACTION_MOVE, 190, y);
        touch(preview, MotionEvent.ACTION_MOVE, 200, y);
        touch(preview, MotionEvent.ACTION_UP, 200, y);
        assertEquals(zoomed[Matrix.MTRANS_X] + 40, matrix(preview)[Matrix.MTRANS_X], 0.5f);
    }

    @Test
    public void sharesToInstalledAppOrChooserElseAsksToInstall() {
        // Registers one package so that its button finds an installed app, while the package for
        // the other specific button stays absent.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        String path = savedImage();
        ShareActivity activity = open(path);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.lay_share_whatup).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(AdConstants.SHARE_REQUEST_CODE, started.requestCode);
        Intent share = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        // The stream extra is the file URI of the saved path.
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.lay_share_facebook).performClick();
        // Nothing is launched when the target package is missing; only the install-first toast
        // appears.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.msg_install_application_first), ShadowToast.getTextOfLatestToast());

        // The generic button sends ACTION_SEND with no package, so it is not bound to one app.
        activity.findViewById(R.id.lay_share_other).performClick();
        share = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNull(share.getPackage());
    }

    @Test
    public void offlineEachButtonShowsConnectionAlert() {
        ShareActivity activity = open(savedImage());
        // Connectivity is cut after setup, so the preview has already loaded while the later
        // clicks see no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Each of the four share buttons must show an alert with the connection message instead of
        // launching.
        for (int id : new int[]{R.id.lay_share_facebook, R.id.lay_share_whatup, R.id.lay_share_instagram, R.id.lay_share_other}) {
            activity.findViewById(id).performClick();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals(app.getString(R.string.connection_not_available), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        }
        // Rate, when offline, shows a toast rather than a dialog, and nothing is started.
        activity.findViewById(R.id.img_rate).performClick();
        assertEquals(app.getString(R.string.connection_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateOpensStoreAndApplyReturnsOk() {
        ShareActivity activity = open(savedImage());
        activity.findViewById(R.id.img_rate).performClick();
        // Rate opens the store details URI for this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // Apply sets RESULT_OK and finishes the screen.
        activity.findViewById(R.id.img_applay).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingFileLeavesPreviewEmptyAndNoPathFinishes() {
        // A path under the save folder where nothing was written.
        ShareActivity activity = open(new File(AppUtils.getSaveFolder(), "gone.png").getPath());
        // A load would have shown the progress at once.
        assertNull(ShadowDialog.getLatestDialog());
        // No progress dialog and no drawable appear, yet the screen stays open.
        assertNull(((ImageView) activity.findViewById(R.id.shareImageView)).getDrawable());
        assertFalse(activity.isFinishing());

        // With no image_uri extra, onCreate finishes right away.
        ShareActivity bare = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)).create().get();
        assertTrue(bare.isFinishing());
    }
}
