/*
 * Base for path-finder list entries. Subclasses supply a row layout and a view holder, while the
 * shared fields hold the entry's map polyline, bounds, rank and selection state.
 */
package com.garratro.billet.clientv2.map;

import android.content.Context;
import android.view.View;

import com.garratro.billet.clientv2.di.PathViewHolder;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

public abstract class MapItem {
    public int normalZ;
    public int selectedZ;
    public LatLngBounds bounds;
    public boolean selected;
    public int rank;
    public Polyline marker;

    public MapItem() {
    }

    public abstract int getLayoutResId();

    public abstract PathViewHolder createHolder(View view, PathViewHolder.PathSelectListener listener);

    public void highlight(Context context) {
        if (marker != null) {
            // normalZ and selectedZ are used as colors here. A z-index of 1.2 keeps a selected
            // line above the unselected ones at 1.1, and both sit above the route overlays drawn
            // at 1.0.
            marker.setColor(selected ? selectedZ : normalZ);
            marker.setZIndex(selected ? 1.2f : 1.1f);
        }
    }
}
