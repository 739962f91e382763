package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Message line at the top of a screen: setting a text unfolds it, an empty text folds it away.
 */
public class ExpandableTextView extends AppCompatTextView {
    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = ViewUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
    }

    /** Shows the text, or hides the line for a null or empty one. */
    public void setString(String text) {
        setText(text);
        if (!TextUtils.isEmpty(text)) {
            ViewUtils.animateVisibility(this, View.VISIBLE);
        } else if (getVisibility() == View.VISIBLE) {
            ViewUtils.animateVisibility(this, View.GONE);
        }
    }

    /** Shows the string resource, or hides the line for 0. */
    public void setString(int resId) {
        setString(resId == 0 ? null : getContext().getString(resId));
    }
}
