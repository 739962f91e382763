/*
 * A floating action button tinted from ClientSettings at construction. Its background tint list
 * maps the not-enabled state to light grey and every other state to the accent colour, and its
 * icon is tinted white.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Floating action button filled with the client's accent colour, its icon in white; a disabled
 * button is greyed.
 */
public class FabAccent extends FloatingActionButton {
    public FabAccent(Context context) {
        this(context, null);
    }

    public FabAccent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor ClientSettings is not read, and a fixed colour is used instead.
        int accent = isInEditMode() ? Color.parseColor("#cc8822") : ClientSettings.getInstance().getAccentColor();
        // A state list takes the first row that matches, so the disabled row must come before the
        // empty catch-all row.
        setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.LTGRAY, accent}));
        setImageTintList(ColorStateList.valueOf(Color.WHITE));
    }
}
