/*
 * Lists routes from a RouteRepository in its sorted order and keeps the chosen routes in a
 * RouteOverlays store that draws them on the GoogleMap. Each row's RouteItemHolder reports back
 * through this adapter as its RouteListener. A selection change refreshes only the matching
 * on-screen row and then calls the callbacks. Map queries for visible buses, bounds and stops go
 * straight to the overlay store, so they reflect the current selection.
 */
package com.garratro.billet.clientv2.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.RouteCallbacks;
import com.garratro.billet.clientv2.di.RouteItemHolder;
import com.garratro.billet.clientv2.di.RouteListener;
import com.garratro.billet.clientv2.map.RouteOverlays;
import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.network.RouteRepository;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Set;

public final class RouteAdapter extends ArrayAdapter<RouteDto>
        implements RouteListener
{

    /**
     * Owns the selection state and the color given to each selected route; every map-related
     * answer here comes from it.
     */
    private final RouteOverlays routeStore;

    @NonNull private final GoogleMap map;
    @NonNull private final RouteCallbacks callbacks;
    @NonNull private final RouteRepository routeList;
    @NonNull private final ListView listView;

    public RouteAdapter(@NonNull ListView listView,
                        @NonNull RouteCallbacks cb,
                        @NonNull RouteRepository routes,
                        @NonNull GoogleMap routeMap)
    {
        super(listView.getContext(),
                R.layout.item_route,
                routes.getSortedRoutes()
        );

        this.routeStore = RouteOverlays.create(listView.getContext());
        this.map = routeMap;
        this.callbacks = cb;
        this.listView = listView;
        this.routeList = routes;
    }

    /**
     * Searches only the rows currently on screen and refreshes the first one whose holder's route
     * equals the given route. Rows off screen pick up the change when getView binds them again.
     * Nothing happens for null, or when the ListView's adapter is not a RouteAdapter, such as a
     * wrapper.
     */
    private void refreshRow(@Nullable RouteDto refreshRoute) {

        if (refreshRoute != null &&
            listView.getAdapter() instanceof RouteAdapter)
        {
            for (int i = 0; i < listView.getChildCount(); i++) {

                View cView = listView.getChildAt(i);
                RouteItemHolder cHolder = (RouteItemHolder) cView.getTag();

                if (cHolder == null) continue;

                if (cHolder.getRoute().equals(refreshRoute)) {
                    cHolder.refresh();

                    return;
                }

            }
        }
    }

    /**
     * A route with no buses only reports the error text through onPageChanged and keeps the
     * current selection. Otherwise the selection is cleared and its rows are refreshed before the
     * route click is reported.
     */
    @Override
    public void onRouteOpen(@NonNull RouteDto route) {

        if (callbacks == null) return;

        if (route.buses.size() < 1) {

            callbacks.onPageChanged(R.string.error_no_buses_on_route);
            return;
        }

        clearSelection();
        routeStore.clear();
        callbacks.onRouteClick(route);

    }

    /**
     * The route's new index is read from the repository's sorted list after the favorite change,
     * then the row is moved there. For example, if favoriting moves a route from 7 to 0, it is
     * removed, inserted at 0, and the list scrolls to 0.
     */
    @Override
    public void onRouteEdit(@NonNull RouteDto route) {

        routeList.setFavorite(route);


        int indexOfElement = routeList.getSortedRoutes().indexOf(route);
        remove(route);
        insert(route, indexOfElement);

        listView.smoothScrollToPosition(indexOfElement);
    }

    /**
     * Clears and refreshes the selection before reporting the long click, just as onRouteOpen
     * does.
     */
    @Override
    public void onRouteDelete(@NonNull RouteDto route) {

        if (callbacks == null) return;

        clearSelection();
        routeStore.clear();

        callbacks.onRouteLongClick(route);
    }

    @Override
    public int getRouteCount() {

        return routeStore.getSelectedCount();
    }

    /**
     * Returns the overlay store's color for the route, not a position in this list.
     */
    @Override
    public int indexOfRoute(@NonNull RouteDto route) {

        return routeStore.getColor(route);
    }

    /**
     * Toggles the route. select may return a different instance, and that instance is used to find
     * the row to refresh; the callbacks are told to refresh in both cases.
     */
    @Override
    public void onRouteSelected(@NonNull RouteDto r) {

        if (routeStore.isSelected(r)) {

            routeStore.deselect(r);

        } else {

            r = routeStore.select(r, map);
        }

        refreshRow(r);

        callbacks.onRefresh();
    }

    /**
     * Clears the selected routes and refreshes their rows.
     */
    public void clearSelection() {

        // clear returns the routes that were selected, so their rows can lose the selected look.
        List<RouteDto> selected = routeStore.clear();

        for (RouteDto r: selected) {
            refreshRow(r);
        }
    }

    @Override
    public long getItemId(int position) {

        return getItem(position).id;
    }

    /**
     * The holder is created once per inflated row and stored as its tag; recycled rows reuse it
     * and are just rebound.
     */
    @NonNull
    @Override
    public View getView(int position,
                        @Nullable View convertView,
                        @NonNull ViewGroup parent)
    {
        RouteItemHolder holder;
        View root;

        RouteDto rItem = getItem(position);

        if (convertView == null) {

            root = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_route, parent, false);

            holder = new RouteItemHolder(root, this);
            root.setTag(holder);

        } else {

            root = convertView;
            holder = (RouteItemHolder) root.getTag();
        }

        holder.bindRoute(rItem);

        return root;
    }

    /**
     * Filtering of the given markers is done by the overlay store, limited to selected routes when
     * onlySelected is set.
     */
    @Nullable
    public Set<TransportMarker> getVisibleBuses(List<TransportMarker> trueBuses, boolean onlySelected) {

        return routeStore.filterMarkers(trueBuses, onlySelected);
    }

    @Nullable
    public LatLngBounds getBounds(boolean onlySelected) {

        return routeStore.getBounds(onlySelected);
    }

    @Nullable
    public Set<Stop> getSelectedStops() {

        return routeStore.getStops();
    }

    public boolean hasSelection() {

        return !routeStore.isEmpty();
    }
}
