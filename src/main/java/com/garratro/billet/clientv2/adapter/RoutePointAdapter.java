/*
 * Lists a route's points, each with its sequence number and rounded distance to the next point. On
 * construction it also draws the route on the GoogleMap as a red line with a small dot marker on
 * every point. Row clicks report the bound point to an optional listener. The rows work on a copy
 * of the points, while drawing uses the list that was passed in. clearMap removes the line and the
 * markers from the map.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class RoutePointAdapter extends ArrayAdapter<RoutePoint> {

    public interface RoutePointListener {

        void onRoutePointSelected(RoutePoint point);
    }

    /**
     * Keeps the bound point so a click reports the row's current point even after the view is
     * reused.
     */
    private class RoutePointViewHolder {

        private final TextView seqNoView;
        private final TextView distanceView;

        private RoutePoint point;

        public RoutePointViewHolder(@NonNull View root) {
            seqNoView = root.findViewById(R.id.item_route_point_seqno);
            distanceView = root.findViewById(R.id.item_route_point_distance);

            LinearLayout rowView = root.findViewById(R.id.item_bus_root);
            rowView.setOnClickListener(this::onRootClick);
        }

        private void onRootClick(View v) {

            onPointClicked(point);
        }

        public void bind(@NonNull RoutePoint p) {

            this.point = p;

            seqNoView.setText(String.valueOf(p.seqno));

            // The distance is rounded to whole units before formatting; for example, 123.6 becomes
            // 124.
            long dist = Math.round(p.distanceToNext);

            distanceView.setText(DateFormatUtils.formatDistance(dist));
        }
    }

    @Nullable private final RoutePointListener listener;
    private final List<RoutePoint> points;
    /**
     * Every marker added by drawRoute; clearMap and any later drawRoute call remove each of them
     * from the map.
     */
    private final List<Marker> markers = new LinkedList<>();

    /**
     * Null until drawRoute first runs.
     */
    private Polyline routePolyline;

    /**
     * Constructs the adapter and draws the route line and point markers on the map.
     */
    public RoutePointAdapter(Context context,
                      @Nullable RoutePointListener listener,
                      List<RoutePoint> points,
                      @NonNull GoogleMap gmap)
    {
        // The rows keep their own copy of the points, so clearing the adapter leaves the route's
        // list as it is.
        super(context, R.layout.item_route_point, new ArrayList<>(points));
        this.listener = listener;
        this.points = points;

        drawRoute(context, gmap);
    }

    /**
     * Removes any earlier line, then draws a 4 dp red line through the points in list order, with
     * a 12 dp dot centered on each point. The z-index of the markers, 111, is above the line's
     * 110, so the dots stay on top. The stop drawable must be a BitmapDrawable or the cast throws.
     */
    private void drawRoute(@NonNull Context ctx,
                           @NonNull GoogleMap gmap)
    {
        if (routePolyline != null) {
            routePolyline.remove();
        }

        int polylineWidth = ViewUtils.dpToPx(ctx, 4);

        PolylineOptions routeMap = new PolylineOptions();

        for (RoutePoint point: points) {

            routeMap.add(point.toLatLng());
        }

        routeMap.clickable(false)
                .color(Color.RED)
                .jointType(1)
                .visible(true)
                .width(polylineWidth)
                .zIndex(110F);

        routePolyline = gmap.addPolyline(routeMap);

        for (Marker m: markers) {

            m.remove();
        }

        Drawable drawable =
                ViewUtils.getDrawable(ctx, R.mipmap.marker_stop_normal_dot_red);

        Bitmap bm = ((BitmapDrawable) drawable).getBitmap();

        int markerSize = ViewUtils.dpToPx(ctx, 12);
        bm = Bitmap.createScaledBitmap(bm, markerSize, markerSize, true);

        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromBitmap(bm);

        for (RoutePoint rp: points) {

            MarkerOptions marker = new MarkerOptions()
                    .anchor(0.5F, 0.5F)
                    .draggable(false)
                    .rotation(0F)
                    .icon(icon)
                    .zIndex(111F)
                    .position(rp.toLatLng());

            markers.add(gmap.addMarker(marker));
        }
    }

    private void onPointClicked(RoutePoint p) {

        if (listener != null) {
            listener.onRoutePointSelected(p);
        }
    }

    /**
     * Removes the drawn items from the map but keeps the rows; the adapter can be cleared
     * separately.
     */
    public void clearMap() {

        if (routePolyline != null) {
            routePolyline.remove();
        }

        for (Marker m: markers) {
            m.remove();
        }
    }

    /**
     * The holder is stored as the tag after every bind, so a reused view always yields the holder
     * made for it.
     */
    @NonNull
    @Override
    public View getView(int position,
                        @Nullable View convertView,
                        @NonNull ViewGroup parent)
    {
        RoutePointViewHolder holder;
        View root;

        if (convertView == null) {

            root = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_route_point, parent, false);

            holder = new RoutePointViewHolder(root);

        } else {

            root = convertView;
            holder = (RoutePointViewHolder) root.getTag();
        }

        holder.bind(getItem(position));

        root.setTag(holder);

        return root;
    }
}
