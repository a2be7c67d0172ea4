/*
 * Keeps the bitmap's position, size and angle in one Matrix that drawing, hit tests and gestures
 * all share. The first draw or touch after setBitmap centres the bitmap through place(), since the
 * view size is known only after layout. A touch that starts on a handle either calls the listener
 * at once or starts resize mode, and one that starts on the bitmap starts drag mode. Later move
 * events change the matrix by the distance from the previous event, kept in lastX and lastY.
 * Colour and alpha live in the paint, which updateLayer sets.
 */
package com.welralio.tattoodesigns.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pixel.car.photo.editor.app.R;

/**
 * One layer of the editor: a bitmap that a finger moves, drawn with the layer's colour (red,
 * green and blue added to every pixel) and alpha. In edit it shows a frame with four handles:
 * delete (top left), edit (top right), bring to front (bottom left) and resize/rotate (bottom
 * right). A touch that misses the bitmap and the handles is left to the views below.
 */
public class StickerView extends View {

    /**
     * Calls from the touch handling: onDelete carries no view and the other three pass this one;
     * onBringToFront comes after this view has already moved itself to the front of its parent.
     */
    public interface StickerOperationListener {
        void onDelete();

        void onSelect(StickerView stickerView);

        void onBringToFront(StickerView stickerView);

        void onEditLayer(StickerView stickerView);
    }

    /**
     * What the current gesture moves: nothing, the whole bitmap, or its scale and angle about the
     * centre.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_RESIZE = 2;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap deleteIcon;
    private Bitmap editIcon;
    private Bitmap frontIcon;
    private Bitmap resizeIcon;
    private StickerOperationListener operationListener;
    private boolean inEdit;
    /**
     * False until place() has centred the current bitmap; setBitmap clears it and updateLayer
     * leaves it.
     */
    private boolean placed;
    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;

