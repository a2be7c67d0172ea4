/*
 * Works with three matrices: baseMatrix fits the drawable inside the padded view, zoomMatrix holds
 * the user's pinch and drag, and drawMatrix is their product given to the view. Touches go to a
 * scale detector and a scroll detector, which change zoomMatrix and call applyMatrix. That method
 * pulls the result back on screen and stores the correction in zoomMatrix so it lasts. A change in
 * the view's size refits through update().
 */
package com.welralio.tattoodesigns.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Pinch zoom and pan for an ImageView. The view draws through its image matrix: the fit of the
 * drawable for the chosen scale type (CENTER_INSIDE, or else centred to fit as FIT_CENTER),
 * followed by the user's zoom and pan. Call update() after the drawable changes, resetZoom() to
 * drop the user's zoom.
 */
public class ImageViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MAX_ZOOM = 4f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector dragDetector;
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public ImageViewAttacher(ImageView view) {
        imageView = view;
        // MATRIX is needed so the view draws through setImageMatrix, which is why setScaleType
        // never stores MATRIX in this class's own field.
        imageView.setScaleType(ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays between the fit and MAX_ZOOM times it.
                float zoom = getZoom();
                // Clamping the factor between 1/zoom and MAX_ZOOM/zoom keeps zoom times factor
                // between 1 and 4: at zoom 3, a factor of 2 is cut to 4/3.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        dragDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning pauses during a pinch. The scroll distance is the previous position
                // minus the current one, hence the negation.
                if (!scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
        // Before layout the view size is 0, so this only leaves baseMatrix as identity;
        // onLayoutChange refits once the size is known.
        update();
    }

    public void setScaleType(ScaleType type) {
        if (type != null && type != ScaleType.MATRIX && type != scaleType) {
            scaleType = type;
            update();
        }
    }

    /** Back to the plain fit of the scale type. */
    public void resetZoom() {
        zoomMatrix.reset();
        applyMatrix();
    }

    /** Fits the current drawable to the view again; the user's zoom stays. */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            applyMatrix();
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // A 400×200 drawable in a 200×200 view gets scale 0.5 and is moved down 50 to centre the
        // 200×100 result; under CENTER_INSIDE a 100×50 drawable keeps scale 1 and is moved by 50
        // and 75.
        float scale = Math.min(viewWidth / width, viewHeight / height);
        if (scaleType == ScaleType.CENTER_INSIDE) {
            // CENTER_INSIDE never enlarges the image.
            scale = Math.min(1f, scale);
        }
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
        applyMatrix();
    }

    private float getZoom() {
        zoomMatrix.getValues(values);
        // zoomMatrix only ever gets uniform scales and translations, so its x scale is the whole
        // zoom.
        return values[Matrix.MSCALE_X];
    }

    /** Keeps the image on screen: centred where smaller than the view, edge to edge where larger. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = shift(rect.left, rect.right, imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight());
            float dy = shift(rect.top, rect.bottom, imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom());
            // The same shift goes into zoomMatrix, so the next gesture starts from the clamped
            // position.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(drawMatrix);
    }

    private static float shift(float start, float end, float size) {
        // On a 100 px axis, an image 60 px wide at 10..70 moves by (100 - 60) / 2 - 10 = 10 to sit
        // at 20..80. A 200 px image at 20..220 moves by -20 to meet the left edge, and one at
        // -50..150 covers the view and stays put.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the touch is not consumed, and the view's own touch handling gets it;
        // otherwise every event is consumed here.
        if (imageView.getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        dragDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in width or height refits; a plain move keeps the fit.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
