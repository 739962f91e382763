/*
 * Image button whose icon is colour-filtered once, at construction, with the accent colour from
 * ClientSettings. Its background becomes the theme's borderless selectable item background.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

/**
 * Borderless image button whose icon is tinted with the client's accent colour.
 */
public class ImageButtonAccent extends AppCompatImageButton {
    public ImageButtonAccent(Context context) {
        this(context, null);
    }

    public ImageButtonAccent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor gets a fixed colour, since ClientSettings is not read there.
        setColorFilter(isInEditMode() ? Color.parseColor("#cc8822") : ClientSettings.getInstance().getAccentColor());
        TypedValue background = new TypedValue();
        // When the theme does not resolve the attribute, the button keeps its default background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, background, true)) {
            setBackgroundResource(background.resourceId);
        }
    }
}
