/*
 * Shows ServicePoint items in a SpinnerField as a row with the name at the start and the cost, in
 * bold, at the end. createItemView builds the row and tags its two text views with nameId and
 * priceId. CoachViewHolder finds those views by the same ids, and bindView fills them. The cost is
 * formatted in the currency read from ClientSettings. The padding sizes are fields computed once
 * per instance.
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
import com.garratro.billet.commonlib.data.dtotrain.ServicePoint;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class SpinnerCoach extends SpinnerField<ServicePoint> {
    private final int nameId = 6;
    private final int priceId = 3;
    /**
     * Field initializers run after the super constructor returns, so getContext() already yields
     * the context passed to the constructor.
     */
    private final int verticalPadding = ViewUtils.dpToPx(getContext(), 4);
    private final int padding = ViewUtils.dpToPx(getContext(), 8);
    private final int textMargin = ViewUtils.dpToPx(getContext(), 16);
    private final int endPadding = ViewUtils.dpToPx(getContext(), 20);

    public SpinnerCoach(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerCoach(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean isDropDownItem) {
        LinearLayout container = new LinearLayout(getContext());
        // Both dropdown and closed rows fill their parent's width, which gives the weighted price
        // view room to reach the end.
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (isDropDownItem) {
            container.setPadding(padding, padding, padding, padding);
        } else {
            container.setPadding(0, verticalPadding, endPadding, verticalPadding);
        }
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.START | Gravity.BOTTOM);

        {
            LinearLayout.LayoutParams layoutParamsNull = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView textViewNull = new TextView(getContext());
            textViewNull.setLayoutParams(layoutParamsNull);
            textViewNull.setId(nameId);
            textViewNull.setTextColor(Color.BLACK);
            textViewNull.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textViewNull.setMaxLines(1);
            container.addView(textViewNull);
        }

        // Zero width with weight 1 makes the price take all the width left after the name and
        // margin. With END gravity, its text sits at the row's far end.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams1.setMarginStart(textMargin);
        layoutParams1.weight = 1;

        TextViewAccent accent = new TextViewAccent(getContext());
        accent.setGravity(Gravity.END);
        accent.setLayoutParams(layoutParams1);
        accent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        accent.setId(priceId);
        accent.setMaxLines(1);
        accent.setTypeface(accent.getTypeface(), Typeface.BOLD);
        container.addView(accent);

        return container;
    }

    @Override
    protected ServicePoint getDesignItem() {
        ServicePoint item = new ServicePoint();
        // Fixed sample service point. Its cost of 348 goes through toMajorUnits in bindView like
        // any other cost.
        item.name = "DESIGN TIME COACH";
        item.cost = 348;

        return item;
    }

    @Override
    protected CoachViewHolder createItemHolder(View convertView, boolean isDropDownItem) {
        return new CoachViewHolder(convertView);
    }

    protected class CoachViewHolder extends ItemHolder {
        final TextView name;
        final TextViewAccent price;

        private CoachViewHolder(View itemLayout) {
            super();

            name = itemLayout.findViewById(nameId);
            price = itemLayout.findViewById(priceId);
        }

        @Override
        protected void bindView(ServicePoint item, int position, boolean isDropDownItem) {
            // In edit mode the currency code is fixed to USD instead of being read from
            // ClientSettings.getInstance(). Outside edit mode, every row uses the configured
            // currency rather than one stored on the item.
            CurrencyUnit currency = CurrencyUnit.forCode(isInEditMode() ? "USD" : ClientSettings.getInstance().getCurrency());
            // The raw cost is converted with toMajorUnits before formatting, so cost is held in
            // the unit that method converts from. The same currency also supplies the fraction
            // digits and the display name.
            price.setText(DateFormatUtils.formatAmount(
                    currency.toMajorUnits(item.cost),
                    currency.getFractionDigits(),
                    currency.getDisplayName()));
            name.setText(item.name);
        }
    }
}
