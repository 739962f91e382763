/*
 * Lists the vehicles on one route, each paired with its travel info, and draws the route and the
 * segments between neighbouring vehicles on a Google map. The constructor draws the full route and
 * pauses every marker in the normal tint. A row tap goes from the row holder's onItemClick to
 * selectItem, which changes the shared selectedBus, asks the listener to frame the bus via
 * showRouteBounds, and rebuilds the two neighbour polylines. List order defines neighbours,
 * wrapping from the last item to the first. clearOverlays removes every polyline and unpauses the
 * markers.
 */
package com.garratro.billet.clientv2.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each item pairs a map marker with its travel info; neighbours are the items before and after in
 * list order, treated as a ring.
 */
public final class BusRouteAdapter extends ArrayAdapter<Pair<TransportMarker, RouteDto.RouteTravelInfo>> {
    /**
     * Receives the selected bus and the bounds built by showRouteBounds; when no listener is
     * given, no bounds are computed.
     */
    public interface MapBusListener {
        void showBusOnMap(TransportMarker transportMarker, LatLngBounds bounds);
    }

    /**
     * Used for the full route polyline and for every marker that is not selected.
     */
    private static final int colorNormal = Color.parseColor("#8B93FF");
    /**
     * Tints the polyline from the next item to the selected bus, and each row's prev arrow and
     * line.
     */
    private static final int colorPrevious = Color.parseColor("#ECAC86");
    /**
     * Tints the polyline from the selected bus to the previous item, and each row's next arrow and
     * line.
     */
    private static final int colorNext = Color.parseColor("#7AC953");
    private final BusRouteAdapter.MapBusListener mapListener;
    private final ListView listView;

    /**
     * Null means nothing is selected; row holders compare against it with equals to decide whether
     * to show their selection icon.
     */
    private TransportMarker selectedBus;
    private final GoogleMap map;

    //  Map overlays
    private Polyline selectedPolyline;
    /**
     * Both neighbour polylines exist only while a bus is selected and the list has more than one
     * item; selectItem removes and rebuilds them on every tap.
     */
    private Polyline nextPolyline;
    private Polyline prevPolyline;

    /**
     * Needs a non-empty list, because the route polyline is built from the first item's route
     * points only.
     */
    public BusRouteAdapter(ListView listView, MapBusListener mapListener, List<Pair<TransportMarker, RouteDto.RouteTravelInfo>> buses, GoogleMap map) {
        super(listView.getContext(), R.layout.item_bus, buses);
        this.mapListener = mapListener;
        selectedBus = null;
        this.listView = listView;

        this.map = map;
        this.selectedPolyline = createPolyline(buses.get(0).first.route.points, colorNormal, 1f);

        // Set default color and inactive mode for all the buses.
        for (Pair<TransportMarker, RouteDto.RouteTravelInfo> travelinfo : buses) {
            travelinfo.first.setTint(colorNormal);
            travelinfo.first.setPaused(true);
        }
    }

    /**
     * Adds the polyline to the map at once and returns its handle so callers can remove it later.
     * The alpha argument is passed as the z-index: 1 for the full route and 1.3 for neighbour
     * segments, so the segments draw above the route. The width is 5 dp converted to pixels, times
     * 1.5.
     */
    private Polyline createPolyline(List<RoutePoint> points, int color, float alpha) {
        PolylineOptions polylineOptions = new PolylineOptions();
        for (RoutePoint point : points) {
            polylineOptions.add(point.toLatLng());
        }
        polylineOptions
                .clickable(false)
                .color(color)
                .jointType(1)
                .visible(true)
                .width(ViewUtils.dpToPx(listView.getContext(), 5) * 1.5f)
                .zIndex(alpha);
        return map.addPolyline(polylineOptions);
    }

    /**
     * Handles three cases: tapping the selected bus deselects it without moving the camera;
     * tapping another bus hides the old row's icon, retints the old marker and frames the new one;
     * tapping with nothing selected selects and frames the bus.
     */
    private void selectItem(TransportMarker bus, int position) {
        if (selectedBus != null) {
            if (bus.equals(selectedBus)) {
                //      click on already selected item —— deselect it
                bus.setTint(colorNormal);
                selectedBus = null;
            } else {
                //      another bus was selected —— deselect it first
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View v = listView.getChildAt(i);
                    BusRouteViewHolder holder = (BusRouteViewHolder) v.getTag();
                    if (selectedBus.equals(holder.bus)) {
                        holder.setSelectedVisible(false);
                        break;
                    }
                }
                this.selectedBus.setTint(colorNormal);
                bus.reset();
                this.selectedBus = bus;
                showRouteBounds(bus, position);
            }
        } else {
            //  there is no selected bus, set this item as new selected and show bounds
            this.selectedBus = bus;
            bus.reset();
            showRouteBounds(bus, position);
        }

