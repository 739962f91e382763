/*
 * Lists pairs of a TransportMarker and its RouteTravelInfo as item_bus rows, showing an icon taken
 * from the marker's route code, its service point name and the travel time rounded to whole
 * minutes. Tapping a row hands that row's marker to the BusSelectionListener given at
 * construction. Rows are recycled through a BusViewHolder kept in each view's tag.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.RouteDto;

import java.util.List;

public final class BusAdapter extends ArrayAdapter<Pair<TransportMarker, RouteDto.RouteTravelInfo>> {

    /**
     * This is an inner class rather than a static one, so a row click can reach the adapter's
     * listener through notifyBusSelected.
     */
    private class BusViewHolder {
        private final ImageView typeIcon;
        private final TextView numberText;
        private final TextView timeText;
        private TransportMarker route;

        public BusViewHolder(View v) {
            typeIcon = (ImageView) v.findViewById(R.id.item_bus_type_icon);
            numberText = (TextView) v.findViewById(R.id.item_bus_number);
            timeText = (TextView) v.findViewById(R.id.item_bus_time);
            // The listener is installed once per inflated row and reads route at tap time, so a
            // recycled row reports the item it was last bound to.
            v.<LinearLayout>findViewById(R.id.item_bus_root).setOnClickListener(vv -> onRowClick(vv));
        }

        private void onRowClick(View v) {
            notifyBusSelected(route);
        }

        public void bind(Pair<TransportMarker, RouteDto.RouteTravelInfo> b) {
            route = b.first;
            typeIcon.setImageResource(b.first.getRouteCode());
            numberText.setText(b.first.getServicePointName());
            // Math.round rounds half up to an int: 4.5 becomes 5 and 4.49 becomes 4.
            int roundedTime = Math.round(b.second.getTime());
            timeText.setText(timeText.getContext().getString(R.string.munites_number_template, roundedTime));
        }
    }

    public interface BusSelectionListener {
        void onBusSelected(TransportMarker bus);
    }

    private final BusSelectionListener listener;

    public BusAdapter(Context context, BusSelectionListener listener, List<Pair<TransportMarker, RouteDto.RouteTravelInfo>> buses) {
        super(context, R.layout.item_bus, buses);
        this.listener = listener;
    }

    private void notifyBusSelected(TransportMarker bus) {
        listener.onBusSelected(bus);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        BusViewHolder vh;
        if (convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_bus, parent, false);
            vh = new BusViewHolder(v);
        } else {
            v = convertView;
            vh = (BusViewHolder) convertView.getTag();
        }
        Pair<TransportMarker, RouteDto.RouteTravelInfo> b = getItem(position);
        vh.bind(b);
        v.setTag(vh);
        return v;
    }
}
