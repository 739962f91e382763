/*
 * A SpinnerField for plain strings. Each row, closed or in the dropdown, is a single-line black
 * TextView made in code, and the holder sets the item as its text. selectValue and select both
 * pass straight to selectItem and return its result.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Labelled dropdown of plain strings.
 */
public class SpinnerString extends SpinnerField<String> {
    public SpinnerString(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerString(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getDesignItem() {
        // Fixed text returned as the design item.
        return "DESIGN TIME VALUE";
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean inDropdown) {
        TextView text = new TextView(getContext());
        // Dropdown rows get 8 dp padding all round; the closed view gets 4 dp and none on the
        // left, so its text starts at the view's left edge.
        int padding = ViewUtils.dpToPx(getContext(), inDropdown ? 8 : 4);
        text.setPadding(inDropdown ? padding : 0, padding, padding, padding);
        text.setTextColor(Color.BLACK);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // One line only, so a long string does not make a row taller.
        text.setMaxLines(1);
        return text;
    }

    @Override
    protected ItemHolder createItemHolder(View itemView, boolean inDropdown) {
        // The cast inside relies on itemView being the TextView that createItemView made.
        return new ItemHolder() {
            @Override
            protected void bindView(String item, int position, boolean inDropdown) {
                ((TextView) itemView).setText(item);
            }
        };
    }

    public boolean selectValue(String value) {
        return selectItem(value);
    }

    /**
     * Same call as selectValue under a second name; both reach one selectItem.
     */
    public boolean select(String value) {
        return selectItem(value);
    }
}
