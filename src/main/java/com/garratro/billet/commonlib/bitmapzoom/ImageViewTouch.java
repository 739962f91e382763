package com.garratro.billet.commonlib.bitmapzoom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The zoomable image view of imagezoom, whose single tap also reports where on the bitmap it
 * landed, whatever the current zoom and scroll.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    /**
     * x and y are bitmap pixels.
     */
    public interface SingleTapListener {
        void onSingleTap(MotionEvent event, int x, int y);
    }

    private SingleTapListener bitmapTapListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSingleTapListener(SingleTapListener listener) {
        bitmapTapListener = listener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (bitmapTapListener != null) {
            Matrix inverse = new Matrix();
            if (getImageViewMatrix().invert(inverse)) {
                float[] point = {e.getX(), e.getY()};
                inverse.mapPoints(point);
                bitmapTapListener.onSingleTap(e, (int) point[0], (int) point[1]);
            }
        }
        return super.onSingleTapConfirmed(e);
    }
}
