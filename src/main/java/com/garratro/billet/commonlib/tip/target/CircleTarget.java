/*
 * Draws a round cut-out whose full radius is half the diagonal of the anchor bounds, so the circle
 * passes through their corners.
 */
package com.garratro.billet.commonlib.tip.target;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * A round cut-out: the circle through the corners of the anchor's bounds.
 */
public class CircleTarget extends TipTarget {
    private float radius() {
        // For 60 by 80 px bounds the diagonal is 100, so the radius is 50.
        return (float) Math.hypot(bounds.width(), bounds.height()) / 2f;
    }

    @Override
    protected void drawShape(Canvas canvas, Paint paint) {
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius() * reveal, paint);
    }

    @Override
    public boolean contains(MotionEvent event) {
        // Hit testing uses the full radius whatever the reveal; empty bounds never match.
        return !bounds.isEmpty() && Math.hypot(event.getX() - bounds.exactCenterX(),
                event.getY() - bounds.exactCenterY()) <= radius();
    }
}
