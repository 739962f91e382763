/*
 * Lists stops paired with travel info, showing each stop's description and its travel time rounded
 * to whole minutes. A tap on a row sends the bound stop to a StopListener through the adapter.
 * Holders are created per inflated view and reused through the view tag.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.StopListener;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;

import java.util.List;

public final class StopAdapter extends ArrayAdapter<Pair<Stop, RouteDto.RouteTravelInfo>> {

    private class StopViewHolder {

        private final TextView nameView;
        private final TextView timeView;

        /**
         * Updated on every bind so a tap reports the stop the row shows now.
         */
        private Stop stop;

        public StopViewHolder(@NonNull View root) {
            nameView = root.findViewById(R.id.item_stop_name);
            timeView = root.findViewById(R.id.item_stop_time);

            LinearLayout rowView = root.findViewById(R.id.item_stop_root);
            rowView.setOnClickListener(this::onRowClick);
        }

        private void onRowClick(View v) {

            onStopClicked(stop);
        }

        public void bind(@NonNull Pair<Stop, RouteDto.RouteTravelInfo> st) {

            this.stop = st.first;
            nameView.setText(stop.description);

            // The time is rounded half up to an int before it fills the minutes template; 4.5
            // gives 5 and 4.4 gives 4.
            int timeRound = Math.round(st.second.getTime());
            timeView.setText(timeView.getContext().getString(R.string.munites_number_template, timeRound));
        }
    }

    /**
     * Required, because onStopClicked calls it without a null check.
     */
    @NonNull private final StopListener stopCallback;

    public StopAdapter(Context context,
                       @NonNull StopListener callback,
                       List<Pair<Stop, RouteDto.RouteTravelInfo>> points
    ) {
        super(context, R.layout.item_stop, points);
        this.stopCallback = callback;
    }

    private void onStopClicked(Stop stop) {
        stopCallback.onStopSelected(stop);
    }

    @NonNull
    @Override
    public View getView(int position,
                        @Nullable View convertView,
                        @NonNull ViewGroup parent)
    {
        StopViewHolder holder;
        View root;

        if (convertView == null) {

            root = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_stop, parent, false);

            holder = new StopViewHolder(root);

        } else {

            root = convertView;
            holder = (StopViewHolder) root.getTag();
        }

        // The tag is set after binding, so the first getView for a new view stores the holder that
        // later reuse reads back.
        holder.bind(getItem(position));

        root.setTag(holder);

        return root;
    }
}
