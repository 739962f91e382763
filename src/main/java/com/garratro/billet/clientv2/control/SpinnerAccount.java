/*
 * Shows Account items in a SpinnerField as one horizontal row: the account name, an optional star
 * marker, then the formatted balance. createItemView builds the row in code and tags each child
 * with one of the three id fields. createItemHolder wraps such a row in an AccountViewHolder,
 * which finds the children by those same ids, and bindView then fills them from an Account. A
 * holder therefore needs a view made by createItemView, because findViewById returns null for ids
 * the row lacks. Dropdown rows and the closed spinner use the same layout and differ only in width
 * and padding.
 */
package com.garratro.billet.clientv2.control;

import android.annotation.SuppressLint;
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

import androidx.core.content.ContextCompat;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class SpinnerAccount extends SpinnerField<Account> {
    /**
     * Child view ids shared by createItemView and AccountViewHolder. They only need to be distinct
     * within one row, since every lookup starts from the row view.
     */
    private final int accentId = 2016;
    private final int titleId = 6;
    private final int subtitleId = 3;

    public SpinnerAccount(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerAccount(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean isDropDownItem) {
        // Sizes from ViewUtils.dpToPx for 4, 8 and 24. They are recomputed from the current
        // context on each call.
        final int PAD_X = ViewUtils.dpToPx(getContext(), 4);
        final int MARGIN = ViewUtils.dpToPx(getContext(), 8);
        final int IMAGE_SIZE = ViewUtils.dpToPx(getContext(), 24);

        LinearLayout container = new LinearLayout(getContext());
        // Dropdown rows fill the list width, while the closed spinner's row wraps its content.
        container.setLayoutParams(new ViewGroup.LayoutParams(isDropDownItem ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isDropDownItem) {
            container.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
        } else {
            // The closed row gets no start padding and the 4-unit value above and below. At the
            // end it gets five times that value.
            container.setPadding(0, PAD_X, PAD_X * 5, PAD_X);
        }
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = new TextView(getContext());
        title.setLayoutParams(textLayoutParams);
        title.setId(titleId);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setMaxLines(1);
        container.addView(title);

        LinearLayout.LayoutParams accentLayout = new LinearLayout.LayoutParams(
                IMAGE_SIZE, IMAGE_SIZE);
        accentLayout.setMargins(MARGIN, 0, 0, 0);
        ImageViewAccent accent = new ImageViewAccent(getContext());
        accent.setLayoutParams(accentLayout);
        accent.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        accent.setId(accentId);
        // The star image is set once here, and bindView only toggles its visibility for each item.
        accent.setImageResource(R.drawable.ic_star_black_32dp);
        container.addView(accent);

        LinearLayout.LayoutParams textLayoutParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams1.setMargins(MARGIN, 0, 0, 0);

        TextView subtitle = new TextView(getContext());
        subtitle.setLayoutParams(textLayoutParams1);
        subtitle.setId(subtitleId);
        subtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.colorControlContentActive));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setMaxLines(1);
        container.addView(subtitle);

        return container;
    }

    @Override
    protected Account getDesignItem() {
        // Fixed sample account that sets balance, currency and id but no name.
        Account item = new Account();
        item.setBalance(483.31);
        item.setCurrency("USD");
        item.setId(123L);

        return item;
    }

    @Override
    protected AccountViewHolder createItemHolder(View convertView, boolean isDropDownItem) {
        return new AccountViewHolder(convertView);
    }

    protected class AccountViewHolder extends ItemHolder {
        final ImageViewAccent accent;
        final TextView title;
        final TextView subtitle;

        private AccountViewHolder(View itemLayout) {
            super();

            // These lookups use the ids set in createItemView. A row built any other way would
            // leave these fields null.
            accent = itemLayout.findViewById(accentId);
            title = itemLayout.findViewById(titleId);
            subtitle = itemLayout.findViewById(subtitleId);
        }

        @Override
        protected void bindView(Account item, int position, boolean isDropDownItem) {
            // GONE rather than INVISIBLE removes the star from the layout. For a non-current
            // account the subtitle then follows the title, separated only by its own start margin.
            accent.setVisibility(item.isCurrent() ? View.VISIBLE : View.GONE);
            title.setText(item.getName());
            subtitle.setText(item.getFormattedBalance());
        }
    }
}
