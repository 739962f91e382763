/*
 * A SpinnerField for Country that builds each row in code as a horizontal LinearLayout, a flag
 * image followed by a text. Its item holder binds a Country into those two children by position.
 * The closed field shows only the dial code; dropdown rows add two spaces and the country name.
 * getDesignItem returns a fixed Bulgarian entry with a placeholder flag drawable.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.Country;

import bg.dskmobile.citybydsk.R;

/**
 * Labelled dropdown of countries' dial codes: each row shows the flag and the code ("+359"); the
 * open list adds the country's name.
 */
public class SpinnerPhoneCode extends SpinnerField<Country> {
    public SpinnerPhoneCode(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerPhoneCode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Country getDesignItem() {
        return new Country("BG", "Bulgaria", "+359", R.drawable.flag_placeholder);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean inDropdown) {
        LinearLayout row = new LinearLayout(getContext());
        // Dropdown rows get 8 dp padding all round; the closed row gets 4 dp and none on the left,
        // so its flag starts at the row's left edge.
        int padding = ViewUtils.dpToPx(getContext(), inDropdown ? 8 : 4);
        row.setPadding(inDropdown ? padding : 0, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView flag = new ImageView(getContext());
        // The flag is sized at 24 by 16 dp, whatever the drawable's own size.
        row.addView(flag, new LinearLayout.LayoutParams(ViewUtils.dpToPx(getContext(), 24),
                ViewUtils.dpToPx(getContext(), 16)));
        TextView text = new TextView(getContext());
        text.setPadding(ViewUtils.dpToPx(getContext(), 8), 0, 0, 0);
        text.setTextColor(Color.BLACK);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // One line only, so a long country name does not make a dropdown row taller.
        text.setMaxLines(1);
        row.addView(text);
        return row;
    }

    @Override
    protected ItemHolder createItemHolder(View itemView, boolean inDropdown) {
        // The cast relies on createItemView having built a LinearLayout, with child 0 the flag and
        // child 1 the text, in the order they were added.
        LinearLayout row = (LinearLayout) itemView;
        return new ItemHolder() {
            @Override
            protected void bindView(Country item, int position, boolean inDropdown) {
                ((ImageView) row.getChildAt(0)).setImageResource(item.getFlag());
                ((TextView) row.getChildAt(1)).setText(inDropdown
                        ? item.getDialCode() + "  " + item.getName() : item.getDialCode());
            }
        };
    }

    /**
     * Selects by Country and returns what SpinnerField's selectItem returns.
     */
    public boolean selectValue(Country country) {
        return selectItem(country);
    }
}
