/*
 * Paints one solid rectangle of the given colour over the overlay, sized from the overlay's right
 * and bottom edges.
 */
package com.garratro.billet.clientv2.barcode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.garratro.billet.clientv2.control.GraphicOverlay;

public class FillGraphic extends GraphicOverlay.Graphic {

    private final RectF bounds;
    private final Paint paint = new Paint();

    FillGraphic(GraphicOverlay overlay, int fillColor) {
        super(overlay);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);

        // Bounds are fixed at construction, so a later change in overlay size is not followed.
        bounds = new RectF(0, 0, overlay.getRight(), overlay.getBottom());
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }
}
