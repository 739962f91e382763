/*
 * Image view whose content is colour-filtered once, at construction, with the accent colour from
 * ClientSettings.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

/**
 * Image tinted with the client's accent colour.
 */
public class ImageViewAccent extends AppCompatImageView {
    public ImageViewAccent(Context context) {
        this(context, null);
    }

    public ImageViewAccent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor a fixed colour is used, since ClientSettings is not read there.
        setColorFilter(isInEditMode() ? Color.parseColor("#cc8822") : ClientSettings.getInstance().getAccentColor());
    }
}
