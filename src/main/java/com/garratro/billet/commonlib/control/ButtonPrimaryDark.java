/*
 * AppCompat button whose text takes the client's primary dark color and whose background is
 * replaced by the theme's selectableItemBackground.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

public class ButtonPrimaryDark extends AppCompatButton
{
    public ButtonPrimaryDark(Context context)
    {
        this(context, null);
    }

    public ButtonPrimaryDark(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ButtonPrimaryDark(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // In layout preview ClientSettings is skipped and the style's text color stays.
        if (!isInEditMode())
            setTextColor(ClientSettings.getInstance().getPrimaryDarkColor());

        final TypedValue selectableItemBackground = new TypedValue();
        // The background is swapped only when the theme resolves the attribute; otherwise the
        // buttonStyle background from the chained constructor remains.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableItemBackground, true))
        {
            setBackgroundResource(selectableItemBackground.resourceId);
        }
    }
}
