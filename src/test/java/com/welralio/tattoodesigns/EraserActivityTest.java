/*
 * Robolectric test, with native graphics, that opens EraserActivity on a plain green 200 by 200
 * PNG, taps the image centre and applies. It then decodes the returned erase_path to check that
 * the tapped pixel became transparent while a corner stays green. The touch point is mapped from
 * bitmap to view coordinates through the image view's matrix, so it lands on image pixel (100,
 * 100) whatever scaling the layout applied.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pixel.car.photo.editor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: a touch erases to transparent; apply returns the erased PNG and the source path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserActivityTest {

    @Test
    public void touchErasesAndApplyReturnsErasedPng() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EraserActivity.class)
                        .putExtra("image_uri", file.getAbsolutePath())).setup().get();
        ImageView view = activity.findViewById(R.id.img_eraser);
        // Touches only hit the right pixel once the bitmap is shown and its matrix is set, so the
        // drawable is awaited first.
        assertTrue(TestSupport.waitFor(() -> view.getDrawable() != null));

        float[] centre = {100, 100};
        // mapPoints converts in place, so centre now holds the view position of bitmap pixel (100,
        // 100).
        view.getImageMatrix().mapPoints(centre);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, with no move between them, form a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, centre[0], centre[1], 0));
        activity.findViewById(R.id.img_applay).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // image_path returns the unchanged source path alongside the new erase file.
        assertEquals(file.getAbsolutePath(), result.getStringExtra("image_path"));
        Bitmap erased = TestSupport.decode(result.getStringExtra("erase_path"));
        assertEquals(0, Color.alpha(erased.getPixel(100, 100)));
        // Pixel (5, 5) lies far from the tap, so it checks that erasing stayed local and the rest
        // kept fully opaque green.
        assertEquals(Color.GREEN, erased.getPixel(5, 5));
    }
}
