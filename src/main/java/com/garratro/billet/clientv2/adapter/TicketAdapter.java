/*
 * Lists train tickets by inflating item_ticket_train for each row and caching a TicketHolder in
 * the row's tag. bind fills the holder's views from a TrainTicket. The QR, share, open and return
 * buttons pass the holder's current ticket to the TicketListener. The ticket field is replaced on
 * every bind, so a click reports the ticket last bound to that recycled row.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.ImageButtonPrimaryDark;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

import java.text.ParseException;
import java.util.List;

public final class TicketAdapter extends ArrayAdapter<TrainTicket> {

    /**
     * Callbacks for the four per-ticket buttons; each receives the ticket shown in the row that
     * was tapped.
     */
    public interface TicketListener {
        void showQr(TrainTicket ticket);
        void returnTicket(TrainTicket ticket);
        void share(TrainTicket ticket);
        void openTicket(TrainTicket ticket);
    }

    /**
     * The click handlers use this without a null check, so it must be non-null whenever a button
     * can be pressed.
     */
    private final TicketListener listener;

    public TicketAdapter(Context context, TicketListener listener, List<TrainTicket> tickets) {
        super(context, R.layout.item_account, tickets);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TicketHolder holder;

        // A new row gets a holder that looks up its views once; a recycled row reuses the holder
        // kept in its tag.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_train, parent, false);

            holder = new TicketHolder(view);
        } else {
            holder = (TicketHolder) view.getTag();
        }

        holder.bind(getItem(position));
        view.setTag(holder);

        return view;
    }

    public class TicketHolder {

        /**
         * Language code from the app_lang string resource, passed to getLocalizedName so station
         * names follow the app language.
         */
        private final String language;

        private final LabeledTextView purchaseDate;

        private final LabeledTextView departureStation;
        private final LabeledTextView destinationStation;

        private final TextView departureTime;
        private final TextView destinationTime;

        private final LabeledTextView train;
        private final LabeledTextView coach;
        private final LabeledTextView seat;

        private final LabeledTextView passenger;

        private final TextView price;

        private final TextView returnedLabel;

        /**
         * Set in bind and read by the click handlers, so it is null until the first bind.
         */
        private TrainTicket ticket;

        public TicketHolder(View root) {
            language = root.getContext().getString(R.string.app_lang);

            purchaseDate = root.findViewById(R.id.item_ticket_purchase_date);

            departureStation = root.findViewById(R.id.item_travel_departure_station);
            destinationStation = root.findViewById(R.id.item_travel_destination_station);

            departureTime = root.findViewById(R.id.item_travel_departure_time);
            destinationTime = root.findViewById(R.id.item_travel_destination_time);

            train = root.findViewById(R.id.item_travel_train);
            coach = root.findViewById(R.id.item_travel_coach);
            seat = root.findViewById(R.id.item_travel_seat);

            passenger = root.findViewById(R.id.item_travel_passenger);

            price = root.findViewById(R.id.item_travel_price);

            ((ImageButtonPrimaryDark) root.findViewById(R.id.item_ticket_btn_qr)).setOnClickListener(this::onQrClick);
            ((ImageButtonAccent) root.findViewById(R.id.item_ticket_btn_share)).setOnClickListener(this::onShareClick);
            ((ImageButtonAccent) root.findViewById(R.id.item_ticket_btn_open)).setOnClickListener(this::onOpenClick);
            ((ImageButtonAccent) root.findViewById(R.id.item_ticket_btn_return)).setOnClickListener(this::onReturnClick);

            returnedLabel = root.findViewById(R.id.item_ticket_returned);
        }

        private void onQrClick(View view) {
            listener.showQr(ticket);
        }

        private void onShareClick(View view) {
            listener.share(ticket);
        }

        private void onOpenClick(View view) {
            listener.openTicket(ticket);
        }

        private void onReturnClick(View view) {
            listener.returnTicket(ticket);
        }

        public void bind(TrainTicket item) {
            ticket = item;

            String createdDate = item.createdDate;
            try {
                // The raw date is reformatted for display; if parsing fails, the raw string is
                // shown unchanged.
                createdDate = DateFormatUtils.formatDate(DateFormatUtils.parseDate(createdDate));
            } catch (ParseException ignored) {}

            // The template gets the formatted date and an empty string as its second argument.
            String purchaseDateText = purchaseDate.getContext().getString(R.string.date_and_ticket_template,
                    createdDate, "");

            purchaseDate.setText(purchaseDateText);

            // from, to, train, coach, seat and params are used without checks; only person is
            // treated as optional.
            departureStation.setText(ticket.from.getLocalizedName(language));
            destinationStation.setText(ticket.to.getLocalizedName(language));

            String timeStart = item.timeStart;
            try {
                // Same fallback as the purchase date: if parsing fails, the raw time string is
                // shown.
                timeStart = DateFormatUtils.formatTime(DateFormatUtils.parseDate(ticket.timeStart));
            } catch (ParseException ignored) {}
            departureTime.setText(timeStart);

            String timeFinish = item.timeFinish;
            try {
                timeFinish = DateFormatUtils.formatTime(DateFormatUtils.parseDate(ticket.timeFinish));
            } catch (ParseException ignored) {}
            destinationTime.setText(timeFinish);

            train.setText(ticket.train.name);
            coach.setText(ticket.coach.name);
            seat.setText(ticket.seat.number);

            if (ticket.person != null) {
                passenger.setText(ticket.person.getNameFull());
            } else {
                // Cleared explicitly so a recycled row does not keep the previous ticket's
                // passenger.
                passenger.setText("");
            }

            CurrencyUnit currencyUnit = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
            // The cost comes in hundredths of the currency unit
            double amount = Double.parseDouble(ticket.params.cost) / 100.0;
            price.setText(DateFormatUtils.formatAmount(amount, currencyUnit.getFractionDigits(), currencyUnit.getDisplayName()));

            // Status 5 marks a returned ticket
            if (item.act_status == 5) {
                // Visibility is set in both branches so a recycled row's label always matches the
                // current ticket.
                returnedLabel.setVisibility(View.VISIBLE);
            } else {
                returnedLabel.setVisibility(View.GONE);
            }
        }
    }
}
