/*
 * A LinearLayout with setters that an animator can drive to move it by a fraction of its own size.
 * setYFraction translates it vertically by height times fraction, or defers through a one-shot
 * pre-draw listener while the height is 0. setZoomSlideHorizontal translates by width times
 * fraction and centres the pivot. Exceptions in setYFraction are logged through AuditEvent.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.data.dto.AuditEvent;

public class CustomFragmentContainerLinear extends LinearLayout {

    /**
     * Holds the latest requested fraction, which the deferred listener reads so the newest value
     * is applied.
     */
    private float yFraction = 0f;
    /**
     * Non-null once a deferred listener was registered, which prevents a second registration.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public CustomFragmentContainerLinear(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFragmentContainerLinear(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setYFraction(float fraction) {
        try {
            this.yFraction = fraction;

            if (getHeight() == 0) {
                // height not known yet: apply the fraction again before the next draw
                if (preDrawListener == null) {
                    // Unregisters itself first, then reapplies. Example: height 600 with fraction
                    // 0.25 gives a translation of 150.
                    preDrawListener = () -> {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(this.yFraction);
                        return true;
                    };
                    getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                }
                return;
            }
            float translationY = getHeight() * fraction;
            setTranslationY(translationY);
        } catch (java.lang.Exception e) {
            AuditEvent.logException(e);
        }
    }

    public void setZoomSlideHorizontal(float fraction) {
        final float translationX = getWidth() * fraction;
        setTranslationX(translationX);
        // The pivot is the centre of the view, computed with integer division. Example: width 401
        // gives a pivot at 200.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
    }

}
