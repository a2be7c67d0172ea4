/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, that open CropActivity on a
 * generated two-colour PNG, choose the 16:9 frame and apply it. The written crop is then decoded
 * to check its size and where the colour boundary falls. open() passes the path as image_uri and
 * waits for the crop view's drawable before any button is touched. A second test applies without
 * storage permissions and expects only a permission request.
 */
package com.welralio.tattoodesigns;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.isseiaoki.simplecropview.CropImageView;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: a crop shape frames that region of the image; apply writes it as a PNG; the permission gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    /** A 320x320 PNG in the app's files, red above the middle and blue below. */
    private static String writePhoto() throws Exception {
        // The half-red, half-blue split makes the crop's vertical position measurable: the crop
        // row where red turns blue gives the frame's top offset.
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // Clipping to the top 160 rows limits drawColor to the upper half, so rows 160 to 319 stay
        // blue.
        canvas.clipRect(0, 0, 320, 160);
        canvas.drawColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    private static CropActivity open(String path) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CropActivity activity = Robolectric.buildActivity(CropActivity.class,
                new Intent(app, CropActivity.class).putExtra("image_uri", path)).setup().get();
        CropImageView cropView = activity.findViewById(R.id.cropImageView);
        // Cropping needs the image loaded into the view, so callers only click once this wait has
        // reported success.
        assertTrue(TestSupport.waitFor(() -> cropView.getDrawable() != null));
        return activity;
    }

    @Test
    public void sixteenByNineWritesThatRegionAsPng() throws Exception {
        // Both permissions are granted here; the second test leaves this out to reach the
        // permission gate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String photo = writePhoto();
        CropActivity activity = open(photo);

        activity.findViewById(R.id.img_crp_169).performClick();
        activity.findViewById(R.id.img_applay).performClick();

        assertTrue(TestSupport.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(photo, result.getStringExtra("image_path"));
        String cropPath = result.getStringExtra("crop_path");
        assertTrue(cropPath.endsWith(".png"));
        Bitmap crop = TestSupport.decode(cropPath);
        // A 16:9 frame across a 320-wide image is 320 by 320 * 9 / 16 = 180 pixels, written at
        // full resolution.
        assertEquals(320, crop.getWidth());
        assertEquals(180, crop.getHeight());
        // The frame is centred: rows 70 to 249 of the photo.
        assertEquals(Color.RED, crop.getPixel(160, 89));
        assertEquals(Color.BLUE, crop.getPixel(160, 90));
    }

    @Test
    public void applyWithoutPermissionOnlyAsksForIt() throws Exception {
        CropActivity activity = open(writePhoto());

        activity.findViewById(R.id.img_applay).performClick();

        // Without permission, apply neither writes a file nor finishes; it only requests
        // permission with the shared request code.
        assertFalse(activity.isFinishing());
        assertEquals(AdConstants.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
