package com.garratro.billet.commonlib.tip.target;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The highlighted cut-out around a tip's anchor: the anchor's bounds in the overlay's coordinates,
 * grown by the offset on each side. The reveal fraction (0 closed, 1 open) scales the cut-out
 * about its centre; transitions animate it.
 */
public abstract class TipTarget {
    protected final Rect bounds = new Rect();
    protected final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float reveal = 0f;

    protected TipTarget() {
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Measures the anchor against the parent the overlay fills; without an anchor the target is
     * empty.
     */
    public void prepare(View anchor, ViewGroup parent, int offset, Context context) {
        if (anchor == null) {
            bounds.setEmpty();
            return;
        }
        int[] anchorLocation = new int[2];
        int[] parentLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        parent.getLocationInWindow(parentLocation);
        int left = anchorLocation[0] - parentLocation[0];
        int top = anchorLocation[1] - parentLocation[1];
        bounds.set(left - offset, top - offset, left + anchor.getWidth() + offset, top + anchor.getHeight() + offset);
    }

    public boolean contains(MotionEvent event) {
        return bounds.contains((int) event.getX(), (int) event.getY());
    }

    /** Clears the revealed part of the cut-out from the canvas. */
    public void draw(Canvas canvas) {
        if (!bounds.isEmpty() && reveal > 0f) {
            drawShape(canvas, clearPaint);
        }
    }

    protected abstract void drawShape(Canvas canvas, Paint paint);

    /** Opens the cut-out at once. */
    public void reveal() {
        reveal = 1f;
    }

    public void setReveal(float fraction) {
        reveal = fraction;
    }

    public float getReveal() {
        return reveal;
    }

    public int getLeft() {
        return bounds.left;
    }

    public int getTop() {
        return bounds.top;
    }

    public int getRight() {
        return bounds.right;
    }

    public int getBottom() {
        return bounds.bottom;
    }
}
