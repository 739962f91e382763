/*
 * Shows Fare items in a SpinnerField as a row with the short name at the start and the price, in
 * bold, at the end. createItemView builds the row and tags its two text views with nameId and
 * amountId. FareViewHolder finds those views by the same ids, and bindView fills them. Each fare
 * carries its own currency code, and a negative price leaves the amount blank.
 */
package com.garratro.billet.clientv2.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class SpinnerFare extends SpinnerField<Fare> {
    private final int nameId = 6;
    private final int amountId = 3;
    /**
     * These are computed in field initializers, which run after the super constructor, so
     * getContext() is already set.
     */
    private final int verticalPadding = ViewUtils.dpToPx(getContext(), 4);
    private final int padding = ViewUtils.dpToPx(getContext(), 8);
    private final int textMargin = ViewUtils.dpToPx(getContext(), 16);
    private final int endPadding = ViewUtils.dpToPx(getContext(), 20);

    public SpinnerFare(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerFare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean isDropDownItem) {
        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (isDropDownItem) {
            container.setPadding(padding, padding, padding, padding);
        } else {
            // The closed row gets no start padding, the 4-unit value above and below, and the
            // 20-unit value at the end.
            container.setPadding(0, verticalPadding, endPadding, verticalPadding);
        }
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.START | Gravity.BOTTOM);

        {
            LinearLayout.LayoutParams layoutParamsText1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView textViewNull = new TextView(getContext());
            textViewNull.setLayoutParams(layoutParamsText1);
            textViewNull.setId(nameId);
            textViewNull.setTextColor(Color.BLACK);
            textViewNull.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textViewNull.setMaxLines(1);
            container.addView(textViewNull);
        }

        // Width 0 with weight 1 gives the amount all the space left after the name and its 16-unit
        // start margin. END gravity then right-aligns the text within that space.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams2.setMarginStart(textMargin);
        layoutParams2.weight = 1;

        TextViewAccent accent = new TextViewAccent(getContext());
        accent.setGravity(Gravity.END);
        accent.setLayoutParams(layoutParams2);
        accent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        accent.setId(amountId);
        accent.setMaxLines(1);
        accent.setTypeface(accent.getTypeface(), Typeface.BOLD);
        container.addView(accent);

        return container;
    }

    @Override
    protected Fare getDesignItem() {
        Fare item = new Fare();
        // Fixed sample fare. Its price of 3.48 in USD passes the non-negative check and is
        // formatted as it is.
        item.setShortName("DESIGN TIME FARE");
        item.setPrice(3.48);
        item.setPriceCurrency("USD");

        return item;
    }

    @Override
    protected FareViewHolder createItemHolder(View convertView, boolean isDropDownItem) {
        return new FareViewHolder(convertView);
    }

    protected class FareViewHolder extends ItemHolder {
        final TextView name;
        final TextViewAccent amount;

        private FareViewHolder(View itemLayout) {
            super();

            name = itemLayout.findViewById(nameId);
            amount = itemLayout.findViewById(amountId);
        }

        @Override
        protected void bindView(Fare item, int position, boolean isDropDownItem) {
            // A price of zero still counts and is shown. Only negative values clear the amount
            // text.
            if (item.getPrice() >= 0) {
                // The currency comes from the fare itself, so rows in one spinner may show
                // different currencies.
                CurrencyUnit currency = CurrencyUnit.forCode(item.getPriceCurrency());
                // getPrice() is passed without conversion, so a price such as 3.48 is formatted
                // directly. The currency supplies the fraction digits and the display name.
                amount.setText(DateFormatUtils.formatAmount(
                        item.getPrice(),
                        currency.getFractionDigits(), currency.getDisplayName()));
            } else {
                amount.setText(null);
            }

            name.setText(item.getShortName());
        }
    }
}
