/*
 * Text view that sets its text colour once, at construction, to the primary dark colour from
 * ClientSettings.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

/**
 * Label which applies primary dark color property from {@link ClientSettings}.
 *
 */

public class TextViewPrimaryDark extends AppCompatTextView {
    public TextViewPrimaryDark(Context context) {
        this(context, null);
    }

    public TextViewPrimaryDark(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewPrimaryDark(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor the colour from the style or XML is left as it is; elsewhere a
        // later change to the setting is not picked up by an existing view.
        if (!isInEditMode()) {
            setTextColor(ClientSettings.getInstance().getPrimaryDarkColor());
        }
    }
}
