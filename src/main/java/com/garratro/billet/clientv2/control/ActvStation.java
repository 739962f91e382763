/*
 * Autocomplete input for train stations built on LabeledAutoComplete: it builds each drop-down row
 * in code, binds rows through a view holder, and filters and shows stations by their name
 * localized to the app language. createDropDownView gives the row's text view id 2, and
 * StationViewHolder finds that text view by the same id, so both must agree. The gravity set
 * through setLabelGravity decides whether the icon sits before or after the text in rows created
 * after the call.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.LabeledAutoComplete;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class ActvStation extends LabeledAutoComplete<Station> {
    /**
     * Language code read once from the app_lang string resource at construction and used for every
     * localized station name.
     */
    private final String appLanguage;
    private int labelGravity = Gravity.LEFT | Gravity.START;

    public ActvStation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActvStation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appLanguage = context.getString(R.string.app_lang);
    }

    @Override
    protected View createDropDownView(int position, ViewGroup parent) {
        // Sizes are converted from dp to pixels on each call, so rows keep the same physical size
        // across screen densities.
        final int margin = ViewUtils.dpToPx(getContext(), 4);
        final int padding = ViewUtils.dpToPx(getContext(), 8);
        final int imageSize = ViewUtils.dpToPx(getContext(), 24);

        LinearLayout llItem = new LinearLayout(getContext());
        llItem.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        llItem.setOrientation(LinearLayout.HORIZONTAL);
        llItem.setGravity(labelGravity | Gravity.CENTER_VERTICAL);

        ImageView ivImage = new ImageView(getContext());
        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(
                imageSize, imageSize);
        lpImage.setMargins(margin, padding, margin, padding);
        ivImage.setLayoutParams(lpImage);
        ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivImage.setImageResource(R.drawable.ic_train_24);

        TextView tvLabel = new TextView(getContext());
        LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpText.setMargins(margin, padding, margin, padding);
        tvLabel.setLayoutParams(lpText);
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.sizeControlContent));
        tvLabel.setTextColor(ViewUtils.getColor(getContext(), R.color.colorControlContentActive));
        tvLabel.setId(2);

        // Only the exact LEFT | START default puts the icon first; any other value, including
        // plain LEFT, puts the text first.
        if (labelGravity == (Gravity.LEFT | Gravity.START)) {
            llItem.addView(ivImage);
            llItem.addView(tvLabel);
        }
        else {
            llItem.addView(tvLabel);
            llItem.addView(ivImage);
        }
        return llItem;
    }

    @Override
    protected ItemViewHolder createViewHolder(View item) {
        return new StationViewHolder(item);
    }

    @Override
    protected boolean matchesItem(Station item, String filter) {
        // A null filter matches every station, even a null one, while a null station fails any
        // non-null filter.
        if (filter == null) {
            return true;
        }
        if (item == null) {
            return false;
        }

        String filterLowerCase = filter.toLowerCase();
        // Matches case-insensitively on either the localized name or the raw name field, so typing
        // the name in either form finds the station.
        return getItemText(item).toLowerCase().contains(filterLowerCase) || item.name.toLowerCase().contains(filterLowerCase);
    }

    @Override
    protected String getItemText(Station item) {
        // Null stations render as an empty string, so binding a row never fails on a null item.
        return item == null ? "" : item.getLocalizedName(appLanguage);
    }

    public void setLabelGravity(int gravity) {
        labelGravity = gravity;
    }

    protected class StationViewHolder extends ItemViewHolder {
        private final TextView labelView;

        protected StationViewHolder(View view) {
            super(view);
            labelView = (TextView) view.findViewById(2);
        }

        @Override
        protected void bind(Station item) {
            labelView.setText(getItemText(item));
        }
    }
}