    private int layerRed = 0;
    private int layerGreen = 0;
    private int layerBlue = 0;
    private int layerAlpha = 255;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_delete);
        editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_edit);
        frontIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_front);
        resizeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_resize);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The new bitmap is centred and sized from scratch on the next draw or touch.
        placed = false;
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setOperationListener(StickerOperationListener listener) {
        operationListener = listener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public int getLayerRed() {
        return layerRed;
    }

    public int getLayerGreen() {
        return layerGreen;
    }

    public int getLayerBlue() {
        return layerBlue;
    }

    public int getLayerAlpha() {
        return layerAlpha;
    }

    /** Takes the layer dialog's result; the bitmap keeps its place, size and angle. */
    public void updateLayer(Bitmap bitmap, int red, int green, int blue, int alpha) {
        // A null bitmap keeps the current one, so a colour-only change needs no bitmap.
        if (bitmap != null) {
            this.bitmap = bitmap;
        }
        layerRed = red;
        layerGreen = green;
        layerBlue = blue;
        layerAlpha = alpha;
        // Multiplying by 0xFFFFFF keeps each pixel and the rgb value is added: red 30 lifts every
        // red channel by 30, capped at 255.
        paint.setColorFilter(new LightingColorFilter(0xFFFFFF, Color.rgb(red, green, blue)));
        paint.setAlpha(alpha);
        invalidate();
    }

    /** Centres a new bitmap, shrunk to three quarters of the view when it is larger. */
    private void place() {
        // Waits for a bitmap and a laid-out size; once placed, later draws keep the user's moves.
        if (placed || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // An 800×400 bitmap in a 400×400 view gives 0.75 × 0.5 = 0.375, so it becomes 300×150 at
        // (50, 125); for a 100×100 bitmap the value would be 3, capped to 1, so it stays unscaled
        // at (150, 150).
        float scale = Math.min(1f, 0.75f * Math.min((float) getWidth() / bitmap.getWidth(),
                (float) getHeight() / bitmap.getHeight()));
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
                (getHeight() - bitmap.getHeight() * scale) / 2);
        placed = true;
    }

    /** The bitmap's corners on the view: top left, top right, bottom left, bottom right. */
    private float[] corners() {
        // Four x, y pairs mapped through the matrix, so the frame and handles follow any rotation.
        float[] points = {0, 0, bitmap.getWidth(), 0, 0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        place();
        canvas.drawBitmap(bitmap, matrix, paint);
        if (inEdit) {
            float[] c = corners();
            // Lines go top left, top right, bottom right, bottom left and back, so the frame is
            // the turned outline, not a bounding box.
            canvas.drawLine(c[0], c[1], c[2], c[3], framePaint);
            canvas.drawLine(c[2], c[3], c[6], c[7], framePaint);
            canvas.drawLine(c[6], c[7], c[4], c[5], framePaint);
            canvas.drawLine(c[4], c[5], c[0], c[1], framePaint);
            drawHandle(canvas, deleteIcon, c[0], c[1]);
            drawHandle(canvas, editIcon, c[2], c[3]);
            drawHandle(canvas, frontIcon, c[4], c[5]);
            drawHandle(canvas, resizeIcon, c[6], c[7]);
        }
    }

    private void drawHandle(Canvas canvas, Bitmap icon, float x, float y) {
        canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
    }

    private boolean onHandle(Bitmap icon, float hx, float hy, float x, float y) {
        // The hit circle's radius is the icon's full width, so it reaches past the icon drawn
        // centred on the corner.
        return Math.hypot(x - hx, y - hy) <= icon.getWidth();
    }

    private boolean onBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        // The touch is mapped back into bitmap pixels, so the test follows rotation and scale.
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        place();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_NONE;
                if (inEdit) {
                    float[] c = corners();
                    // Handles are tried in this order, so where corners overlap, delete wins over
                    // edit, edit over front, and front over resize.
                    if (onHandle(deleteIcon, c[0], c[1], x, y)) {
                        if (operationListener != null) {
                            operationListener.onDelete();
                        }
                        // These three finish on the down event; mode stays NONE, so later moves in
                        // the same gesture change nothing.
                        return true;
                    } else if (onHandle(editIcon, c[2], c[3], x, y)) {
                        if (operationListener != null) {
                            operationListener.onEditLayer(this);
                        }
                        return true;
                    } else if (onHandle(frontIcon, c[4], c[5], x, y)) {
                        // View.bringToFront moves this view to the top of its parent before the
                        // listener hears of it.
                        bringToFront();
                        if (operationListener != null) {
                            operationListener.onBringToFront(this);
                        }
                        return true;
                    } else if (onHandle(resizeIcon, c[6], c[7], x, y)) {
                        mode = MODE_RESIZE;
                    }
                }
                if (mode == MODE_NONE) {
                    if (!onBitmap(x, y)) {
                        // Returning false on the down event leaves this gesture to the views
                        // below.
                        return false;
                    }
                    mode = MODE_DRAG;
                    // onSelect fires only for a sticker not yet in edit; one already in edit just
                    // starts dragging.
                    if (!inEdit && operationListener != null) {
                        operationListener.onSelect(this);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    // Moves by the distance since the last event, because lastX and lastY are
                    // updated after every handled event.
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == MODE_RESIZE) {
                    // Scaled and turned about the bitmap's centre, following the handle.
                    float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
                    matrix.mapPoints(centre);
                    double before = Math.hypot(lastX - centre[0], lastY - centre[1]);
                    double after = Math.hypot(x - centre[0], y - centre[1]);
                    // A zero distance would divide by zero or give no angle, so that step is
                    // skipped.
                    if (before > 0 && after > 0) {
                        // Ratio of the distances from the centre: with the centre at (100, 100),
                        // moving from (150, 100) to (100, 200) doubles the size and turns the
                        // bitmap 90 degrees.
                        float scale = (float) (after / before);
                        matrix.postScale(scale, scale, centre[0], centre[1]);
                        float angle = (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0])
                                - Math.atan2(lastY - centre[1], lastX - centre[0]));
                        matrix.postRotate(angle, centre[0], centre[1]);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                break;
            default:
                break;
        }
        // Stored for every event that reaches here, including the down that starts a drag or
        // resize, so the first move measures from the touch point.
        lastX = x;
        lastY = y;
        return true;
    }
}
