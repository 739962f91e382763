/*
 * Shows trip and transit map items, each with its own row layout and holder type. The constructor
 * gives each item its list index as rank and clears every selection. Holders report taps to
 * onPathSelected, which tracks one selected index (-1 for none), tells the listener the new and
 * previous index, and unselects and re-highlights the old item.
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

import com.garratro.billet.clientv2.di.PathViewHolder;
import com.garratro.billet.clientv2.di.TransitPathHolder;
import com.garratro.billet.clientv2.di.TripPathHolder;
import com.garratro.billet.clientv2.map.MapItem;
import com.garratro.billet.clientv2.map.TransitItem;
import com.garratro.billet.clientv2.map.TripItem;

import java.util.List;

public final class PathTransitAdapter extends ArrayAdapter<MapItem> implements PathViewHolder.PathSelectListener {
    /**
     * -1 means no item is selected.
     */
    private int selectedPosition = -1;
    //  listener for transit selection callbacks
    private final TransitSelectionListener listener;

    public PathTransitAdapter(Context context, List<MapItem> items, TransitSelectionListener l) {
        super(context, R.layout.item_path_transit, items);
        this.listener = l;
        //      reset all rankings and selection states
        for (int i = 0; i < items.size(); i++) {
            items.get(i).rank = i;
            items.get(i).selected = false;
        }
    }

    /**
     * Example: with 2 selected, tapping 5 unselects and highlights item 2, reports (5, 2) and
     * stores 5. Tapping 5 again reports (-1, -1) and clears the stored index back to -1.
     */
    @Override
    public void onPathSelected(int position) {
        if (selectedPosition == -1) {
            //  previous position was not set
            listener.onTransitSelected(position, -1);
        } else {
            if (position != selectedPosition) {
                getItem(selectedPosition).selected = false;
                getItem(selectedPosition).highlight(getContext());
                //      another item was selected earlier
                listener.onTransitSelected(position, selectedPosition);
            } else {
                //      clicked already selected item
                listener.onTransitSelected(-1, -1);
                selectedPosition = -1;
                return;
            }
        }
        selectedPosition = position;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        PathViewHolder holder;
        MapItem item = getItem(position);
        // A recycled view is reused only when its holder type matches the item type; otherwise the
        // item's own layout is inflated and the item creates its own holder.
        if (convertView == null || !(convertView.getTag() instanceof TripPathHolder && item instanceof TripItem
                || convertView.getTag() instanceof TransitPathHolder && item instanceof TransitItem)) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(item.getLayoutResId(), parent, false);
            holder = item.createHolder(convertView, this);
        } else {
            holder = (PathViewHolder) convertView.getTag();
        }

        holder.bind(item);
        convertView.setTag(holder);
        return convertView;
    }

    public interface TransitSelectionListener {
        void onTransitSelected(int position, int prevPosition);
    }


}