        //  reset previous and next polylines
        if (prevPolyline != null) {
            prevPolyline.remove();
            prevPolyline = null;
        }
        if (nextPolyline != null) {
            nextPolyline.remove();
            nextPolyline = null;
        }

        //  create prev/next polylines while a bus is selected
        if (selectedBus != null && getCount() > 1) {
            // Wraps at both ends. With 4 items, position 3 gives next 0 and prev 2, and position 0
            // gives prev 3.
            int currentPosition = position,
                nextPosition = position == getCount() - 1 ? 0 : currentPosition + 1,
                    prevPosition = currentPosition == 0 ? getCount() - 1 : currentPosition - 1;
            // Collects the route points from the next item's current point to this bus's current
            // point. The two inserts at index 0 leave the next item's live coordinates first, then
            // its current route point. Appending the bus's live coordinates makes the line run
            // from vehicle to vehicle.
            List<RoutePoint> points = bus.route.getPointsBetween(getItem(nextPosition).first.getCurrentPoint(), bus.getCurrentPoint())
                    ;
            points.add(0, getItem(nextPosition).first.getCurrentPoint());
            RoutePoint position1 = new RoutePoint(0,
                    0, 0
                    , getItem(nextPosition).first.currentPosition.latitude, getItem(nextPosition).first.currentPosition.longitude
                    , 0f, 0);
            points.add(0, position1);
            RoutePoint point1 = new RoutePoint(0,
                    0, 0
                    , bus.currentPosition.latitude, bus.currentPosition.longitude
                    , 0f, 0);
            points.add(point1);
            prevPolyline = createPolyline(points, colorPrevious, 1.3f);
            // Mirror of the segment above, from this bus's live position along the route to the
            // previous item's live position.
            List<RoutePoint> points1 = bus.route.getPointsBetween(bus.getCurrentPoint(), getItem(prevPosition).first.getCurrentPoint());
            points1.add(0, bus.getCurrentPoint());
            RoutePoint position0 = new RoutePoint(0,
                    0, 0
                    , bus.currentPosition.latitude, bus.currentPosition.longitude
                    , 0f, 0);
            points1.add(0, position0);
            RoutePoint point0 = new RoutePoint(0,
                    0, 0
                    , getItem(prevPosition).first.currentPosition.latitude, getItem(prevPosition).first.currentPosition.longitude
                    , 0f, 0);
            points1.add(point0);
            nextPolyline = createPolyline(points1, colorNext, 1.3f);
        }
    }

    /**
     * Frames the bus together with its previous and next items, wrapping like selectItem does.
     */
    private void showRouteBounds(TransportMarker bus, int position) {
        if (mapListener == null) {
            //      disabled
            return;
        }

        int positionPrev = position == 0 ? getCount() - 1 : position - 1;
        int postitionNext =  position == getCount() - 1 ? 0 : position + 1;
        //  bounds covering the bus and its neighbours
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(getItem(positionPrev).first.currentPosition)
                .include(getItem(postitionNext).first.currentPosition)
                .include(bus.currentPosition)
                .build();

        //   extend bounds to the south
        double latRatio = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
        double lngRatio = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);
        double optimalRatio = latRatio > lngRatio ? lngRatio * 1.5d : lngRatio;

        LatLng latLng = new LatLng(bounds.southwest.latitude - optimalRatio, bounds.northeast.longitude);
        LatLngBounds finalBounds = new LatLngBounds.Builder()
                .include(bounds.northeast)
                .include(bounds.southwest)
                .include(latLng)
                .build();
        mapListener.showBusOnMap(bus, finalBounds);
    }

    /**
     * Each field is set to null after removal, so repeated calls skip what is already gone.
     * Markers are reset and unpaused, reversing the pause set in the constructor.
     */
    public void clearOverlays() {
        //      clear map
        //  previous and next routes
        if (prevPolyline != null) {
            prevPolyline.remove();
            prevPolyline = null;
        }
        if (nextPolyline != null) {
            nextPolyline.remove();
            nextPolyline = null;
        }
        //  selected route
        if (selectedPolyline != null) {
            selectedPolyline.remove();
            selectedPolyline = null;
        }
        //      buses
        Set<TransportMarker> buses = getBuses();
        for (TransportMarker b : buses) {
            b.reset();
            b.setPaused(false);
        }
    }

    /**
     * The row receives two time and distance pairs. The first comes from this item's travel info
     * and fills the prev fields. The second comes from the previous item's info, wrapping so that
     * row 0 of 3 uses item 2, and fills the next fields.
     */
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        BusRouteViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bus_dispatch, parent, false);
            holder = new BusRouteViewHolder(convertView);
        } else {
            holder = (BusRouteViewHolder) convertView.getTag();
        }

        final TransportMarker bus = getItem(position).first;
        int time = Math.round(getItem(  position == 0 ? getCount() - 1 : position - 1).second.getTime());
        int distance = Math.round(getItem(  position == 0 ? getCount() - 1 : position - 1).second.getDistance());
        holder.bind(bus, Math.round(getItem(  position).second.getTime()),
                Math.round(getItem(  position).second.getDistance()), time, distance);
        // The position is refreshed on every bind so that a recycled row selects its current index
        // on click.
        holder.position = position;
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * The set collapses markers that are equal, so its size can be smaller than getCount().
     */
    public Set<TransportMarker> getBuses() {
        Set<TransportMarker> set = new HashSet<>();
        for (int i = 0; i < getCount(); i++) {
            set.add(getItem(i).first);
        }
        return set;
    }

    /**
     * Reads stops from the first item's route only, so the list must not be empty.
     */
    public Set<Stop> getStops() {
        return new HashSet<>(getItem(  0).first.route.stops);
    }

    /**
     * One holder per inflated row, kept in the row's tag. As an inner class it reads selectedBus
     * and calls selectItem directly.
     */
    private class BusRouteViewHolder {

        private final TextView numberView;
        private final TextView prevTime;
        private final TextView prevDistance;
        private final TextView nextTime;
        private final TextView nextDistance;
        private final ImageView selectionIcon;
        private TransportMarker bus;
        private int position;

        /**
         * The arrows and lines are tinted once, when the row is created. The selection icon starts
         * hidden and the click listener is set on the root layout.
         */
        public BusRouteViewHolder(View itemView) {
            ((ImageView) itemView.findViewById(R.id.item_bus_dispatch_arrow_prev)).setColorFilter(colorPrevious);
            ((ImageView) itemView.findViewById(R.id.item_bus_dispatch_arrow_next)).setColorFilter(colorNext);
            itemView.findViewById(R.id.item_bus_dispatch_line_prev).setBackgroundColor(colorPrevious);
            itemView.findViewById(R.id.item_bus_dispatch_line_next).setBackgroundColor(colorNext);

            prevTime = itemView.findViewById(R.id.item_bus_dispatch_time_prev);
            prevDistance = itemView.findViewById(R.id.item_bus_dispatch_distance_prev);
            nextTime = itemView.findViewById(R.id.item_bus_dispatch_time_next);
            nextDistance = itemView.findViewById(R.id.item_bus_dispatch_distance_next);

            numberView = itemView.findViewById(R.id.item_bus_dispatch_number);
            selectionIcon = itemView.findViewById(R.id.item_bus_dispatch_selection);
            selectionIcon.setVisibility(View.INVISIBLE);

            ((LinearLayout) itemView.findViewById(R.id.item_bus_root)).setOnClickListener(this::onItemClick);
        }

        /**
         * Runs after selectItem, so tapping the selected bus a second time hides this row's icon.
         */
        private void onItemClick(View view) {
            selectItem(bus, position);
            setSelectedVisible(bus.equals(selectedBus));
        }

        private void setSelectedVisible(boolean visible) {
            if (!visible) {
                selectionIcon.setVisibility(View.INVISIBLE);
            } else {
                ViewUtils.changeVisibility(selectionIcon, View.VISIBLE);
            }
        }

        /**
         * Distances are divided by 1000 before they fill the kilometres template; for example,
         * 2350 becomes 2.35 and is formatted with 1 as the second argument. Times fill the minutes
         * template unchanged.
         */
        public void bind(TransportMarker bus, int time, int distance0, int time1, int distance1) {
            this.bus = bus;
            numberView.setText(bus.getServicePointName());

            //      set icon drawable
            if (selectionIcon.getDrawable() == null) {
                if (ClientSettings.getInstance().isTrolleybusType(bus.getTransportType()))
                    selectionIcon.setImageResource(R.mipmap.ic_trolley_white_128px);
                else if (ClientSettings.getInstance().isTramType(bus.getTransportType()))
                    selectionIcon.setImageResource(R.mipmap.ic_tram_white_128px);
                else selectionIcon.setImageResource(R.mipmap.ic_bus_white_128px);
            }

            setSelectedVisible(bus.equals(selectedBus));
            prevDistance.setText(prevDistance.getContext().getString(R.string.kilometers_template, DateFormatUtils.formatNumber(distance0 / 1000.0, 1)));
            prevTime.setText(prevTime.getContext().getString(R.string.munites_number_template, time));
            nextDistance.setText(nextDistance.getContext().getString(R.string.kilometers_template, DateFormatUtils.formatNumber(distance1 / 1000.0, 1)));
            nextTime.setText(nextTime.getContext().getString(R.string.munites_number_template, time1));
        }
    }
}
