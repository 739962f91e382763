/*
 * Shows a list of train passengers through PassengerSeatHolder rows, creating one holder per
 * inflated view and giving it the JourneyStep callback for seat actions.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.PassengerSeatHolder;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;

import java.util.List;

public final class SeatAdapter extends ArrayAdapter<TrainPerson> {

    private final JourneyStep seatCallback;

    public SeatAdapter(Context context,
                       List<TrainPerson> passengers,
                       JourneyStep callback)
    {
        // The text view id tells ArrayAdapter where a row's name goes, but the getView below does
        // all the binding itself.
        super(context, R.layout.item_seat, R.id.item_seat_name, passengers);
        this.seatCallback = callback;
    }

    @NonNull
    @Override
    public View getView(int position,
                        @Nullable View convertView,
                        @NonNull ViewGroup parent)
    {
        PassengerSeatHolder holder;
        View root;

        if (convertView == null) {

            root = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_seat, parent, false);

            holder = new PassengerSeatHolder(root, seatCallback);
            root.setTag(holder);

        } else {

            root = convertView;
            holder = (PassengerSeatHolder) root.getTag();
        }

        // A null item leaves the reused view showing whatever it was bound to before.
        TrainPerson person = getItem(position);
        if (person != null) {

            holder.bind(person);
        }

        return root;
    }
}
