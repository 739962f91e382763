/*
 * Draws a rectangular cut-out scaled about the centre of the bounds by the reveal fraction.
 */
package com.garratro.billet.commonlib.tip.target;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A rectangular cut-out.
 */
public class RectTarget extends TipTarget {
    @Override
    protected void drawShape(Canvas canvas, Paint paint) {
        // With reveal 0.5, bounds of 100 by 40 px draw a 50 by 20 px rectangle on the same centre.
        float halfWidth = bounds.width() * reveal / 2f;
        float halfHeight = bounds.height() * reveal / 2f;
        canvas.drawRect(bounds.exactCenterX() - halfWidth, bounds.exactCenterY() - halfHeight,
                bounds.exactCenterX() + halfWidth, bounds.exactCenterY() + halfHeight, paint);
    }
}
