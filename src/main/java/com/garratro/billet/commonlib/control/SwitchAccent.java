/*
 * Tints a platform Switch on every setChecked call: checked gives thumb and track the accent
 * colour from ClientSettings, unchecked a light grey thumb and an opaque black track. Tinting is
 * skipped in the layout editor.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Switch;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

public class SwitchAccent extends Switch {

    public SwitchAccent(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchStyle);
    }

    public SwitchAccent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean isChecked) {
        super.setChecked(isChecked);
        applyTint(isChecked);
    }

    /**
     * The parameter carries the checked state passed from setChecked, not the view's enabled
     * state.
     */
    private void applyTint(boolean enabled) {
        if (isInEditMode()) {
            return;
        }
        int disabledColor = android.graphics.Color.argb(0xFF, 0xEC, 0xEC, 0xEC);
        int thumbColor;
        int trackColor;
        if (enabled) {
            thumbColor = ClientSettings.getInstance().getAccentColor();
            trackColor = thumbColor;
        } else {
            thumbColor = disabledColor;
            trackColor = android.graphics.Color.argb(0xFF, 0x00, 0x00, 0x00);
        }
        try {
            if (getThumbDrawable() != null) {
                // MULTIPLY scales each drawable pixel's channels by the filter colour, so the
                // black track colour turns the unchecked track black.
                getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
            }
            if (getTrackDrawable() != null) {
                getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }
}
