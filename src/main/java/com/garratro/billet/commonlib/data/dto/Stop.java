/*
 * Represents a transit stop that is both a stored entity and the owner of its own markers on a
 * GoogleMap. fromDto filters server JSON and builds stops from it. showMapMarker and setState keep
 * one icon marker whose image and z order follow the StopState. Icons are scaled once and cached
 * by resource id in a static map shared by every Stop. showInfoWindow draws the route name, the
 * description and up to three transport arrival times into a bitmap and shows it as a second
 * marker above the stop. The static overrides clear that cache, and the remove methods take both
 * markers off the map.
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.MapIcons;
import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.network.RouteRepository;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.objectbox.annotation.Entity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public final class Stop implements Comparable<Stop> {

    /**
     * Each state supplies an icon and a z index. A higher z index draws on top, so SELECTED (0.3)
     * covers PATH_END, PATH_START and NORMAL. The icon for NORMAL is never read, because the
     * callers use getIconRes() for that state so the override can apply.
     */
    public enum StopState {
        NORMAL(MapIcons.markerDefault, 0.0f),
        PATH_START(MapIcons.markerPathStart, 0.1f),
        PATH_END(MapIcons.markerPathEnd, 0.2f),
        SELECTED(MapIcons.markerSelected, 0.3f);

        private final float zIndex;
        private final int iconRes;

        StopState(int iconRes, float zIndex) {
            this.zIndex = zIndex;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public float getZIndex() {
            return zIndex;
        }
    }

    /**
     * Default width and height of the marker in dp, used until a positive size override is set.
     */
    private final static int MARKER_SIZE_DP = 15;
    /**
     * Centers the stop icon on its coordinate.
     */
    private final static PointF MARKER_PIVOT = new PointF(0.5f, 0.5f);
    /**
     * Anchors the info window at its bottom center, so the whole bitmap sits above the stop.
     */
    private final static PointF IW_PIVOT = new PointF(0.5f, 1.0f);
    // Marker icon descriptors cached by drawable resource id
    private final static HashMap<Integer, BitmapDescriptor> descriptors = new HashMap<>();

    /**
     * Green used for the header background and for the transport names.
     */
    private final static int colorInfoWindow = Color.parseColor("#3AAA35");
    /**
     * Values below 1 mean "use MARKER_SIZE_DP". getMarkerSize returns this value and scaledIcon
     * converts it with dpToPx.
     */
    private static int overridedHeight = 0;
    /**
     * 0 means "use MapIcons.markerDefault" for NORMAL stops.
     */
    private static int overridedIconRes = 0;

    /**
     * Store id, written back by StopCursor.put. equals and hashCode use it, not serverId.
     */
    public long internalId;
    public long serverId;
    public long routeId;
    public long routePointId;

    public String description;

    public double lat, lng;
    public String snippet;
    public float distanceToNext;
    public int seqno;
    public String routeName;
    /**
     * Null for stops made by the public constructor. getState reports NORMAL in that case.
     */
    private Stop.StopState state;

    /**
     * Each is null while its marker is not on a map, and each is set back to null when the marker
     * is removed.
     */
    private Marker mMapMarker = null;
    private Marker mIwMarker = null;

    public Stop() {

    }

    /**
     * Used only by fromDto, which fills in the ids and seqno afterwards.
     */
    private Stop(String description, double lat, double lng){
        this.description = description;
        this.lat = lat;
        this.lng = lng;
        this.snippet = null;
    }

    private static final int INFOWINDOW_TEXT_SIZE_SP = 14;

    /**
     * Keeps maxLength-1 characters and adds an ellipsis, so the result is exactly maxLength long.
     * A 30-character name with a limit of 25 becomes 24 characters plus "…".
     */
    private String ellipsize(String str, int maxLength) {
        if (str.length() > maxLength) {
            return str.substring(0, maxLength - 1) + "\u2026";
        }

        return str;
    }


    /**
     * Create stop object from json dto
     *
     * @param routeId - route id that consists this stop
     * @param routePointId - route point id
     * @param seqno  - sequence number of stop in route
     * @param route - stop description shown in the infowindow
     * @param dto - stop json object
     * @return new Stop or null
     */
    public static Stop fromDto(long routeId, long routePointId, int seqno, String route, JSONObject dto) {
        // Returns null when: "active" is false (a missing value counts as true), the id is 0,
        // "latlon" is missing, or both coordinates are near zero. A JSONException is logged and
        // also gives null. As in RoutePoint, "x" becomes lat and "y" becomes lng.
        try {
            if (!dto.optBoolean("active", true)) return null;

            long serverId = Long.parseLong(dto.getString("id"));
            if (serverId == 0) return null;

            JSONObject latlon = dto.optJSONObject("latlon");
            if (latlon == null) return null;

            double lat = latlon.getDouble("x");
            double lng = latlon.getDouble("y");
            // Only rejected when both coordinates are near zero. (0.0000005, -0.0000003) is
            // dropped, while (0, 30) is kept.
            if (Math.abs(lat) < 0.000001 && Math.abs(lng) < 0.000001) return null;

            Stop stop = new Stop(route.trim(), lat, lng);
            stop.serverId = serverId;
            stop.routeId = routeId;
            stop.routePointId = routePointId;
            stop.seqno = seqno;

            // state starts as null, so this assignment goes through. No marker exists yet, so no
            // icon is built.
            stop.setState(StopState.NORMAL);

            return stop;
        } catch (JSONException e) {
            ViewUtils.logError("Error getting stop from dto");
            ViewUtils.logException(e);
            return null;
        }
    }

    /**
     * Drawables that are not bitmaps, such as vectors, are first drawn at their intrinsic size
     * into an ARGB bitmap. The result is then scaled to a square of getMarkerSize() dp.
     */
    private Bitmap scaledIcon(int resource) {
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(App.getContext(), resource);
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return Bitmap.createScaledBitmap(bitmap, ViewUtils.dpToPx(App.getContext(), getMarkerSize()), ViewUtils.dpToPx(App.getContext(), getMarkerSize()), true);
    }

    private MarkerOptions createMapMarkerOptions() {
        MarkerOptions options = new MarkerOptions();
        options.anchor(MARKER_PIVOT.x, MARKER_PIVOT.y);
        options.draggable(false);
        // NORMAL uses the overridable default icon, and every other state uses its own icon.
        // setState applies the same rule.
        options.icon(getDescriptor(getState() == StopState.NORMAL ? getIconRes() : getState().getIconRes()));
        options.visible(true);
        options.alpha(1);
        options.zIndex(getState().getZIndex());
        options.position(getLatLng());
        return options;
    }

    public static int getMarkerSize() {
        if (overridedHeight < 1) return MARKER_SIZE_DP;
        return overridedHeight;
    }

    public static int getIconRes() {
        if (overridedIconRes == 0) return MapIcons.markerDefault;

        return overridedIconRes;
    }

    /**
     * Builds the table off screen and never attaches it to a window. The rows are: a green header
     * with the route name (25 characters) and rounded top corners, a white description row (30
     * characters), transport rows or a single "no transport" row, the pointer image, and an empty
     * 7dp spacer. The last content row gets rounded bottom corners from gdLast. The route name is
     * looked up in repository by this stop's routeId.
     */
    private BitmapDescriptor buildInfoWindowIcon(Context ctx, RouteRepository repository, List<Pair<TransportMarker, RouteDto.RouteTravelInfo>> pairs) {
        final int padding = ViewUtils.dpToPx(ctx, 4);
        final int radius = ViewUtils.dpToPx(ctx, 4);
        final int horizontalPadding = ViewUtils.dpToPx(ctx, 12);
        final int timeIconSize = ViewUtils.dpToPx(ctx, 16);
        final int pointerIconSize = ViewUtils.dpToPx(ctx, 32);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadii(new float[]{
                radius, radius,
                radius, radius,
                0, 0,
                0, 0
        });

        gradientDrawable.setColor(colorInfoWindow);

        GradientDrawable gdLast = new GradientDrawable();
        gdLast.setShape(GradientDrawable.RECTANGLE);
        gdLast.setCornerRadii(new float[]{
                0, 0,
                0, 0,
                radius, radius,
                radius, radius
        });

        gdLast.setColor(Color.WHITE);

        TableLayout table = new TableLayout(ctx);

        table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        table.setColumnStretchable(0, true);

        // Widest natural width among the content rows. It later fixes the width of the table, and
        // the stretchable column 0 fills that width.
        int currentWidth = 0;

        TableRow row = new TableRow(ctx);
        row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setBackground(gradientDrawable);

        TextView color = new TextView(ctx);
        color.setText(ellipsize(repository.getRoute(routeId).name, 25));
        color.setTextSize(TypedValue.COMPLEX_UNIT_SP, INFOWINDOW_TEXT_SIZE_SP);
        color.setTypeface(color.getTypeface(), Typeface.BOLD);
        color.setMaxLines(1);
        color.setTextColor(Color.WHITE);
        color.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        color.setPadding(horizontalPadding, padding, horizontalPadding, padding);
        currentWidth = Math.max(currentWidth, measureWidth(color));
        row.addView(color);
        table.addView(row);

        row = new TableRow(ctx);
        row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setBackgroundColor(Color.WHITE);

        TextView tvDescription = new TextView(ctx);
        tvDescription.setText(ellipsize(description, 30));
        tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, INFOWINDOW_TEXT_SIZE_SP);
        tvDescription.setMaxLines(1);
        tvDescription.setTypeface(tvDescription.getTypeface(), Typeface.BOLD);
        tvDescription.setTextColor(Color.BLACK);
        tvDescription.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvDescription.setPadding(horizontalPadding, padding, horizontalPadding, padding);
        currentWidth = Math.max(currentWidth, measureWidth(tvDescription));
        row.addView(tvDescription);
        table.addView(row);

        if (pairs.size() > 0) {
            // At most the first three pairs are shown. Any more are ignored.
            for (int i = 0; i < pairs.size() && i < 3; i++) {
                Pair<TransportMarker, RouteDto.RouteTravelInfo> pair = pairs.get(i);
                row = new TableRow(ctx);
                row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Only the last row shown gets the rounded white bottom. With 5 pairs, rows 0 and
                // 1 are plain white and row 2 is rounded. With 2 pairs, row 1 is rounded. With 1
                // pair, row 0 is.
                if (i < 2 && i < pairs.size() - 1) row.setBackgroundColor(Color.WHITE);
                else row.setBackground(gdLast);

                LinearLayout ll = new LinearLayout(ctx);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setGravity(Gravity.CENTER_VERTICAL);
                TableRow.LayoutParams tlp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.setPadding(horizontalPadding, padding, horizontalPadding, padding);
                ll.setLayoutParams(tlp);

                TextView pointName = new TextView(ctx);
                pointName.setText(ellipsize(pair.first.getServicePointName(), 20));
                pointName.setTextSize(TypedValue.COMPLEX_UNIT_SP, INFOWINDOW_TEXT_SIZE_SP);
                pointName.setTypeface(pointName.getTypeface(), Typeface.BOLD);
                pointName.setMaxLines(1);
                pointName.setTextColor(colorInfoWindow);
                pointName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.addView(pointName);

                ImageView timeIcon = new ImageView(ctx);
                timeIcon.setImageResource(MapIcons.timeIcon);
                timeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                timeIcon.setLayoutParams(new LinearLayout.LayoutParams(timeIconSize, timeIconSize));
                ((LinearLayout.LayoutParams) timeIcon.getLayoutParams()).setMargins(horizontalPadding, 0, horizontalPadding, 0);

                ll.addView(timeIcon);

                // The travel time is rounded to the nearest whole number before it is put into the
                // StringIds.timeFormat text.
                int time = Math.round(pair.second.getTime());
                String text = ctx.getString(StringIds.timeFormat, time);
                TextView tvTime = new TextView(ctx);
                tvTime.setText(text);
                tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, INFOWINDOW_TEXT_SIZE_SP);
                tvTime.setMaxLines(1);
                tvTime.setTextColor(Color.DKGRAY);
                tvTime.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.addView(tvTime);
                // Measures the whole horizontal group, so the padding, the icon margins and all
                // three children count toward the width.
                currentWidth = Math.max(currentWidth, measureWidth(ll));

                row.addView(ll);
                table.addView(row);
            }
        } else {
            row = new TableRow(ctx);
            row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setBackground(gdLast);

            TextView tv = new TextView(ctx);
            tv.setText(ellipsize(ctx.getString(StringIds.noTransport), 30));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, INFOWINDOW_TEXT_SIZE_SP);
            tv.setMaxLines(1);
            tv.setTextColor(Color.DKGRAY);
            tv.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setPadding(horizontalPadding, padding, horizontalPadding, padding);
            currentWidth = Math.max(currentWidth, measureWidth(tv));
            row.addView(tv);

            table.addView(row);
        }

        row = new TableRow(ctx);
        row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView pointerIcon = new ImageView(ctx);
        pointerIcon.setImageResource(MapIcons.pointerIcon);
        pointerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The pointer is 32dp wide and 16dp tall, centered under the content rows.
        TableRow.LayoutParams trlp = new TableRow.LayoutParams(pointerIconSize, timeIconSize);
        trlp.gravity = Gravity.CENTER_HORIZONTAL;
        pointerIcon.setLayoutParams(trlp);
        row.addView(pointerIcon);
        table.addView(row);

        // A transparent 7dp row under the pointer. With the bottom-center anchor, it lifts the
        // pointer that far above the stop's coordinate.
        int offset = ViewUtils.dpToPx(ctx, 7);
        row = new TableRow(ctx);
        row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View v = new View(ctx);
        v.setLayoutParams(new TableRow.LayoutParams(offset, offset));
        row.addView(v);
        table.addView(row);

        // The table is never laid out by a window, so it is measured here at exactly currentWidth
        // with unbounded height. It is then laid out before drawing. Without these steps its size
        // would be zero.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(currentWidth, View.MeasureSpec.EXACTLY);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        table.measure(measureSpecWidth, measureSpecHeight);
        int width = table.getMeasuredWidth();
        int height = table.getMeasuredHeight();
        table.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        table.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Unspecified bounds in both directions give the view's natural width, including its padding.
     */
    private int measureWidth(View view) {
        int measuredSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measuredSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(measuredSpecWidth, measuredSpecHeight);
        return view.getMeasuredWidth();
    }

    /**
     * Clearing the cache makes the next getDescriptor call rescale the icon. Markers already on
     * the map keep their old icon until setState changes it.
     */
    public static void setMarkerSizeOverride(int px) {
        Stop.overridedHeight = px;
        descriptors.clear();
    }

    /**
     * Same as above: clearing the cache makes the new default icon apply to icons built after this
     * call.
     */
    public static void setIconResOverride(int resource) {
        Stop.overridedIconRes = resource;
        descriptors.clear();
    }

    @Override
    public int compareTo(Stop o) {
        return Integer.compare(seqno, o.seqno);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Stop)) return false;
        return internalId == ((Stop)obj).internalId;
    }

    /**
     * Builds each descriptor on first use and reuses it for every Stop that asks for the same
     * resource id.
     */
    public synchronized BitmapDescriptor getDescriptor(int markerIconResId) {
        BitmapDescriptor cached = descriptors.get(markerIconResId);
        if(cached == null){
            cached = BitmapDescriptorFactory.fromBitmap(scaledIcon(markerIconResId));
            descriptors.put(markerIconResId, cached);
        }
        return cached;
    }

    @Override
    public int hashCode() {
        return (int) (internalId ^ (internalId >>> 32));
    }

    public LatLng getLatLng(){
        return new LatLng(lat, lng);
    }

    public StopState getState() {
        return state == null ? StopState.NORMAL : state;
    }

    /**
     * Also removes the info window, so one call clears both markers. Each tag is cleared before
     * its marker is removed.
     */
    public void removeMapMarker(){
        if (mMapMarker != null){
            mMapMarker.setTag(null);
            mMapMarker.remove();
            mMapMarker = null;
        }

        removeInfoWindowMarker();
    }

    public void removeInfoWindowMarker(){
        if (mIwMarker != null){
            mIwMarker.setTag(null);
            mIwMarker.remove();
            mIwMarker = null;
        }
    }

    /**
     * Does nothing when the state does not change. If a marker is shown, its icon and z index are
     * updated in place.
     */
    public void setState(StopState newState){
        if (state != newState){
            state = newState;
            if (mMapMarker != null){
                mMapMarker.setIcon(getDescriptor(newState == StopState.NORMAL ? getIconRes() : newState.getIconRes()));
                mMapMarker.setZIndex(state.getZIndex());
            }
        }
    }

    /**
     * The first call adds a marker at z index 99, above every stop marker, whose highest is 0.3.
     * Later calls rebuild the bitmap and only swap the icon, so the marker's position is not
     * updated.
     */
    public void showInfoWindow(GoogleMap map, Context ctx, RouteRepository repository, List<Pair<TransportMarker, RouteDto.RouteTravelInfo>> pairs){
        if (mIwMarker == null){
            MarkerOptions options = new MarkerOptions();
            options.anchor(IW_PIVOT.x, IW_PIVOT.y);
            options.draggable(false);
            options.icon(buildInfoWindowIcon(ctx, repository, pairs));
            options.visible(true);
            options.alpha(1.0f);
            options.zIndex(99.0f);
            options.position(getLatLng());
            mIwMarker = map.addMarker(options);
            // The tag points back to this Stop; removal sets it to null.
            mIwMarker.setTag(this);
        }
        else mIwMarker.setIcon(buildInfoWindowIcon(ctx, repository, pairs));
    }

    /**
     * Does nothing while a marker already exists, even when a different map is passed.
     */
    public void showMapMarker(GoogleMap map){
        if (mMapMarker == null){
            mMapMarker = map.addMarker(createMapMarkerOptions());
            mMapMarker.setTag(this);
        }
    }

    @Override
    public String toString() {
        return "Stop: " + description;
    }

    /**
     * addMarker, removeMarker, hideInfo and showInfo simply forward to showMapMarker,
     * removeMapMarker, removeInfoWindowMarker and showInfoWindow.
     */
    public void addMarker(GoogleMap map) {
        showMapMarker(map);
    }

    public void removeMarker() {
        removeMapMarker();
    }

    public void hideInfo() {
        removeInfoWindowMarker();
    }

    public void showInfo(GoogleMap map, Context ctx, RouteRepository repository, List<Pair<TransportMarker, RouteDto.RouteTravelInfo>> pairs) {
        showInfoWindow(map, ctx, repository, pairs);
    }
}
