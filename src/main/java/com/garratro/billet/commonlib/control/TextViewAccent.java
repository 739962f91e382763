/*
 * Text view whose text colour is set once at construction to the accent colour from
 * ClientSettings, or to a fixed preview colour in the layout editor; later changes to the setting
 * are not picked up.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

public class TextViewAccent extends AppCompatTextView {
    public TextViewAccent(Context context) {
        this(context, null);
    }

    public TextViewAccent(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewAccent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextColor(isInEditMode() ? Color.parseColor("#cc8822") : ClientSettings.getInstance().getAccentColor());
    }
}
