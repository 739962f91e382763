/*
 * Displays one Fare in a list row and reports it to a FareListener when the row is tapped. bind
 * must run first, since the click passes whatever fare was last bound.
 */
package com.garratro.billet.clientv2.di;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

public class FareViewHolder {

    private final LinearLayout container;
    private final TextView nameView;
    private final TextView titleView;
    private final TextView priceView;
    private final TextView datesView;
    private final FareListener listener;
    private final int margin;

    /**
     * Last bound fare; it stays null until bind runs.
     */
    private Fare fare;

    public FareViewHolder(View view, FareListener listener, int margin) {
        this.listener = listener;
        this.margin = margin;

        container = view.findViewById(R.id.item_fare_container);
        nameView = view.findViewById(R.id.item_fare_name);
        titleView = view.findViewById(R.id.item_fare_title);
        priceView = view.findViewById(R.id.item_fare_price);
        datesView = view.findViewById(R.id.item_fare_dates);
        container.setOnClickListener(this::onClick);
    }

    private void onClick(View view) {
        if (listener != null) {
            listener.onFareSelected(fare);
        }
    }

    public void bind(Fare fare) {
        this.fare = fare;

        nameView.setText(fare.getShortName());

        titleView.setText(fare.getItemDisplay());

        String price = fare.getPriceDisplay();
        priceView.setText(price);

        // Dates show only when both ends are present; e.g. a fare with a start date but no end
        // date gets the no-dates text.
        if (fare.getStartDate() != null && fare.getEndDate() != null) {
            String text = datesView.getContext().getString(R.string.item_fare_dates,
                    DateFormatUtils.formatDate(fare.getStartDate()),
                    DateFormatUtils.formatDate(fare.getEndDate()));
            datesView.setText(text);
        } else {
            datesView.setText(R.string.item_fare_no_dates);
        }

        // The cast requires the container's parent to be a LinearLayout; the margin is applied on
        // all four sides.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) container.getLayoutParams();
        llp.setMargins(margin, margin, margin, margin);
        container.setLayoutParams(llp);
    }
}
