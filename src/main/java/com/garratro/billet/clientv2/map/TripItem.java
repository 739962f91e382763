/*
 * Describes one ride on a route between a start stop and an end stop in the path finder. As a map
 * item it supplies the trip row layout and a TripPathHolder.
 */
package com.garratro.billet.clientv2.map;

import android.view.View;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.PathViewHolder;
import com.garratro.billet.clientv2.di.TripPathHolder;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;

/**
 * Option typing "Ride from to" in path finder.
 */

public class TripItem extends MapItem {
    public RouteDto route;
    public Stop startStop;
    public Stop endStop;
    /**
     * index is not set by the constructor, so it stays 0 until a caller assigns it.
     */
    public int index;

    public TripItem(RouteDto route, Stop start, Stop finish) {
        super();
        startStop = start;
        endStop = finish;
        this.route = route;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_path_trip;
    }

    @Override
    public PathViewHolder createHolder(View view, PathViewHolder.PathSelectListener listener) {
        // The holder is built on the view inflated from item_path_trip.
        return new TripPathHolder(view, listener);
    }
}
