/*
 * Shows a checkout dialog that lists one row per passenger for each journey step passed to
 * newInstance, with a grand total, and reports a purchase back to the host. onCreate reads the
 * steps from the arguments. onCreateView wires the two buttons and schedules populateSeats 200 ms
 * later. populateSeats builds SeatEntry rows for the SeatAdapter while summing totalPrice. The
 * purchase button hands the steps and that total to the PurchaseListener found in onAttach, which
 * onDetach clears.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseDialog extends AppCompatDialogFragment {

    private ArrayList<JourneyStep> steps;
    /**
     * Sum of every passenger price, written only by populateSeats. Until that delayed run
     * completes it keeps its default of 0, and that is the value onPurchase receives.
     */
    private double totalPrice;

    /**
     * Either the host context or the parent fragment, whichever implements PurchaseListener. It is
     * null between onDetach and the next onAttach, which is why the purchase handler checks it
     * before calling.
     */
    private PurchaseListener listener;

    private final View.OnClickListener cancelClickListener = this::onCancelClick;
    private final View.OnClickListener purchaseClickListener = this::onPurchaseClick;

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * The listener is told before dismiss, so it receives the steps and the total while this
     * dialog is still attached.
     */
    private void onPurchaseClick(View v) {
        if (listener != null) {
            listener.onPurchase(steps, totalPrice);
        }
        dismiss();
    }

    /**
     * The steps travel in the argument bundle under "argSteps" so the framework can restore them
     * when it recreates the fragment. onCreate reads the same key back.
     */
    public static PurchaseDialog newInstance(ArrayList<JourneyStep> steps) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("argSteps", steps);
        PurchaseDialog dlg = new PurchaseDialog();
        dlg.setArguments(args);
        return dlg;
    }

    private void populateSeats() {
        // Runs from a delayed post, so the fragment may already have lost its context or view. In
        // that case no rows are built and totalPrice keeps its previous value.
        if (getContext() == null || getView() == null) {
            return;
        }

        final List<SeatEntry> seatEntries = new ArrayList<>();
        // Reset before summing so a repeated run does not add onto an earlier total.
        totalPrice = 0;

        SeatEntry se;

        // Flattens steps by passengers. For example, two steps with 2 and 1 persons priced 10, 10
        // and 5 give three rows and a total of 25.
        for (JourneyStep step : steps) {
            for (TrainPerson trainPerson : step.persons) {
                se = new SeatEntry(step, trainPerson);
                seatEntries.add(se);
                totalPrice += se.price;
            }
        }

        ListView items = (ListView) getView().findViewById(R.id.item_sc_list);
        items.setDivider(null);
        items.setAdapter(new SeatAdapter(getContext(), R.layout.item_seat_checkout, seatEntries));

        // The total uses the same currency lookup and formatPrice call as each row's price, so the
        // sum and the rows show matching fraction digits and unit.
        TextView price = (TextViewPrimaryDark) getView().findViewById(R.id.d_purchase_total);
        CurrencyUnit currency = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
        price.setText(getString(R.string.d_purchase_total,
                DateFormatUtils.formatPrice(totalPrice, currency.getFractionDigits(), currency.getDisplayName())));
    }

    /**
     * The context is checked first, then the parent fragment. If neither implements
     * PurchaseListener, the attach fails with a RuntimeException that names this class and the
     * interface.
     */
    @Override
    public void onAttach(Context context) {
        Object c = context;
        super.onAttach(context);
        if (!(c instanceof PurchaseListener)) {
            if (getParentFragment() instanceof PurchaseListener)
                c = getParentFragment();
            else
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + PurchaseListener.class.getSimpleName() + " implementation.");
        }
        listener = (PurchaseListener) c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.steps = getArguments().getParcelableArrayList("argSteps");
        }
        // Set in onCreate so the no-title style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_purchase_ex, null);

        CommonButtonLightAccent btn2 = (CommonButtonLightAccent) v.findViewById(R.id.d_purchase_btn_cancel);
        btn2.setOnClickListener(cancelClickListener);

        final CommonButtonLight btn1 = (CommonButtonLight) v.findViewById(R.id.d_purchase_btn_purchase);
        btn1.setOnClickListener(purchaseClickListener);

        // Population is deferred 200 ms after inflation rather than done inline, and populateSeats
        // guards against the view being gone by then.
        v.postDelayed(this::populateSeats, 200L);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference after detach is why the purchase click checks for null and
        // otherwise only dismisses.
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public interface PurchaseListener extends BaseFragmentListener {
        void onPurchase(ArrayList<JourneyStep> journey, double totalPrice);
    }

    /**
     * Copies the values it needs when constructed. The train name is the step's.
     */
    private class SeatEntry {
        String trainName;
        String personName;
        double price;

        String departure;
        String destination;
        Date departureDate;
        Date destinationDate;

        String coach;
        String seat;

        SeatEntry(JourneyStep jS, TrainPerson tP) {
            trainName = jS.getTrainName();
            personName = tP.getNameFull();
            price = tP.price;

            departure = jS.getDepartureStation().getName();
            departureDate = jS.getDepartureDate();
            destination = jS.getDestinationStation().getName();
            destinationDate = jS.getDestinationDate();

            coach = tP.coach;
            seat = tP.seat;
        }
    }

    /**
     * Binds SeatEntry rows to item_seat_checkout views, reusing recycled rows through a
     * SeatViewHolder kept in each view's tag.
     */
    private class SeatAdapter extends ArrayAdapter<SeatEntry> {

        SeatAdapter(Context context, int resource, List<SeatEntry> objects) {
            super(context, resource, objects);
        }

        /**
         * Looks up a row's child views once per inflated row, so later binds skip findViewById.
         */
        private class SeatViewHolder {
            TextViewPrimaryDark trainName;
            TextView personName;
            TextView price;

            LabeledTextView departure;
            LabeledTextView destination;
            TextView departureDate;
            TextView destinationDate;

            LabeledTextView coach;
            LabeledTextView seat;

            SeatViewHolder(View parent) {
                trainName = (TextViewPrimaryDark) parent.findViewById(R.id.item_sc_train_name);
                personName = (TextView) parent.findViewById(R.id.item_sc_person_name);
                price = (TextView) parent.findViewById(R.id.item_sc_price);

                departure = (LabeledTextView) parent.findViewById(R.id.item_sc_departure);
                destination = (LabeledTextView) parent.findViewById(R.id.item_sc_destination);
                departureDate = (TextView) parent.findViewById(R.id.item_sc_date_departure);
                destinationDate = (TextView) parent.findViewById(R.id.item_sc_date_destination);

                coach = (LabeledTextView) parent.findViewById(R.id.item_sc_coach);
                seat = (LabeledTextView) parent.findViewById(R.id.item_sc_seat);
            }

            void bind(SeatEntry e) {
                trainName.setText(e.trainName);
                personName.setText(e.personName);
                // The currency is looked up again on each bind, so a changed currency setting
                // shows on rows bound afterwards.
                CurrencyUnit currency = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
                price.setText(DateFormatUtils.formatPrice(e.price, currency.getFractionDigits(), currency.getDisplayName()));

                departure.setText(e.departure);
                destination.setText(e.destination);
                departureDate.setText(DateFormatUtils.formatDate(e.departureDate));
                destinationDate.setText(DateFormatUtils.formatDate(e.destinationDate));

                coach.setText(e.coach);
                seat.setText(e.seat);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SeatViewHolder vh;
            View v = convertView;
            // A null convertView means there is no recycled row, so a new one is inflated and gets
            // a holder. Otherwise the holder is read back from the tag set here, so every row this
            // adapter creates carries one.
            if (v == null) {
                v  = View.inflate(getContext(), R.layout.item_seat_checkout, null);
                vh = new SeatViewHolder(v);
                v.setTag(vh);
            } else {
                vh = (SeatViewHolder) v.getTag();
            }

            SeatEntry e = getItem(position);

            vh.bind(e);

            return v;
        }
    }
}
