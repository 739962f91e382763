/*
 * Abstract row for a MapItem. bind stores the item and calls the subclass's refresh. A tap on the
 * root then flips the item's selected flag, refreshes again and reports its rank to an optional
 * PathSelectListener.
 */
package com.garratro.billet.clientv2.di;

import android.view.View;
import android.widget.LinearLayout;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.map.MapItem;

public abstract class PathViewHolder {

    private final LinearLayout rootView;
    private final PathSelectListener listener;
    protected MapItem pathItem;

    public PathViewHolder(View view, PathSelectListener listener) {
        rootView = view.findViewById(R.id.item_path_base_root);
        this.listener = listener;
    }

    private void onRootClick(MapItem pathItem, View view) {
        pathItem.selected = !pathItem.selected;
        refresh();

        if (listener != null) {
            listener.onPathSelected(pathItem.rank);
        }
    }

    public MapItem getItem() {
        return pathItem;
    }

    public abstract void refresh();

    public void bind(MapItem pathItem) {
        this.pathItem = pathItem;

        refresh();

        // The lambda captures this bind's item, and each bind replaces the previous click
        // listener.
        rootView.setOnClickListener(view -> onRootClick(pathItem, view));
    }

    public interface PathSelectListener {
        void onPathSelected(int rank);
    }
}
