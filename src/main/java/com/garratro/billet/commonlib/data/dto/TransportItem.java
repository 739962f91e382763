/*
 * Shows a moving vehicle on a Google map. fromDto builds it from a server JSON record that has a
 * current and a next position. showOnMap adds a marker whose icon comes from a bitmap cache kept
 * per transport type. animate then slides the item from its current position toward nextPosition
 * with an ObjectAnimator, which drives it through setPosition, so the stored coordinates and the
 * marker move together. animate has to run once to create the animator; after that,
 * setNextPosition retargets it on the main thread, while setNextPositionSilent only records the
 * target.
 */
package com.garratro.billet.commonlib.data.dto;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Property;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.IconRes;
import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
public final class TransportItem extends RouteMapPoint {
    /**
     * Milliseconds of animation per degree of straight-line distance; for example, 0.003 degrees
     * gives 30000 ms.
     */
    private static final long MILLIS_PER_GRAD = 10000000L;
    private static final int BUS_RELOAD_DELAY = 10000;
    private static final int MARKER_SIZE_DP = 24;
    private static final float PHANTOM_ALPHA = 1f;
    /**
     * Static and keyed by transportType, so each type's bitmap is built once and shared by the
     * markers of every instance of that type.
     */
    private static final Map<String, BitmapDescriptor> icons = new HashMap<>();
    public boolean incoming;
    public String transportType = "bus";
    private long id;
    private String routeName;
    private String name;
    private LatLng nextPosition;
    private ObjectAnimator animator = null;
    private Marker mapMarker = null;
    private boolean visible = true;
    private float alpha = PHANTOM_ALPHA;

    public TransportItem(String routeName, double lat, double lon) {
        super(lat, lon);
        this.routeName = routeName;
    }

    /**
     * Returns null instead of throwing in several cases: a required object is missing, a position
     * lies within 1e-6 of (0,0), or a value can't be read. Failures from getString and from bad
     * number strings in Long.parseLong all end in the catch block.
     */
    public static TransportItem fromDto(JSONObject jsonObject) {
        JSONObject latlon1, latlon2, workOrder, service;
        latlon1 = jsonObject.optJSONObject("latlon1");
        if (latlon1 == null) return null;
        latlon2 = jsonObject.optJSONObject("latlon2");
        if (latlon2 == null) return null;
        workOrder = jsonObject.optJSONObject("workOrder");
        if (workOrder == null) return null;
        service = workOrder.optJSONObject("service");
        try {
            // latlon1 is the target (next) position and latlon2 the current one; in both, x holds
            // the latitude and y the longitude.
            double endLat = latlon1.getDouble("x");
            double endLon = latlon1.getDouble("y");
            if (Math.abs(endLat) < 1e-6 && Math.abs(endLon) < 1e-6)
                return null;
            double startLat = latlon2.getDouble("x");
            double startLon = latlon2.getDouble("y");
            if (Math.abs(startLat) < 1e-6 && Math.abs(startLon) < 1e-6)
                return null;
            String route = "";
            if (service != null)
                route = service.optString("shortName");
            // Covers both a missing service and a service without shortName, since optString
            // returns an empty string for an absent key.
            if (TextUtils.isEmpty(route))
                route = App.getContext().getString(StringIds.unknownRoute);
            TransportItem result = new TransportItem(route, startLat, startLon);
            result.nextPosition = new LatLng(endLat, endLon);
            result.setPosition(new LatLng(startLat, startLon));
            result.setRouteName(route);
            // If service has no numeric "id" string, this throws and the whole record is rejected,
            // not just the route id.
            if (service != null)
                result.setRouteId(Long.parseLong(service.getString("id")));
            else
                result.setRouteId(0);
            result.name = null;
            JSONObject servicePoint = workOrder.optJSONObject("servicePoint");
            // Without a servicePoint, name stays null; a servicePoint without a name gives an
            // empty string instead. Callers must handle both.
            if (servicePoint != null)
                result.name = servicePoint.optString("name");
            result.setId(Long.parseLong(jsonObject.getString("id")));
            return result;
        } catch (Exception e) {
            ViewUtils.logError("Error getting transport from dto");
            ViewUtils.logException(e);
            return null;
        }
    }

    // Animation time grows with the distance in degrees, but never drops below 10 seconds
    private long getDuration(LatLng from, LatLng to) {
        // Measures the distance in degrees, not metres, and does not wrap across the antimeridian.
        // For example, (0,0) to (0.0006,0.0008) is 0.001 degrees and gives exactly 10000 ms, while
        // 0.0005 degrees gives 5000 ms and is raised to 10000.
        long duration = Math.round((Math.sqrt(
                (to.latitude - from.latitude) * (to.latitude - from.latitude) +
                        (to.longitude - from.longitude) * (to.longitude - from.longitude)))
                * MILLIS_PER_GRAD
        );
        return duration < 10000L ? 10000L : duration;
    }

