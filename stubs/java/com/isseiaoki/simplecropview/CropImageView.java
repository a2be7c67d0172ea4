/*
 * Stand-in for SimpleCropView's CropImageView (com.isseiaoki:simplecropview, not served here): an
 * ImageView that shows the image fitted, with a crop frame of the chosen shape over it. Dragging
 * inside the frame moves it, dragging a corner resizes it (keeping the shape's ratio), and
 * getCroppedBitmap returns the framed region of the image. loadImage decodes a Uri off the main
 * thread.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.welralio.tattoodesigns.cropcallback.CropLoadListener;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {

    /**
     * This stub's enum stops at CUSTOM, unlike SimpleCropView, whose CropMode also offers CIRCLE
     * and CIRCLE_SQUARE.
     */
    public enum CropMode {FIT_IMAGE, RATIO_4_3, RATIO_3_4, SQUARE, RATIO_16_9, RATIO_9_16, FREE, CUSTOM}

    public enum ShowMode {SHOW_ALWAYS, SHOW_ON_TOUCH}

    private static final String TAG = "CropImageView";
    private static final int NONE = -1;
    private static final int MOVE = 4;
    private static final float HANDLE_DP = 16f;
    private static final float MIN_FRAME_DP = 32f;

    /**
     * This stub starts in FREE mode, unlike SimpleCropView, whose default crop mode is SQUARE.
     */
    private CropMode cropMode = CropMode.FREE;
    private float customRatioX = 1f;
    private float customRatioY = 1f;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS;
    private ShowMode guideShowMode = ShowMode.SHOW_ON_TOUCH;
    private Bitmap bitmap;
    /** The frame in the bitmap's pixels. */
    private final RectF frame = new RectF();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint overlayPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The corner being dragged (0 top-left, clockwise to 3 bottom-left), MOVE or NONE. */
    private int dragging = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
        overlayPaint.setColor(0xAA000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(1.5f));
        handlePaint.setColor(Color.WHITE);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    /** A frame of ratioX wide to ratioY high. */
    public void setCustomRatio(int ratioX, int ratioY) {
        customRatioX = ratioX;
        customRatioY = ratioY;
        setCropMode(CropMode.CUSTOM);
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        resetFrame();
    }

    /** The framed region of the image, or null when no image is shown. */
    public Bitmap getCroppedBitmap() {
        Bitmap source = bitmap;
        if (source == null || frame.isEmpty()) {
            return null;
        }
        // Sized from the frame's size, so that moving the frame never changes its shape.
        int width = Math.max(1, Math.min(source.getWidth(), Math.round(frame.width())));
        int height = Math.max(1, Math.min(source.getHeight(), Math.round(frame.height())));
        int left = Math.max(0, Math.min(source.getWidth() - width, Math.round(frame.left)));
        int top = Math.max(0, Math.min(source.getHeight() - height, Math.round(frame.top)));
        return Bitmap.createBitmap(source, left, top, width, height);
    }

    /** Decodes uri off the main thread, then shows it and tells listener on the main thread. */
    public void loadImage(final Uri uri, final CropLoadListener listener) {
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                try {
                    decoded = decode(context, uri);
                } catch (Exception e) {
                    Log.e(TAG, "cannot load " + uri, e);
                }
                final Bitmap result = decoded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            setImageBitmap(result);
                        }
                        if (listener != null && result != null) {
                            listener.onLoadSuccess();
                        } else if (listener != null) {
                            listener.onLoadFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        Bitmap bm = BitmapFactory.decodeStream(in);
        in.close();
        return bm;
    }

    /** The largest frame of the mode's ratio, centred on the image. */
    private void resetFrame() {
        if (bitmap == null) {
            frame.setEmpty();
        } else {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            float ratio = ratio();
            float fw = w;
            float fh = h;
            if (ratio > 0 && w / h > ratio) {
                fw = h * ratio;
            } else if (ratio > 0) {
                fh = w / ratio;
            }
            frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        }
        invalidate();
    }

    /** The frame's width over height, or 0 when free. */
    private float ratio() {
        switch (cropMode) {
            case FIT_IMAGE:
                return bitmap.getWidth() / (float) bitmap.getHeight();
            case SQUARE:
                return 1f;
            case RATIO_4_3:
                return 4f / 3f;
            case RATIO_3_4:
                return 3f / 4f;
            case RATIO_16_9:
                return 16f / 9f;
            case RATIO_9_16:
                return 9f / 16f;
            case CUSTOM:
                return customRatioX / customRatioY;
            default:
                return 0f;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix inverse = new Matrix();
        if (bitmap == null || frame.isEmpty() || !getImageMatrix().invert(inverse)) {
            return false;
        }
        float[] p = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        inverse.mapPoints(p);
        // Bitmap pixels per view pixel.
        float scale = inverse.mapRadius(1f);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = cornerAt(p[0], p[1], dp(HANDLE_DP) * scale);
                if (dragging == NONE && frame.contains(p[0], p[1])) {
                    dragging = MOVE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) {
                    frame.offset(clamp(p[0] - lastX, -frame.left, bitmap.getWidth() - frame.right),
                            clamp(p[1] - lastY, -frame.top, bitmap.getHeight() - frame.bottom));
                } else if (dragging != NONE) {
                    resize(dragging, p[0], p[1], dp(MIN_FRAME_DP) * scale);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                break;
            default:
                break;
        }
        lastX = p[0];
        lastY = p[1];
        invalidate();
        return dragging != NONE || event.getActionMasked() != MotionEvent.ACTION_DOWN;
    }

    private int cornerAt(float x, float y, float radius) {
        for (int corner = 0; corner < 4; corner++) {
            if (Math.hypot(x - cornerX(corner), y - cornerY(corner)) <= radius) {
                return corner;
            }
        }
        return NONE;
    }

    private float cornerX(int corner) {
        return corner == 0 || corner == 3 ? frame.left : frame.right;
    }

    private float cornerY(int corner) {
        return corner < 2 ? frame.top : frame.bottom;
    }

    /** Moves corner towards (x, y), the opposite corner staying put, within the image. */
    private void resize(int corner, float x, float y, float min) {
        float anchorX = cornerX((corner + 2) % 4);
        float anchorY = cornerY((corner + 2) % 4);
        float dirX = corner == 0 || corner == 3 ? -1 : 1;
        float dirY = corner < 2 ? -1 : 1;
        float roomX = dirX < 0 ? anchorX : bitmap.getWidth() - anchorX;
        float roomY = dirY < 0 ? anchorY : bitmap.getHeight() - anchorY;
        float fw = Math.min(Math.max((x - anchorX) * dirX, min), roomX);
        float fh = Math.min(Math.max((y - anchorY) * dirY, min), roomY);
        float ratio = ratio();
        if (ratio > 0 && fw / fh > ratio) {
            fw = fh * ratio;
        } else if (ratio > 0) {
            fh = fw / ratio;
        }
        float endX = anchorX + dirX * fw;
        float endY = anchorY + dirY * fh;
        frame.set(Math.min(anchorX, endX), Math.min(anchorY, endY), Math.max(anchorX, endX), Math.max(anchorY, endY));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private boolean shown(ShowMode mode) {
        return mode == ShowMode.SHOW_ALWAYS || (mode == ShowMode.SHOW_ON_TOUCH && dragging != NONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        RectF f = new RectF(frame);
        getImageMatrix().mapRect(f);
        f.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(0, 0, getWidth(), f.top, overlayPaint);
        canvas.drawRect(0, f.bottom, getWidth(), getHeight(), overlayPaint);
        canvas.drawRect(0, f.top, f.left, f.bottom, overlayPaint);
        canvas.drawRect(f.right, f.top, getWidth(), f.bottom, overlayPaint);
        canvas.drawRect(f, linePaint);
        if (shown(guideShowMode)) {
            for (int i = 1; i < 3; i++) {
                float x = f.left + f.width() * i / 3;
                float y = f.top + f.height() * i / 3;
                canvas.drawLine(x, f.top, x, f.bottom, linePaint);
                canvas.drawLine(f.left, y, f.right, y, linePaint);
            }
        }
        if (shown(handleShowMode)) {
            float radius = dp(HANDLE_DP) / 2;
            canvas.drawCircle(f.left, f.top, radius, handlePaint);
            canvas.drawCircle(f.right, f.top, radius, handlePaint);
            canvas.drawCircle(f.right, f.bottom, radius, handlePaint);
            canvas.drawCircle(f.left, f.bottom, radius, handlePaint);
        }
    }
}
