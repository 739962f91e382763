/*
 * Lists journey search results, each showing the journey and, when present, its alternative
 * journey, with times, price, duration and a collapsible panel of per-step details. getView reuses
 * a TripResultHolder kept in the row tag. bind fills every view and rebuilds the detail panels
 * with them collapsed. The details button toggles an expanded flag and animates the panel heights.
 * The purchase button sends the bound journey to the TripResultListener through onPurchase.
 */
package com.garratro.billet.clientv2.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.dtotrain.Journey;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;
import com.garratro.billet.commonlib.data.dtotrain.RouteInfo;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TripResultAdapter extends ArrayAdapter<Journey> {

    public interface TripResultListener {
        void purchase(Journey journey);
    }

    private final TripResultListener listener;

    public TripResultAdapter(Context context, TripResultListener listener, List<Journey> trips) {
        super(context, R.layout.item_train_result, trips);
        this.listener = listener;
    }

    /**
     * Called by the row holders; the listener is used without a null check.
     */
    public void onPurchase(Journey trip) {
        listener.purchase(trip);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Journey item = getItem(position);

        TripResultHolder holder;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_train_result, parent, false);

            holder = new TripResultHolder(view);
        } else {
            holder = (TripResultHolder) view.getTag();
        }

        // A null item leaves the holder showing whatever it was last bound to.
        if (item != null) {
            holder.bind(item);
        }
        view.setTag(holder);

        return view;
    }

    private class TripResultHolder {

        /**
         * Shown when the journey or its alternative has more than one step.
         */
        private final View transferLabel;

        private final LabeledTextView departure;
        private final LabeledTextView destination;
        private final LabeledTextView price;
        private final LabeledTextView time;

        private final LinearLayout detailsContainer;

        private final LinearLayout backContainer;
        private final LabeledTextView backDeparture;
        private final LabeledTextView backDestination;

        private final LinearLayout backPriceContainer;
        private final LabeledTextView backPrice;
        private final LabeledTextView backTime;
        private final LinearLayout backDetailsContainer;

        /**
         * The journey last bound; the purchase and details handlers act on it.
         */
        private Journey trip;

        /**
         * Reset to false on each bind, matching the zero heights set there.
         */
        private boolean expanded;

        private TripResultHolder(View root) {
            transferLabel = root.findViewById(R.id.item_travel_label_transfer);

            departure = root.findViewById(R.id.item_travel_departure);
            destination = root.findViewById(R.id.item_travel_destination);

            backContainer = root.findViewById(R.id.item_travel_container_back);
            backDeparture = backContainer.findViewById(R.id.item_travel_departure_back);
            backDestination = backContainer.findViewById(R.id.item_travel_destination_back);

            price = root.findViewById(R.id.item_travel_price);
            time = root.findViewById(R.id.item_travel_time);

            detailsContainer = root.findViewById(R.id.item_travel_container_details);

            backPriceContainer = root.findViewById(R.id.item_travel_container_price_back);

            backPrice = backPriceContainer.findViewById(R.id.item_travel_price_back);
            backTime = backPriceContainer.findViewById(R.id.item_travel_time_back);

            backDetailsContainer = root.findViewById(R.id.item_travel_container_details_back);

            ((CommonButtonLightAccent) root.findViewById(R.id.item_travel_btn_purchase)).setOnClickListener(this::onPurchaseClick);
            ((CommonButtonLightAccent) root.findViewById(R.id.item_travel_btn_details)).setOnClickListener(this::onDetailsClick);
        }

        /**
         * Rebuilds the container from scratch with one content_train_details view per step, so
         * rebinding a recycled row never stacks old steps on new ones.
         */
        private void fillDetails(LinearLayout container, Journey trip) {
            container.removeAllViews();
            for (JourneyStep step : trip.getSteps()) {
                View view = LayoutInflater.from(container.getContext()).inflate(R.layout.content_train_details, null);

                List<RouteInfo> stations = step.getStations();

                // For stations A/a, B/b and C/c this builds "A/a >>> B/b >>> C/c". An empty
                // station list throws at get(0).
                String stationPath = stations.get(0).localizedName + "/" + stations.get(0).shortName;
                for (int i = 1; i < stations.size(); ++i) {
                    stationPath += " >>> " + stations.get(i).localizedName + "/" + stations.get(i).shortName;
                }

                TextView stationView = view.findViewById(R.id.content_train_details_stations);
                stationView.setText(stationPath);

                Set<String> labels = step.getPointIds();
                String classes = step.getTrainName();
                // Each point id is appended after the train name, separated by commas, in the
                // set's iteration order.
                for (String label : labels) {
                    classes += ", " + label;
                }

                LabeledTextView classView = view.findViewById(R.id.content_train_details_classes);
                classView.setText(classes);

                // Duration is treated as minutes: 135 gives hh 2 and mm 15, shown as "2h 15m".
                int hh = step.getDuration() / 60;
                int mm = step.getDuration() % 60;

                TextView timeView = view.findViewById(R.id.content_train_details_time);
                timeView.setText(String.format(Locale.getDefault(), "%dh %02dm", hh, mm));

                LabeledTextView departureView = view.findViewById(R.id.content_train_details_departure);
                departureView.setText(step.getFromStation().getName());
                departureView.setLabel(DateFormatUtils.formatTime(step.getDepartureTime()));

                LabeledTextView arrivalView = view.findViewById(R.id.content_train_details_destination);
                arrivalView.setText(step.getToStation().getName());
                arrivalView.setLabel(DateFormatUtils.formatTime(step.getArrivalTime()));

                container.addView(view);
            }
        }

        private void onPurchaseClick(View view) {
            TripResultAdapter.this.onPurchase(trip);
        }

        private void bind(Journey trip) {
            this.trip = trip;

            // Visibility is set in both branches so recycled rows do not keep a stale transfer
            // label.
            if (trip.getSteps().size() > 1 || (trip.getAlternative() != null && trip.getAlternative().getSteps().size() > 1)) {
                transferLabel.setVisibility(View.VISIBLE);
            } else {
                transferLabel.setVisibility(View.GONE);
            }

            expanded = false;

            departure.setText(trip.getDepartureStation().getName());
            departure.setLabel(DateFormatUtils.formatTime(trip.getDepartureTime()));

            destination.setText(trip.getArrivalStation().getName());
            destination.setLabel(DateFormatUtils.formatTime(trip.getArrivalTime()));

            CurrencyUnit currencyUnit = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
            // toMajorUnits converts the price before it is formatted with the currency's fraction
            // digits and display name.
            price.setText(DateFormatUtils.formatAmount(currencyUnit.toMajorUnits(trip.getPrice()), currencyUnit.getFractionDigits(), currencyUnit.getDisplayName()));

            int hh = trip.getDuration() / 60;
            int mm = trip.getDuration() % 60;
            time.setText(String.format(Locale.getDefault(), "%dh %02dm", hh, mm));

            // Details start collapsed
            detailsContainer.getLayoutParams().height = 0;

            fillDetails(detailsContainer, trip);

            // With no alternative, all three alternative containers are hidden. Otherwise they are
            // shown and filled the same way as the main journey.
            if (trip.getAlternative() == null) {
                backContainer.setVisibility(View.GONE);
                backPriceContainer.setVisibility(View.GONE);
                backDetailsContainer.setVisibility(View.GONE);
            } else {
                backContainer.setVisibility(View.VISIBLE);
                backPriceContainer.setVisibility(View.VISIBLE);
                backDetailsContainer.setVisibility(View.VISIBLE);

                backDeparture.setText(trip.getAlternative().getDepartureStation().getName());
                backDeparture.setLabel(DateFormatUtils.formatTime(trip.getAlternative().getDepartureTime()));

                backDestination.setText(trip.getAlternative().getArrivalStation().getName());
                backDestination.setLabel(DateFormatUtils.formatTime(trip.getAlternative().getArrivalTime()));

                backPrice.setText(DateFormatUtils.formatAmount(currencyUnit.toMajorUnits(trip.getAlternative().getPrice()), currencyUnit.getFractionDigits(), currencyUnit.getDisplayName()));
                int hhb = trip.getAlternative().getDuration() / 60;
                int mmb = trip.getAlternative().getDuration() % 60;
                backTime.setText(String.format(Locale.getDefault(), "%dh %02dm", hhb, mmb));

                // The alternative's details also start collapsed.
                backDetailsContainer.getLayoutParams().height = 0;

                fillDetails(backDetailsContainer, trip.getAlternative());
            }
        }

        private void onDetailsClick(View view) {
            // The flag is flipped first, so animateHeight expands the panel when the new value is
            // true and collapses it when false.
            expanded = !expanded;

            animateHeight(detailsContainer, expanded);
            if (trip.fromAlternative) {
                animateHeight(backDetailsContainer, expanded);
            }
        }

        private void animateHeight(View view, boolean back) {
            int targetHeight;

            // Measuring at the details container's current width with unbounded height gives the
            // filled panel's natural height, even while its layout height is 0.
            view.measure(View.MeasureSpec.makeMeasureSpec(detailsContainer.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int wantedHeight = view.getMeasuredHeight();

            final ValueAnimator valueAnimator;
            // When back is true the height animates from 0 up to the measured height; when false
            // it animates from the measured height down to 0.
            if (back) {
                targetHeight = wantedHeight;
                valueAnimator = ValueAnimator.ofInt(0, targetHeight);
            } else {
                targetHeight = 0;
                valueAnimator = ValueAnimator.ofInt(wantedHeight, targetHeight);
            }

            valueAnimator.setDuration(250);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.addUpdateListener(animation -> {
                // Each frame writes the animated value into the layout height and requests layout,
                // so the row resizes as the animation runs.
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            });

            valueAnimator.start();
        }
    }
}