    /**
     * Uses the current visible and alpha fields, so a setVisible call made before the marker
     * exists still applies when it is created. The anchor (0.5, 0.5) centres the icon on the
     * position.
     */
    private MarkerOptions getMarkerOptions() {
        return new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .draggable(false)
                .icon(getMarkerBitmap())
                .visible(visible)
                .alpha(alpha)
                .zIndex(30.0f)
                .position(getPosition()
                );
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setPosition(LatLng position) {
        setLat(position.latitude);
        setLng(position.longitude);
        if (mapMarker != null)
            mapMarker.setPosition(getPosition());
    }

    public LatLng getNextPosition() {
        return nextPosition;
    }

    public void setNextPosition(LatLng nextPosition) {
        this.nextPosition = nextPosition;
        // Restarts motion only if animate has already created the animator; otherwise the target
        // just waits for animate. The restart is posted to the main thread and starts from
        // wherever the item is when it runs.
        ViewUtils.runOnMainThread(() -> {
            if (animator != null) {
                animator.cancel();
                animator.setupStartValues();
                animator.setObjectValues(getNextPosition());
                animator.setDuration(getDuration(getPosition(), nextPosition));
                animator.start();
            }
        });
    }

    public void setNextPositionSilent(LatLng nextPosition) {
        // Stores the target without touching a running animation; the next animate call uses it.
        this.nextPosition = nextPosition;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public BitmapDescriptor getMarkerBitmap() {
        // Builds the icon the first time a transport type is seen. Types that ClientSettings
        // counts as buses get the bus icon and all others the generic one, each scaled to a 24 dp
        // square.
        if (icons.get(transportType) == null) {
            Drawable sourceDrawable;
            if (ClientSettings.getInstance().isBusType(transportType)) {
                sourceDrawable = ViewUtils.getDrawable(App.getContext(), IconRes.busIcon);
            } else {
                sourceDrawable = ViewUtils.getDrawable(App.getContext(), IconRes.otherIcon);
            }
            int width = ViewUtils.dpToPixels(App.getContext(), MARKER_SIZE_DP);
            int height = ViewUtils.dpToPixels(App.getContext(), MARKER_SIZE_DP);
            Bitmap source;
            if (sourceDrawable instanceof BitmapDrawable) {
                source = ((BitmapDrawable) sourceDrawable).getBitmap();
            } else {
                // A drawable that is not a bitmap is drawn at its intrinsic size onto an ARGB_8888
                // bitmap, which is scaled afterwards.
                source = Bitmap.createBitmap(sourceDrawable.getIntrinsicWidth(), sourceDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(source);
                sourceDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                sourceDrawable.draw(canvas);
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, width, height, true);
            icons.put(transportType, BitmapDescriptorFactory.fromBitmap(scaledBitmap));
        }
        return icons.get(transportType);
    }

    public void setValid(boolean value) {
        alpha = PHANTOM_ALPHA;
        if (mapMarker != null)
            mapMarker.setAlpha(alpha);
    }

    public void showOnMap(GoogleMap map) {
        if (mapMarker == null && map != null)
            ViewUtils.runOnMainThread(() -> {
                // The marker is created inside the posted task, so mapMarker stays null until that
                // task runs. The tag lets code that holds the Marker get back to this item.
                mapMarker = map.addMarker(getMarkerOptions());
                mapMarker.setTag(this);
            });
    }

    public void removeFromMap() {
        if (mapMarker != null) {
            mapMarker.remove();
            mapMarker = null;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (mapMarker != null)
            mapMarker.setVisible(visible);
    }

    public void animate() {
        // The evaluator moves the item itself through setPosition and returns the resulting
        // position; the animator then writes that value back through the "position" property.
        TypeEvaluator<LatLng> latLngTypeEvaluator = (TypeEvaluator<LatLng>) (fraction, startValue, endValue) -> {
            double lat = startValue.latitude + (endValue.latitude - startValue.latitude) * fraction;
            double lngDelta = endValue.longitude - startValue.longitude;
            // take the shorter way across the 180th meridian
            if (Math.abs(lngDelta) > 180) {
                // For example, going from 179 to -179 gives a delta of -358, which becomes 2, so
                // halfway the longitude is 180 instead of 0. LatLng wraps values past 180 back
                // into range.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + startValue.longitude;
            setPosition(new LatLng(lat, lng));
            return getPosition();
        };
        if (animator == null) {
            // Property.of finds getPosition and setPosition by reflection from the name
            // "position", so those method names must not change. Given a single target value, the
            // animator takes the current position as its start.
            animator = ObjectAnimator.ofObject(this, Property.of(TransportItem.class, LatLng.class, "position"), latLngTypeEvaluator, getNextPosition());
            animator.setInterpolator(new LinearInterpolator());
        } else {
            // Cancels, then reads the current position as the new start, so a retargeted animation
            // continues from where the item is instead of jumping back.
            animator.cancel();
            animator.setupStartValues();
            animator.setObjectValues(getNextPosition());
        }
        // nextPosition must be set before animate is called; a null target fails here inside
        // getDuration.
        long duration = getDuration(getPosition(), nextPosition);

        animator.setDuration(duration);
        animator.start();
    }

    public String getName() {
        return name;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    @Override
    public String toString() {
        return "Bus: " + getId();
    }
}
