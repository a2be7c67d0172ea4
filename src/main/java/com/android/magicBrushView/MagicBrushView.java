package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Paints with a magic brush: the chosen brush image is stamped along the finger, one stamp every
 * brush width. Each finger stroke is one step for undo. While brushDisabled is set, touches pass
 * through to the views below.
 */
public class MagicBrushView extends View {
    public boolean brushDisabled = true;

    private Bitmap brush;
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private static class Stroke {
        final Bitmap brush;
        final ArrayList<PointF> stamps = new ArrayList<>();

        Stroke(Bitmap brush) {
            this.brush = brush;
        }
    }

    public MagicBrushView(Context context) {
        super(context);
    }

    public MagicBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The brush for the strokes that follow; earlier strokes keep theirs. */
    public void setMagicBrushRes(Bitmap brush) {
        this.brush = brush;
    }

    /** Removes the last stroke. */
    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void clearAll() {
        strokes.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (brushDisabled || brush == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke(brush);
                stroke.stamps.add(new PointF(x, y));
                strokes.add(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!strokes.isEmpty()) {
                    stampTo(strokes.get(strokes.size() - 1), x, y);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** Adds stamps from the stroke's last stamp towards (x, y), one brush width apart. */
    private void stampTo(Stroke stroke, float x, float y) {
        float step = Math.max(2, Math.max(stroke.brush.getWidth(), stroke.brush.getHeight()));
        PointF last = stroke.stamps.get(stroke.stamps.size() - 1);
        float distance = (float) Math.hypot(x - last.x, y - last.y);
        for (int i = 1; i * step <= distance; i++) {
            float part = i * step / distance;
            stroke.stamps.add(new PointF(last.x + (x - last.x) * part, last.y + (y - last.y) * part));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            for (PointF p : stroke.stamps) {
                canvas.drawBitmap(stroke.brush, p.x - stroke.brush.getWidth() / 2f,
                        p.y - stroke.brush.getHeight() / 2f, paint);
            }
        }
    }
}
