/*
 * Describes a change-over option in the path finder: leaving one route at a stop and boarding
 * another at a stop. As a map item it supplies the transit row layout and a TransitPathHolder, and
 * it inherits the polyline and selection state.
 */
package com.garratro.billet.clientv2.map;

import android.view.View;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.PathViewHolder;
import com.garratro.billet.clientv2.di.TransitPathHolder;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;

/**
 * "Change" option in path finder
 */
public class TransitItem extends MapItem {
    public final RouteDto fromRoute;
    public final Stop fromStop;
    public final RouteDto toRoute;
    public final Stop toStop;
    /**
     * lineLimit starts at 150 in the constructor and is left for others to read or change.
     */
    public int lineLimit;

    public TransitItem(RouteDto fromRoute, Stop fromStop, RouteDto toRoute, Stop toStop) {
        this.fromRoute = fromRoute;
        this.fromStop = fromStop;
        this.toRoute = toRoute;
        this.toStop = toStop;
        lineLimit = 150;
    }

    @Override
    public PathViewHolder createHolder(View view, PathViewHolder.PathSelectListener listener) {
        // The holder is built on the view that was inflated from the layout below.
        return new TransitPathHolder(view, listener);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_path_transit;
    }
}
