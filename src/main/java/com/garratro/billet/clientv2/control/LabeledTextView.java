/*
 * Compound view stacking a single-line label above a content text of up to two lines in a vertical
 * LinearLayout. The constructor builds both text views, applies label text, label color and both
 * text sizes from the LabeledTextView styleable attributes when XML attributes are given, and
 * fills placeholder text in the layout editor. After construction the setters change label or
 * content directly.
 */
package com.garratro.billet.clientv2.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.StyleableAttrs;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class LabeledTextView extends LinearLayout {
    private final TextView labelView;
    private final TextView contentView;

    public LabeledTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public LabeledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        labelView = new TextView(context);
        LayoutParams lpLabel = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        labelView.setLayoutParams(lpLabel);
        labelView.setTextColor(ContextCompat.getColor(context, R.color.colorControlDecorActive));
        labelView.setMaxLines(1);

        contentView = new TextView(context);
        LayoutParams lpContent = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(lpContent);
        contentView.setTextColor(ContextCompat.getColor(context, R.color.colorControlContentActive));
        contentView.setMaxLines(2);

        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.LabeledTextView);

            // Index 0 is read as a string resource id; zero means no label was given, so the label
            // stays empty.
            int attrValue = ta.getResourceId(0, 0);
            if (attrValue != 0) {
                setLabel(context.getString(attrValue));
            }
            // Both sizes resolve through readDimensionPixels with defaults of 16sp for content and
            // 12sp for the label, converted to pixels to match COMPLEX_UNIT_PX.
            setContentTextSize(TypedValue.COMPLEX_UNIT_PX, readDimensionPixels(ta, 3, ViewUtils.spToPx(context, 16)));
            setLabelTextSize(TypedValue.COMPLEX_UNIT_PX, readDimensionPixels(ta, 2, ViewUtils.spToPx(context, 12)));

            int labelColor;
            // The color at index 1 may be a resource reference resolved through Resources or a
            // literal color; with neither, the decor-active color from resources is used.
            attrValue = ta.getResourceId(1, 0);
            if (attrValue != 0) {
                labelColor = getResources().getColor(attrValue);
            }
            else {
                labelColor = ta.getColor(1, getResources().getColor(R.color.colorControlDecorActive));
            }
            setLabelColor(labelColor);

            ta.recycle();
        }

        // Placeholder text appears only in the layout editor so the preview shows both lines; a
        // label already set through attributes is kept.
        if (isInEditMode()) {
            if ("".equals(labelView.getText().toString())) {
                labelView.setText("Label");
            }

            contentView.setText("Text goes here");
        }

        addView(labelView);
        addView(contentView);
    }

    /**
     * Returns a rounded pixel size: a referenced dimension resource wins, otherwise the raw
     * attribute dimension; any exception, or a size of zero or less, falls back to defValue. For
     * example, a referenced dimension of 13.6px returns 14.
     */
    private int readDimensionPixels(TypedArray ta, int index, int defValue) {
        int id = 0;
        try {
            id = ta.getResourceId(index, 0);
        }
        catch (Exception ignore) {}

        try {
            float size;
            if (id != 0) {
                size = getResources().getDimension(id);
                if (size > 0) {
                    return Math.round(size);
                }
            }
            else {
                size = ta.getDimension(index, defValue);
                if (size > 0) {
                    return Math.round(size);
                }
            }
        }
        catch (Exception ignore) {}

        return defValue;
    }

    public void setLabelTextSize(int unit, float size) {
        labelView.setTextSize(unit, size);
    }

    public void setContentTextSize(int unit, float size) {
        contentView.setTextSize(unit, size);
    }

    public void setLabel(String text) {
        labelView.setText(text);
    }

    public void setLabelColor(int color) {
        labelView.setTextColor(color);
    }

    public void setText(String text) {
        contentView.setText(text);
    }
}
