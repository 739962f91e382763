/*
 * One drawer row, built in code as a horizontal line of a 24 dp icon, a title and a 1 dp divider.
 * bind chooses which of these parts are visible for a MenuItem2 and stores the item and the
 * listener. A click on the row passes the row itself to that listener, which calls getType to
 * decide what to do.
 */
package com.garratro.billet.clientv2.control.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.utils.ViewUtils;

class NavigationItemView extends LinearLayout {

    private final ImageViewAccent iconView;
    private final TextView       titleView;
    private final View           dividerView;

    private final View.OnClickListener clickListener = view -> handleClick(view);
    private       OnItemClickListener  listener;
    /**
     * Null until bind is called.
     */
    private       MenuItem2 type;

    public NavigationItemView(Context context) {
        this(context, null);
    }

    public NavigationItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NavigationItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // 8 dp of padding on every side, converted to pixels.
        int paddingPx = ViewUtils.dpToPx(context, 8);
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        int iconSizePx = ViewUtils.dpToPx(context, 24);
        LayoutParams iconParams = new LayoutParams(iconSizePx, iconSizePx);
        // The icon's start margin equals its own size (24 dp), which indents icons past the
        // padding.
        iconParams.setMarginStart(iconSizePx);
        iconView = new ImageViewAccent(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setLayoutParams(iconParams);
        addView(iconView);

        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMarginStart(paddingPx);
        titleView = new TextView(context);
        titleView.setLayoutParams(textParams);
        titleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.colorControlContentActive));
        addView(titleView);

        // Spans the row's width and is visible by default; bind hides it for every item other than
        // DIVIDER.
        LayoutParams dividerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 1));
        dividerView = new View(getContext());
        dividerView.setLayoutParams(dividerParams);
        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorControlDecorInactive));
        addView(dividerView);

        setOnClickListener(clickListener);
    }

    private void handleClick(View view) {
        if (listener != null) {
            // Passes this row rather than the clicked view, so the listener can read the row's
            // type.
            listener.onItemClick(this);
        }
    }

    public MenuItem2 getType() {
        return type;
    }

    public void bind(MenuItem2 item, OnItemClickListener listener) {
        // A divider row shows only the line and has its click listener removed, so it never
        // reaches onItemClick.
        if (item == MenuItem2.DIVIDER) {
            dividerView.setVisibility(VISIBLE);
            iconView.setVisibility(GONE);
            titleView.setVisibility(GONE);
            setOnClickListener(null);
        } else {
            // Icon and title come from the resource ids stored in the enum constant.
            iconView.setImageResource(item.iconRes);
            titleView.setText(item.titleRes);

            dividerView.setVisibility(GONE);
            iconView.setVisibility(VISIBLE);
            titleView.setVisibility(VISIBLE);
        }

        // The type and the listener are stored for divider rows as well.
        this.type = item;
        this.listener = listener;
    }

    interface OnItemClickListener {
        void onItemClick(NavigationItemView item);
    }

}
