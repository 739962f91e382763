package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View laid over the camera preview that draws the graphics of the last analysed frame. Graphics
 * give positions in the frame's pixels; translateX/translateY map them onto this view, which shows
 * the frame scaled to fill it and centred, as the preview does.
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();

    private int imageWidth;
    private int imageHeight;
    private boolean imageFlipped;
    private float scaleFactor = 1.0f;
    private float offsetX;
    private float offsetY;

    /**
     * One drawing on the overlay, in the coordinates of the analysed frame.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Frame x to view x; mirrored when the frame is flipped (front camera).
         */
        public float translateX(float x) {
            float scaled = x * overlay.scaleFactor - overlay.offsetX;
            return overlay.imageFlipped ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * overlay.scaleFactor - overlay.offsetY;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    /**
     * Size of the analysed frame as shown upright, and whether it is mirrored.
     */
    public void setImageSourceInfo(int width, int height, boolean flipped) {
        synchronized (lock) {
            imageWidth = width;
            imageHeight = height;
            imageFlipped = flipped;
        }
        postInvalidate();
    }

    /**
     * The larger of the two scales fills the view; the overflow is cut equally on both sides.
     */
    private void updateTransformation() {
        if (getWidth() <= 0 || getHeight() <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        scaleFactor = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        offsetX = (imageWidth * scaleFactor - getWidth()) / 2;
        offsetY = (imageHeight * scaleFactor - getHeight()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            updateTransformation();
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
