/*
 * Shows NfcTag items in a SpinnerField as a row holding a type icon, the tag name and, when found,
 * the linked account's balance in bold at the end. createItemView builds the row and tags its
 * children with iconId, nameId and balanceId. NfcTagViewHolder looks those children up by the same
 * ids, and bindView fills them. The balance comes from the static AccountsFragment.findAccount, so
 * it appears only if that lookup finds the tag's account at bind time.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class SpinnerNfcTag extends SpinnerField<NfcTag> {
    private final int iconId = 2016;
    private final int nameId = 6;
    private final int balanceId = 3;

    public SpinnerNfcTag(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerNfcTag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean isDropDownItem) {
        final int PAD_X = ViewUtils.dpToPx(getContext(), 4);
        final int MARGIN = ViewUtils.dpToPx(getContext(), 8);

        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (isDropDownItem) {
            container.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
        } else {
            container.setPadding(0, PAD_X, PAD_X * 5, PAD_X);
        }
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        {
            // The icon box is six times the 4-unit padding value on each side.
            LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(
                    PAD_X * 6,
                    PAD_X * 6);

            // The icon is declared as ImageView but built as ImageViewAccent, which is the type
            // NfcTagViewHolder's icon field expects when it looks this view up.
            ImageView image = new ImageViewAccent(getContext());
            image.setLayoutParams(layoutParamsImage);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setId(iconId);
            container.addView(image);
        }

        LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // This gives an 8-unit gap between the icon and the name. It is computed inline rather
        // than taken from MARGIN, though both come from dpToPx with 8.
        layoutParamsText.setMarginStart(ViewUtils.dpToPx(getContext(), 8));

        TextView text1 = new TextView(getContext());
        text1.setLayoutParams(layoutParamsText);
        text1.setId(nameId);
        text1.setTextColor(Color.BLACK);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text1.setMaxLines(1);
        container.addView(text1);

        // Zero width with weight 1 lets the balance take the rest of the row. END gravity puts its
        // text at the far end.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams1.setMarginStart(ViewUtils.dpToPx(getContext(), 16));
        layoutParams1.weight = 1;

        TextViewAccent accent = new TextViewAccent(getContext());
        accent.setLayoutParams(layoutParams1);
        accent.setGravity(Gravity.END);
        accent.setId(balanceId);
        accent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        accent.setTypeface(accent.getTypeface(), Typeface.BOLD);
        accent.setMaxLines(1);
        container.addView(accent);

        return container;
    }

    @Override
    protected NfcTag getDesignItem() {
        NfcTag item = new NfcTag();
        item.setName("Some tag");
        item.setTypeTransportCard();
        // Sample tag: a transport card with account id 0. bindView therefore gives it the
        // transport icon and hides the balance.
        item.setAccountId(0);

        return item;
    }

    @Override
    protected NfcTagViewHolder createItemHolder(View convertView, boolean isDropDownItem) {
        return new NfcTagViewHolder(convertView);
    }

    protected class NfcTagViewHolder extends ItemHolder {
        final ImageViewAccent icon;
        final TextView name;
        final TextViewAccent balance;

        private NfcTagViewHolder(View itemLayout) {
            super();

            icon = itemLayout.findViewById(iconId);
            name = itemLayout.findViewById(nameId);
            balance = itemLayout.findViewById(balanceId);
        }

        @Override
        protected void bindView(NfcTag item, int position, boolean isDropDownItem) {
            // The type checks run in this order, and the first match picks the icon. A tag
            // matching none of the three makes bindView throw IllegalArgumentException instead of
            // showing a row.
            if (item.isVirtualCard()) {
                icon.setImageResource(R.mipmap.ic_nfc_black_128);
            } else if (item.isBankCard()) {
                icon.setImageResource(R.drawable.ic_credit_card_black_24dp);
            } else if (item.isTransportCard()) {
                icon.setImageResource(R.mipmap.ic_transport_black_128);
            } else {
                throw new IllegalArgumentException("Unknown tag type: " + item.getType());
            }

            Account account;
            // The balance shows only for a non-bank card with a nonzero account id whose account
            // findAccount returns. Short-circuiting means findAccount is never called for bank
            // cards or for id 0. For example, a transport card with account id 0 hides its balance
            // without any lookup.
            if (!item.isBankCard() && item.getAccountId() != 0 && (account = AccountsFragment.findAccount(item.getAccountId())) != null) {
                balance.setVisibility(View.VISIBLE);
                balance.setText(account.getFormattedBalance());
            } else {
                // GONE removes the balance from the layout, leaving only the icon and the name in
                // the row.
                balance.setVisibility(View.GONE);
            }

            name.setText(item.getName());
        }
    }
}
