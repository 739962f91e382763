package com.garratro.billet.finger;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

import bg.dskmobile.citybydsk.R;

/**
 * The fingerprint sign of the PIN screen: it pulses in the accent colour while the sensor
 * listens, and turns red and shakes for a moment when a scan fails.
 */
public class FingerPrintView extends AppCompatImageView {
    private static final int ERROR_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);
    private static final long ERROR_MILLIS = 1000;

    private ObjectAnimator pulse;
    private final Runnable clearError = this::applyNormalColor;

    public FingerPrintView(Context context) {
        this(context, null);
    }

    public FingerPrintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_fingerprint);
        applyNormalColor();
    }

    private void applyNormalColor() {
        setColorFilter(isInEditMode() ? Color.DKGRAY : ClientSettings.getInstance().getAccentColor());
    }

    /** Starts the pulse; it repeats until stopAnimation or release. */
    public void startAnimation() {
        if (pulse == null) {
            pulse = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.12f),
                    PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.12f));
            pulse.setDuration(700);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!pulse.isStarted()) {
            pulse.start();
        }
    }

    public void stopAnimation() {
        if (pulse != null) {
            pulse.cancel();
        }
        setScaleX(1f);
        setScaleY(1f);
    }

    /** Shows a failed scan: red and a short shake, then the normal colour again. */
    public void showError() {
        removeCallbacks(clearError);
        setColorFilter(ERROR_COLOR);
        ObjectAnimator.ofFloat(this, TRANSLATION_X, 0, 20, -20, 12, -12, 0).setDuration(400).start();
        postDelayed(clearError, ERROR_MILLIS);
    }

    /** Stops everything the view runs; called when the sensor is no longer listened to. */
    public void release() {
        stopAnimation();
        removeCallbacks(clearError);
        pulse = null;
        applyNormalColor();
    }
}
