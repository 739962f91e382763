/*
 * Shows pairs of a label string and a drawable resource id in a SpinnerField as a row: a square
 * icon followed by the label. createItemView builds the row and tags the icon and label with
 * iconId and labelId. SquareDrawableViewHolder finds them by those ids, and bindView sets the text
 * from first and the image from second. Items are compared by resource id alone.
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

import bg.dskmobile.citybydsk.R;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class SpinnerSquareDrawable extends SpinnerField<Pair<String, Integer>> {
    private final int iconId = 2016;
    private final int labelId = 6;

    public SpinnerSquareDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerSquareDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean isDropDownItem) {
        final int PAD_X = ViewUtils.dpToPx(getContext(), 4);
        final int MARGIN = ViewUtils.dpToPx(getContext(), 8);
        final int IMAGE_SIZE = ViewUtils.dpToPx(getContext(), 24);

        LinearLayout container = new LinearLayout(getContext());
        // Dropdown rows fill the list width, while the closed row wraps its content.
        container.setLayoutParams(new ViewGroup.LayoutParams(isDropDownItem ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isDropDownItem) {
            container.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
        } else {
            // The closed row gets no start padding, the 4-unit value above and below, and five
            // times that value at the end.
            container.setPadding(0, PAD_X, PAD_X * 5, PAD_X);
        }
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        {
            // The icon box is a square with the 24-unit converted size on each side. CENTER_INSIDE
            // keeps the drawable within the box without enlarging it.
            LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(
                    IMAGE_SIZE,
                    IMAGE_SIZE);

            ImageView image = new ImageView(getContext());
            image.setLayoutParams(layoutParamsImage);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setId(iconId);
            container.addView(image);
        }

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.setMargins(MARGIN, 0, 0, 0);

        TextView text1 = new TextView(getContext());
        text1.setLayoutParams(layoutParams1);
        text1.setId(labelId);
        text1.setTextColor(Color.BLACK);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text1.setMaxLines(1);
        container.addView(text1);

        return container;
    }

    @Override
    protected Pair<String, Integer> getDesignItem() {
        // Sample item that pairs a fixed label with a bundled drawable resource.
        return Pair.create("square drawable", R.drawable.ic_bus_stop_black_24dp);
    }

    @Override
    protected boolean itemsEqual(Pair<String, Integer> oldItem, Pair<String, Integer> newItem) {
        // Only the resource ids are compared, so two pairs with the same drawable but different
        // labels count as equal. second must be non-null on oldItem, or equals throws
        // NullPointerException.
        return oldItem.second.equals(newItem.second);
    }

    @Override
    protected SquareDrawableViewHolder createItemHolder(View convertView, boolean isDropDownItem) {
        return new SquareDrawableViewHolder(convertView);
    }

    protected class SquareDrawableViewHolder extends ItemHolder {
        final ImageView icon;
        final TextView label;

        private SquareDrawableViewHolder(View itemLayout) {
            super();

            icon = itemLayout.findViewById(iconId);
            label = itemLayout.findViewById(labelId);
        }

        @Override
        protected void bindView(Pair<String, Integer> item, int position, boolean isDropDownItem) {
            label.setText(item.first);
            // second is unboxed to an int resource id here, so a null second throws
            // NullPointerException.
            icon.setImageResource(item.second);
        }
    }
}
