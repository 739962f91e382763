/*
 * Binds one passenger's row in a seat-choice list. It shows the passenger's name, fills a coach
 * spinner from the journey step's service points, and fills a seat spinner from the available
 * seats of the chosen coach. The chosen coach, seat, seat id, work order id and price are written
 * back into the bound TrainPerson. Spinner events reach onCoachSelected and onSeatSelected, which
 * both write to person, so bind must run before any selection event. Prices are converted from the
 * seat cost to major units of the configured currency before they are formatted.
 */
package com.garratro.billet.clientv2.di;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dtotrain.CoachSeats;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PassengerSeatHolder {

    private TextView priceView;
    private final TextView nameView;
    /**
     * Placeholder list with a single empty entry, used as the seat choices while no coach is
     * chosen.
     */
    private List<String> seatOptions;
    private final SpinnerString coachSpinner;
    private SpinnerString seatSpinner;

    /**
     * Both listeners are kept as fields so that bind can detach them and later reattach the same
     * instances.
     */
    private final SpinnerField.SelectListener<String> coachListener = this::onCoachSelected;
    private final SpinnerField.SelectListener<String> seatListener = this::onSeatSelected;

    private JourneyStep trainOrder;
    private TrainPerson person;

    public PassengerSeatHolder(View container, JourneyStep order) {
        this.trainOrder = order;
        priceView = container.findViewById(R.id.item_seat_price);
        nameView = container.findViewById(R.id.item_seat_name);
        coachSpinner = container.findViewById(R.id.item_seat_coach);
        seatSpinner = container.findViewById(R.id.item_seat_seat);
        seatOptions = new ArrayList<>();
        seatOptions.add("");

        List<String> coaches = new ArrayList<>();
        for (CoachSeats seats : order.getServicePoints()) {
            coaches.add(seats.getPointName());
        }
        // Coach names are sorted first and the blank entry is then put at index 0, so "no coach"
        // is always the first option; for example ["B","A"] becomes ["", "A", "B"].
        Collections.sort(coaches);
        coaches.add(0, "");
        coachSpinner.setValues(coaches);
    }

    /**
     * An empty name resets the seat spinner to the blank-only list. A coach with seats gets its
     * sorted seat numbers, with a blank first. A coach without seat choice hides the seat spinner
     * and is priced directly.
     */
    private void onCoachSelected(String coachName) {
        if (TextUtils.isEmpty(coachName)) {
            seatSpinner.setValues(seatOptions);
        } else {
            CoachSeats coaches = trainOrder.findServicePoint(coachName);
            if (coaches.hasSeats()) {
                List<String> coachSeats = coaches.getAvailableSeatNumbers();
                // The returned list is sorted and prepended in place, so it must be mutable.
                Collections.sort(coachSeats);
                coachSeats.add(0, "");
                seatSpinner.setValues(coachSeats);
                seatSpinner.setVisibility(View.VISIBLE);
            } else {
                seatSpinner.setVisibility(View.INVISIBLE);

                CurrencyUnit currencyUnit = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
                // A coach without seat choice is priced from the cost of its first seat entry.
                person.price = currencyUnit.toMajorUnits(trainOrder.findServicePoint(coachName).getSeats().get(0).getCost());
                priceView.setText(DateFormatUtils.formatAmount(
                        person.price,
                        currencyUnit.getFractionDigits(),
                        currencyUnit.getDisplayName()));
            }
        }
        // The coach is written even when it is empty, so clearing the coach spinner also clears
        // the passenger's coach.
        person.coach = coachName;

        // The work order id is only overwritten when the coach name resolves to a service point;
        // otherwise the previous id stays on the passenger.
        if(trainOrder.findServicePoint(coachName)!=null) {
            person.workOrderId = trainOrder.findServicePoint(coachName).getWorkOrderId();
        }
    }

    /**
     * The seat is always recorded. The seat id and price are looked up only when both the seat and
     * the coach are non-empty. Otherwise only the price text is cleared, and person.seatId and
     * person.price keep their old values.
     */
    private void onSeatSelected(String seatName) {
        person.seat = seatName;
        if (!TextUtils.isEmpty(seatName) && !TextUtils.isEmpty(person.coach)) {
            person.seatId = trainOrder.findServicePoint(person.coach).findSeat(person.seat).getSeatId();

            CurrencyUnit currencyUnit = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
            // The cost is in minor units, so a cost of 1250 gives 12.5, as in the coach branch.
            person.price = currencyUnit.toMajorUnits(
                    trainOrder.findServicePoint(person.coach).findSeat(person.seat).getCost());
            priceView.setText(DateFormatUtils.formatAmount(
                    person.price,
                    currencyUnit.getFractionDigits(),
                    currencyUnit.getDisplayName()));
        } else {
            priceView.setText(null);
        }
    }

    /**
     * Target of the delayed post in bind, which restores both selection listeners.
     */
    private void attachListeners() {
        coachSpinner.setOnSelectListener(coachListener);
        seatSpinner.setOnSelectListener(seatListener);
    }

    /**
     * A passenger with both a coach and a seat has the saved choice restored on screen and its
     * seat id and price recomputed. A passenger missing either gets an empty row with live
     * listeners.
     */
    public void bind(TrainPerson passenger) {
        //temporarily disable selection events to prevent accidental overwriting
        coachSpinner.setOnSelectListener(null);
        seatSpinner.setOnSelectListener(null);
        // Clears any price shown from an earlier bind before the new passenger's data is applied.
        priceView.setText(null);

        this.person = passenger;
        nameView.setText(passenger.getNameFull());

        if (!TextUtils.isEmpty(passenger.coach) &&
                !TextUtils.isEmpty(passenger.seat)) {
            // The listeners are detached, so selecting the coach does not run onCoachSelected, and
            // the seat list has to be built here by hand.
            coachSpinner.selectValue(passenger.coach);

            List<String> coachSeats = trainOrder.findServicePoint(passenger.coach)
                    .getAvailableSeatNumbers();
            Collections.sort(coachSeats);
            coachSeats.add(0, "");
            seatSpinner.setValues(coachSeats);
            seatSpinner.selectValue(passenger.seat);

            //set costs
            passenger.seatId = trainOrder.findServicePoint(passenger.coach).findSeat(passenger.seat).getSeatId();

            // The price is recomputed from the seat cost in minor units, as in onSeatSelected.
            CurrencyUnit currencyUnit = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
            passenger.price = currencyUnit.toMajorUnits(trainOrder.findServicePoint(passenger.coach)
                    .findSeat(passenger.seat).getCost());
            priceView.setText(DateFormatUtils.formatAmount(
                    passenger.price,
                    currencyUnit.getFractionDigits(),
                    currencyUnit.getDisplayName()));

            //schedule re-enabling listeners
            ViewUtils.postDelayed(this::attachListeners, 200L);

        } else {
            // There is no saved choice to restore, so the listeners are reattached at once without
            // the delay; the seat spinner values are left as they were.
            coachSpinner.setOnSelectListener(coachListener);
            seatSpinner.setOnSelectListener(seatListener);
        }
    }
}
