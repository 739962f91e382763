/*
 * Lists train passengers and lets the user toggle each one. The selected flag lives on the
 * TrainPerson itself, so it outlasts the row views, and getSelectedPassengers reads it back.
 */
package com.garratro.billet.clientv2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class PassengerAdapter extends ArrayAdapter<TrainPerson> {
    public PassengerAdapter(Context context, List<TrainPerson> passengers) {
        super(context, R.layout.item_profile, passengers);
    }

    @SuppressLint("ViewHolder")
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Every call inflates a fresh row instead of reusing convertView, so the click lambda
        // always captures this row's own view.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_passenger, parent, false);

        TrainPerson passenger = getItem(position);
        TextView nameView = v.findViewById(R.id.item_passemger_name);
        nameView.setText(passenger.getNameFull());
        v.findViewById(R.id.item_passemger_check).setVisibility(passenger.selected ? View.VISIBLE : View.INVISIBLE);

        v.setOnClickListener(view -> {
            onPassengerClick(v, position, view);
        });
        return v;
    }

    private void onPassengerClick(View root, int position, View itemView) {
        togglePassenger(root, position);
    }

    /**
     * Flips the model flag first and then updates the check icon in the row that was tapped; a
     * null item is ignored.
     */
    private void togglePassenger(View view, int position) {
        TrainPerson passenger = getItem(position);
        if (passenger == null) return;
        passenger.selected = !passenger.selected;
        ViewUtils.changeVisibility(view.findViewById(R.id.item_passemger_check), passenger.selected
                ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns the selected passengers in list order, skipping nulls; with none selected the list
     * is empty.
     */
    public List<TrainPerson> getSelectedPassengers() {
        List<TrainPerson> result = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) != null && getItem(i).selected) {
                result.add(getItem(i));
            }
        }
        return result;
    }
}
