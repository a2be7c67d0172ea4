/*
 * Loads the image into a mutable ARGB copy with a Canvas on it, and the touch listener draws CLEAR
 * strokes onto that copy, mapping each touch into bitmap pixels through the inverse of the
 * ImageView's image matrix. erasedBitmap, eraseCanvas and the last touch point are shared state;
 * touches are declined until the asynchronous load has set the canvas. Apply writes the copy to
 * app-private storage before returning.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the image named by the "image_uri" extra; dragging a finger over it erases to
 * transparent. Apply saves the result as a PNG and returns its path in "erase_path" with the
 * source in "image_path". Cancel or back returns RESULT_CANCELED.
 */
public class EraserActivity extends BaseActivity {

    /** Width of the eraser on screen. */
    private static final float BRUSH_DP = 24f;

    private String tag = "EraserActivity";

    private ImageView eraserView;

    private String imagePath;

    private Bitmap erasedBitmap;

    private Canvas eraseCanvas;

    /**
     * CLEAR mode makes every pixel under a stroke fully transparent instead of painting a colour;
     * it is configured in onCreate.
     */
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Last touch point in bitmap pixels, so each move clears a joined line from the previous point
     * rather than isolated dots.
     */
    private float lastX;

    private float lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        imagePath = getIntent().getStringExtra("image_uri");
        // Without a source path there is nothing to erase, so the screen closes at once and the
        // caller gets the default cancelled result.
        if (imagePath == null || imagePath.length() == 0) {
            finish();
            return;
        }

        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Round caps and joins make successive segments overlap smoothly at their ends, so a fast
        // drag leaves no notches.
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);

        eraserView = (ImageView) findViewById(R.id.img_eraser);
        eraserView.setOnTouchListener(eraseTouchListener);

        ImageView cancelButton = (ImageView) findViewById(R.id.img_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView applyButton = (ImageView) findViewById(R.id.img_applay);
        applyButton.setOnClickListener(applyClickListener);

        loadImage();

        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
        }
    }

    /**
     * Web addresses and loader URIs load as they are, a plain path as a file. The loaded image is
     * copied so that it can be drawn on.
     */
    private void loadImage() {
        String uri = imagePath.contains("://") ? imagePath : "file:///" + imagePath;
        ImageLoader.getInstance().loadImage(uri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The callback can arrive after the screen has closed; using the destroyed view is
                // then skipped.
                if (isDestroyed() || bitmap == null) {
                    return;
                }
                // Canvas needs a mutable bitmap, so erasing works on a copy, which also becomes
                // the view's image so strokes show directly.
                erasedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                eraseCanvas = new Canvas(erasedBitmap);
                eraserView.setImageBitmap(erasedBitmap);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
            }
        });
    }

    /** Clears a stroke from the last touch point to this one, in the bitmap's pixels. */
    private final View.OnTouchListener eraseTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Matrix inverse = new Matrix();
            // Until the image is loaded, or when the image matrix cannot be inverted (for example
            // at zero scale), the touch is declined.
            if (eraseCanvas == null || !eraserView.getImageMatrix().invert(inverse)) {
                return false;
            }
            // Touch coordinates include the view's padding while the image matrix does not, so
            // padding is removed before mapping into bitmap pixels.
            float[] point = {event.getX() - v.getPaddingLeft(), event.getY() - v.getPaddingTop()};
            inverse.mapPoints(point);
            // The width stays fixed on screen: at density 2 the brush is 48 screen pixels, and on
            // an image shown at half size the inverse matrix makes it 96 bitmap pixels.
            erasePaint.setStrokeWidth(inverse.mapRadius(BRUSH_DP * getResources().getDisplayMetrics().density));
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = point[0];
                lastY = point[1];
                eraseCanvas.drawPoint(lastX, lastY, erasePaint);
            }
            // Every event, including UP and CANCEL, extends the stroke from the previous point; on
            // DOWN this line has zero length after the dot.
            eraseCanvas.drawLine(lastX, lastY, point[0], point[1], erasePaint);
            lastX = point[0];
            lastY = point[1];
            eraserView.invalidate();
            return true;
        }
    };

    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (erasedBitmap == null) {
                return;
            }
            try {
                // A timestamped name keeps each apply from overwriting an earlier result in the
                // app's files directory.
                File erasedFile = new File(getFilesDir(), "erased_" + System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(erasedFile);
                erasedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                Logger.debug(tag, "erase_path:" + erasedFile.getAbsolutePath());

                Intent intent = new Intent();
                intent.putExtra("erase_path", erasedFile.getAbsolutePath());
                intent.putExtra("image_path", imagePath);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                Logger.logException(getActivity(), tag, e);
            }
        }
    };

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (eraserView != null) {
            eraserView.setImageBitmap(null);
        }
        erasedBitmap = null;
        eraseCanvas = null;
        super.onDestroy();
    }
}
