/*
 * Represents one vehicle on a Google Map. fromJson parses a server record, checks it against a
 * RouteDto and snaps it to the nearest route point. The instance then owns up to three map markers
 * (body icon, arrow and an optional info label), and the update listener moves all of them to one
 * shared position. moveTo turns each new coordinate into route points appended to pointQueue, and
 * a single ValueAnimator walks the queue one segment at a time, chaining the next segment from
 * onAnimationEnd. Icons come from a static per-transport-type cache unless setTint has built
 * per-instance recoloured ones in scaledIcons. Markers appear only after addToMap, and stop
 * cancels the animation and removes them.
 */
package com.garratro.billet.commonlib.data;

import android.animation.Animator;
import android.animation.ValueAnimator;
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
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.RouteRepository;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.commonlib.IconRes;
import com.garratro.billet.commonlib.StringIds;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransportMarker {

    /**
     * Anchors are fractions of the icon's width and height: the body icon is pinned at its
     * horizontal centre and a little below half its height, while the arrow uses centerAnchor so
     * it is centred exactly on the position.
     */
    private static final PointF iconAnchor = new PointF(0.5f, 0.594f);
    private static final PointF centerAnchor = new PointF(0.5f, 0.5f);

    /**
     * Shared by every instance and keyed by transport type (body icon) or transport type plus
     * "_ic" (arrow). Entries are built lazily by getMainIcon and getArrowIcon and never removed by
     * this class, so each type's untinted icons are decoded once and reused.
     */
    private static final Map<String, BitmapDescriptor> iconCache = new HashMap<>();

    /**
     * Public and mutable: it colours the label header background and the service point text, and
     * only labels built after a change pick up the new value.
     */
    public static int routeColor = Color.parseColor("#1155B8");

    /**
     * Sole identity used by equals and hashCode; it is parsed from the record's "id".
     */
    private final long markerId;

    private Marker mainMarker;
    private Marker labelMarker;
    private Marker arrowMarker;

    /**
     * Segment state for the animator: fromPosition and toPosition are the ends of the segment
     * being animated, and currentPosition is the interpolated point between them. All three start
     * at the snapped route point.
     */
    public LatLng fromPosition;
    public LatLng toPosition;
    public LatLng currentPosition;
    private ValueAnimator moveAnimator;
    private boolean paused = false;
    /**
     * Bearing in degrees from bearingBetween, in (-180, 180]; it is kept unchanged when a segment
     * has zero length.
     */
    private float heading;
    /**
     * Subtracted from heading in getRotation; nothing in this class changes it, so the rotation
     * equals heading.
     */
    private float headingOffset = 0f;
    private final String servicePointName;
    public final RouteDto route;
    private boolean visible;
    /**
     * Null until setTint runs and again after reset. When non-null, getMainIcon and getArrowIcon
     * read only from this map and skip iconCache.
     */
    private Map<String, BitmapDescriptor> scaledIcons = null;
    public int tint = 0;

    /**
     * Milliseconds of animation per unit returned by RouteDto.distanceMeters (see
     * durationBetween); onAnimationEnd lowers it when the queue backs up.
     */
    private double speed = 0;
    /**
     * Route points still to be travelled. The head is the point the current segment heads for (or
     * the last one reached), and moveTo appends at the tail. The queue starts with one entry and
     * is only polled while it holds more than one, so it is never empty, which getCurrentPoint and
     * moveTo rely on.
     */
    private final LinkedList<RoutePoint> pointQueue;

    /**
     * Snaps the reported start to the nearest RoutePoint and makes it the only queue entry and all
     * three positions, so the vehicle starts parked on the route. bearingBetween gets two equal
     * points and returns the current heading, so the initial heading is the default 0.
     */
    private TransportMarker(long markerId, RouteDto route, LatLng fromPosition, LatLng toPosition, String servicePointName) {
        this.markerId = markerId;
        this.fromPosition = fromPosition;
        this.toPosition = fromPosition;
        this.currentPosition = fromPosition;
        visible = false;
        this.route = route;
        this.servicePointName = servicePointName;
        // With this rate a 10-unit segment animates for about 1818 ms.
        this.speed = 181.8181818181818d;
        RoutePoint nextPoint = route.nearestPoint(fromPosition);
        pointQueue = new LinkedList<>();
        pointQueue.offer(nextPoint);
        this.fromPosition = nextPoint.toLatLng();
        this.currentPosition = nextPoint.toLatLng();
        this.toPosition = nextPoint.toLatLng();
        this.heading = bearingBetween(this.fromPosition, nextPoint.toLatLng());
    }

    /**
     * Builds per-instance icons whose opaque pixels take the tint's RGB. reset runs first, so any
     * earlier tinted set is discarded. A fresh scaledIcons map then receives the body icon under
     * the transport type key and the arrow under the type plus "_ic", the same keys getMainIcon
     * and getArrowIcon read. Markers already on the map get the new icons at once; markers added
     * later pick them up through the option builders.
     */
    public void setTint(int tint) {
        reset();
        scaledIcons = new HashMap<>();
        this.tint = tint;

        Drawable drawable;

        // The drawable choice mirrors getMainIcon: trolleybus, then tram, otherwise the default
        // icon, decided by ClientSettings for this route's transport type.
        if (ClientSettings.getInstance().isTrolleybusType(getTransportType())) {
            drawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.trolleybusIcon);
        } else if (ClientSettings.getInstance().isTramType(getTransportType())) {
            drawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.tramIcon);
        } else {
            drawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.defaultIcon);
        }

        Bitmap original;
        // Vector and other non-bitmap drawables are rasterised at their intrinsic size before
        // scaling.
        if (drawable instanceof BitmapDrawable) {
            original = ((BitmapDrawable) drawable).getBitmap();
        } else {
            original = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(original);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        // Same 32 dp square as the cached untinted icon, so switching between tinted and untinted
        // icons keeps the marker size.
        Bitmap resized = Bitmap.createScaledBitmap(original,
                ViewUtils.dpToPx(App.getContext(), 32),
                ViewUtils.dpToPx(App.getContext(), 32), true);

        // Every pixel keeps its alpha but takes the tint's red, green and blue, turning the icon
        // into a single-colour silhouette. For example, a half-transparent black pixel with tint
        // #FF0000 becomes half-transparent red.
        for (int x = 0; x < resized.getWidth(); x++) {
            for (int y = 0; y < resized.getHeight(); y++) {
                int alpha = Color.alpha(resized.getPixel(x, y));
                resized.setPixel(x, y, Color.argb(alpha, Color.red(tint), Color.green(tint), Color.blue(tint)));
            }
        }

        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(resized);

        if (mainMarker != null) {
            mainMarker.setIcon(descriptor);
        }

        scaledIcons.put(getTransportType(), descriptor);

        //arrow
        if (ClientSettings.getInstance().isTrolleybusType(getTransportType())) {
            drawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.trolleybusArrowIcon);
        } else if (ClientSettings.getInstance().isTramType(getTransportType())) {
            drawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.tramArrowIcon);
        } else {
            drawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.defaultArrowIcon);
        }

        Bitmap original2;
        if (drawable instanceof BitmapDrawable) {
            original2 = ((BitmapDrawable) drawable).getBitmap();
        } else {
            original2 = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(original2);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        Bitmap resized2 = Bitmap.createScaledBitmap(original2,
                ViewUtils.dpToPx(App.getContext(), 28),
                ViewUtils.dpToPx(App.getContext(), 28), true);

        // Only the exact sum 765 counts as white, so an off-white pixel such as (254, 255, 255) is
        // still recoloured.
        for (int x = 0; x < resized2.getWidth(); x++) {
            for (int y = 0; y < resized2.getHeight(); y++) {
                int pixel = resized2.getPixel(x, y);
                // white pixels keep their colour
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) == 255 * 3) {
                    continue;
                }
                resized2.setPixel(x, y, Color.argb(Color.alpha(pixel), Color.red(tint), Color.green(tint), Color.blue(tint)));
            }
        }

        BitmapDescriptor descriptor2 = BitmapDescriptorFactory.fromBitmap(resized2);
        if (arrowMarker != null) {
            arrowMarker.setIcon(descriptor2);
        }
        scaledIcons.put(getTransportType() + "_ic", descriptor2);

    }

    /**
     * Returns null, rather than throwing, for any record that cannot be placed. That covers a
     * missing latlon1, latlon2, workOrder or workOrder.service object; either coordinate within
     * 1e-6 of (0, 0); an unknown route id; two identical coordinates; or a first coordinate more
     * than 300 from its projection onto the route, as measured by RouteDto.distanceBetween. JSON
     * errors are logged and also give null.
     */
    public static TransportMarker fromJson(JSONObject object, RouteRepository repository) {
        JSONObject latlon1 = object.optJSONObject("latlon1");
        if (latlon1 == null) {
            return null;
        }
        JSONObject latlon2 = object.optJSONObject("latlon2");
        if (latlon2 == null) {
            return null;
        }
        JSONObject workOrder = object.optJSONObject("workOrder");
        if (workOrder == null) {
            return null;
        }
        JSONObject service = workOrder.optJSONObject("service");
        if (service == null) {
            return null;
        }
        try {
            // "x" is read as latitude and "y" as longitude.
            double latitude1 = latlon1.getDouble("x");
            double longitude1 = latlon1.getDouble("y");
            // Both parts must be within 1e-6 of zero for a rejection, so (0, 37.6) is still
            // accepted.
            if (Math.abs(latitude1) < 1e-6 && Math.abs(longitude1) < 1e-6) {
                return null;
            }

            double latitude2 = latlon2.getDouble("x");
            double longitude2 = latlon2.getDouble("y");
            if (Math.abs(latitude2) < 1e-6 && Math.abs(longitude2) < 1e-6) {
                return null;
            }

            RouteDto route = repository.getRoute(Long.parseLong(service.getString("id")));
            if (route == null) {
                return null;
            }
            JSONObject servicePoint = workOrder.optJSONObject("servicePoint");
            // Records whose two coordinates are exactly equal fall through to the null below, so a
            // vehicle is created only from two distinct coordinates.
            if ((latitude1 - latitude2 != 0) || (longitude1 - longitude2 != 0)) {
                // Only the first coordinate is checked against the route. A point 250 from its
                // projection passes, and one at 300.5 is dropped.
                LatLng checkPoint = route.projectPoint(new LatLng(latitude1, longitude1));
                float distance = RouteDto.distanceBetween(checkPoint.latitude, checkPoint.longitude, latitude1, longitude1);
                // too far from the route
                if (distance > 300f) {
                    return null;
                }

                // The label text falls back to an empty string when workOrder has no servicePoint.
                return new TransportMarker(
                        Long.parseLong(object.getString("id")),
                        route,
                        new LatLng(latitude1, longitude1),
                        new LatLng(latitude2, longitude2),
                        servicePoint == null ? "" : servicePoint.optString("name")
                );
            }
            return null;

        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
        }
        return null;
    }

    /**
     * Measures with UNSPECIFIED in both directions, so the result is the view's natural width with
     * no parent limit. buildLabelIcon uses it to size the whole label to its widest row.
     */
    private int measureWidth(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * Removes the label, body and arrow from the map and nulls the fields, so a later addToMap or
     * showLabel creates fresh markers.
     */
    private void removeMarkers() {
        if (labelMarker != null) {
            labelMarker.remove();
            labelMarker = null;
        }
        if (mainMarker != null) {
            mainMarker.remove();
            mainMarker = null;
        }
        if (arrowMarker != null) {
            arrowMarker.remove();
            arrowMarker = null;
        }
    }

    /**
     * Used as the marker z-index. Buses draw above trolleybuses, which draw above every other
     * type. buildArrowOptions adds 0.1, so each arrow sits just above its own body but below the
     * next type's layer.
     */
    private float getScale() {
        return ClientSettings.getInstance().isBusType(getTransportType())
                ? 30 : ClientSettings.getInstance().isTrolleybusType(getTransportType())
                ? 20 : 10;
    }

    /**
     * Starts one segment from currentPosition toward toPosition. The single animator is created on
     * first use with both listeners. Later calls cancel the running segment first, which sets the
     * listener's cancelled flag so the end callback fired by cancel does not advance the queue;
     * start() then clears the flag. The body is turned to the new heading once per segment, and
     * the arrow marker is not rotated here.
     */
    private void startAnimation() {
        if (moveAnimator == null) {
            moveAnimator = ValueAnimator.ofFloat(0f, 1f);
            moveAnimator.setInterpolator(new LinearInterpolator());
            moveAnimator.addListener(animatorListener);
            moveAnimator.addUpdateListener(updateListener);
        } else {
            moveAnimator.cancel();
        }
        moveAnimator.setFloatValues(0f, 1f);

        // When fromPosition equals toPosition, bearingBetween keeps the previous heading, so a
        // zero-length segment does not spin the icon.
        heading = bearingBetween(fromPosition, toPosition);
        float rotation = getRotation();

        if (mainMarker != null) {
            mainMarker.setRotation(rotation);
        }
        // The duration uses the remaining distance from currentPosition, so restarting mid-segment
        // does not stretch the time.
        moveAnimator.setDuration(durationBetween(currentPosition, toPosition));
        moveAnimator.start();
    }

    /**
     * Converts distance to milliseconds using speed, with a 10 ms floor. A distance of 0.05 ×
     * 181.8 ≈ 9 ms becomes 10 ms. A distance of 30 gives 5455 ms, or 3636 ms at the faster 121.2
     * rate.
     */
    private long durationBetween(LatLng p1, LatLng p2) {
        long result = Math.round(RouteDto.distanceMeters(p1, p2) * speed);
        return result <= 10 ? 10 : result;
    }

    private float getRotation() {
        return heading - headingOffset;
    }

    /**
     * With no tint, the untinted 32 dp icon for this transport type is built once into the shared
     * iconCache and reused by every instance of that type. With a tint, only scaledIcons is
     * consulted, as filled by setTint.
     */
    private BitmapDescriptor getMainIcon() {
        Map<String, BitmapDescriptor> icons = scaledIcons;
        if (icons == null) {
            icons = iconCache;
            if (icons.get(getTransportType()) == null) {
                Drawable busDrawable;

                if (ClientSettings.getInstance().isTrolleybusType(getTransportType())) {
                    busDrawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.trolleybusIcon);
                } else if (ClientSettings.getInstance().isTramType(getTransportType())) {
                    busDrawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.tramIcon);
                } else {
                    busDrawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.defaultIcon);
                }

                Bitmap busBitmap;
                if (busDrawable instanceof BitmapDrawable) {
                    busBitmap = ((BitmapDrawable) busDrawable).getBitmap();
                } else {
                    // Отрисуем иконку на канвас и получим битмап
                    busBitmap = Bitmap.createBitmap(busDrawable.getIntrinsicWidth(), busDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas bubbleCanvas = new Canvas(busBitmap);
                    busDrawable.setBounds(0, 0, bubbleCanvas.getWidth(), bubbleCanvas.getHeight());
                    busDrawable.draw(bubbleCanvas);
                }

                Bitmap scaledMapIcon = Bitmap.createScaledBitmap(busBitmap,
                        ViewUtils.dpToPx(App.getContext(), 32),
                        ViewUtils.dpToPx(App.getContext(), 32), true);
                icons.put(getTransportType(), BitmapDescriptorFactory.fromBitmap(scaledMapIcon));
            }
        }
        return icons.get(getTransportType());
    }

    /**
     * Rotation starts at 0; addToMap and startAnimation apply the heading afterwards, and addToMap
     * also sets visibility.
     */
    private MarkerOptions buildMainOptions() {
        return new MarkerOptions()
                .anchor(iconAnchor.x, iconAnchor.y)
                .draggable(false)
                .rotation(0)
                .icon(getMainIcon())
                .zIndex(getScale())
                .position(currentPosition);
    }

    /**
     * Same scheme as getMainIcon for the 28 dp arrow under the "_ic" key, except that the tinted
     * branch returns straight from scaledIcons.
     */
    private BitmapDescriptor getArrowIcon() {
        Map<String, BitmapDescriptor> icons = scaledIcons;
        if (icons != null) {
            return icons.get(getTransportType() + "_ic");
        } else {
            icons = iconCache;
        }
        if (icons.get(getTransportType() + "_ic") == null) {
            Drawable busDrawable;

            if (ClientSettings.getInstance().isTrolleybusType(getTransportType())) {
                busDrawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.trolleybusArrowIcon);
            } else if (ClientSettings.getInstance().isTramType(getTransportType())) {
                busDrawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.tramArrowIcon);
            } else {
                busDrawable = ViewUtils.getDrawableCompat(App.getContext(), IconRes.defaultArrowIcon);
            }

            Bitmap busBitmap;
            if (busDrawable instanceof BitmapDrawable) {
                busBitmap = ((BitmapDrawable) busDrawable).getBitmap();
            } else {
                // Отрисуем иконку на канвас и получим битмап
                busBitmap = Bitmap.createBitmap(busDrawable.getIntrinsicWidth(), busDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas bubbleCanvas = new Canvas(busBitmap);
                busDrawable.setBounds(0, 0, bubbleCanvas.getWidth(), bubbleCanvas.getHeight());
                busDrawable.draw(bubbleCanvas);
            }

            Bitmap scaledMapIcon = Bitmap.createScaledBitmap(busBitmap,
                    ViewUtils.dpToPx(App.getContext(), 28),
                    ViewUtils.dpToPx(App.getContext(), 28), true);
            icons.put(getTransportType() + "_ic", BitmapDescriptorFactory.fromBitmap(scaledMapIcon));
        }
        return icons.get(getTransportType() + "_ic");
    }

    /**
     * The z-index is getScale() + 0.1, for example 30.1 for a bus arrow over its body at 30.
     */
    private MarkerOptions buildArrowOptions() {
        return new MarkerOptions()
                .anchor(centerAnchor.x, centerAnchor.y)
                .draggable(false)
                .rotation(0)
                .icon(getArrowIcon())
                .zIndex(getScale() + 0.1f)
                .position(currentPosition);
    }

    /**
     * Cuts to width - 1 characters and appends one ellipsis character, so the result is never
     * longer than width. A 40-character route name with width 25 becomes 24 characters plus "…".
     * width must be at least 1.
     */
    private String truncate(String input, int width) {
        if (input.length() > width) {
            return input.substring(0, width - 1) + "…";
        }
        return input;
    }

    /**
     * Renders an off-screen view tree into a bitmap for the label marker. The tree holds a header
     * row with the route name on routeColor; a row with the service point name, an arrow image and
     * the formatted travel time; a white row with the next stop; a pointer image; and an empty 14
     * dp spacer. With the bottom-centre anchor, the spacer lifts the pointer above the vehicle's
     * position.
     */
    private BitmapDescriptor buildLabelIcon(Context context) {
        TableLayout linearLayout = new TableLayout(context);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams mainParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(mainParams);
        linearLayout.setColumnStretchable(0, true);
        int verticalPadding = ViewUtils.dpToPx(context, 4);
        int cr = ViewUtils.dpToPx(context, 4);
        int horizontalPadding = ViewUtils.dpToPx(context, 12);

        int arrowHeight = ViewUtils.dpToPx(context, 16);
        int arrowWidth = ViewUtils.dpToPx(context, 32);

        GradientDrawable topBg = new GradientDrawable();
        topBg.setShape(GradientDrawable.RECTANGLE);
        // Radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left corners,
        // so only the header's top corners are rounded. bottomBg is the mirror image for the last
        // text row.
        topBg.setCornerRadii(new float[]{(float) cr, (float) cr, (float) cr, (float) cr, 0f, 0f, 0f, 0f});
        topBg.setColor(routeColor);

        GradientDrawable bottomBg = new GradientDrawable();
        bottomBg.setShape(GradientDrawable.RECTANGLE);
        bottomBg.setCornerRadii(new float[]{0f, 0f, 0f, 0f, (float) cr, (float) cr, (float) cr, (float) cr});
        bottomBg.setColor(Color.WHITE);

        TableRow row = new TableRow(context);
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params);
        row.setBackground(topBg);

        TextView itemTextView = new TextView(context);
        itemTextView.setText(truncate(route.name, 25));
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        itemTextView.setTypeface(itemTextView.getTypeface(), Typeface.BOLD);
        itemTextView.setMaxLines(1);
        itemTextView.setTextColor(Color.WHITE);
        itemTextView.setLayoutParams(rowParams);
        itemTextView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Widths are measured before the views are attached, each including its own padding, and
        // the maximum is kept in shapeWidth.
        int textWidth = measureWidth(itemTextView);
        row.addView(itemTextView);
        linearLayout.addView(row);
        TableRow nextStopRow = new TableRow(context);
        params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        nextStopRow.setLayoutParams(params);
        nextStopRow.setBackgroundColor(Color.WHITE);
        LinearLayout itemTitleRow = new LinearLayout(context);
        itemTitleRow.setOrientation(LinearLayout.HORIZONTAL);
        itemTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        TableRow.LayoutParams titleRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        itemTitleRow.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        itemTitleRow.setLayoutParams(titleRowParams);
        itemTextView = new TextView(context);
        itemTextView.setText(truncate(servicePointName, 20));
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        itemTextView.setTypeface(itemTextView.getTypeface(), Typeface.BOLD);
        itemTextView.setMaxLines(1);
        itemTextView.setTextColor(routeColor);
        itemTextView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        itemTitleRow.addView(itemTextView);

        ImageView arrowImageView = new ImageView(context);
        arrowImageView.setImageResource(IconRes.labelArrowIcon);
        arrowImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowImageView.setLayoutParams(new LinearLayout.LayoutParams(arrowHeight, arrowHeight));
        ((LinearLayout.LayoutParams) arrowImageView.getLayoutParams()).setMargins(horizontalPadding, 0,
                horizontalPadding, 0);
        itemTitleRow.addView(arrowImageView);

        // Requests one upcoming stop from the queue head. Element 0 is read directly, so
        // getNextStops must return at least one entry here.
        List<Pair<Stop, RouteDto.RouteTravelInfo>> nextStops =
                route.getNextStops(getCurrentPoint(), 1);
        String nextStopTitle = nextStops.get(0).first.description;
        // getTime() is rounded to the nearest whole number before formatting, so 4.6 shows as 5.
        int stopsAway = Math.round(nextStops.get(0).second.getTime());
        String itemText = context.getString(StringIds.travelTimeFormat, stopsAway);
        itemTextView = new TextView(context);
        itemTextView.setText(itemText);
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        itemTextView.setMaxLines(1);
        itemTextView.setTextColor(Color.DKGRAY);
        itemTextView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        itemTitleRow.addView(itemTextView);
        int itemTitleWidth = measureWidth(itemTitleRow);
        int shapeWidth = Math.max(textWidth, itemTitleWidth);
        nextStopRow.addView(itemTitleRow);
        linearLayout.addView(nextStopRow);

        nextStopRow = new TableRow(context);
        params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        nextStopRow.setLayoutParams(params);

        nextStopRow.setBackground(bottomBg);
        itemTextView = new TextView(context);
        itemTextView.setText(truncate(nextStopTitle, 30));
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        itemTextView.setMaxLines(1);
        itemTextView.setTextColor(Color.DKGRAY);
        itemTextView.setLayoutParams(new TableRow.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        itemTextView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textWidth = measureWidth(itemTextView);
        shapeWidth = Math.max(shapeWidth, textWidth);
        nextStopRow.addView(itemTextView);
        linearLayout.addView(nextStopRow);

        row = new TableRow(context);
        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        ImageView triangle = new ImageView(context);
        triangle.setImageResource(IconRes.labelPointerIcon);
        triangle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(arrowWidth, arrowHeight);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        triangle.setLayoutParams(layoutParams);
        row.addView(triangle);
        linearLayout.addView(row);

        int size = ViewUtils.dpToPx(context, 14);
        row = new TableRow(context);
        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        View point = new View(context);
        point.setLayoutParams(new TableRow.LayoutParams(size, size));
        row.addView(point);
        linearLayout.addView(row);

        // EXACTLY forces the table to the widest row width measured above. With column 0
        // stretchable, each row fills that width, so the coloured header and the white rows line
        // up. Height is left unconstrained.
        linearLayout.measure(
                View.MeasureSpec.makeMeasureSpec(shapeWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );

        int width = linearLayout.getMeasuredWidth();
        int height = linearLayout.getMeasuredHeight();
        linearLayout.layout(0, 0, width, height);

        // The bitmap matches the measured size, so nothing is clipped. A new bitmap is made on
        // every call, including each refresh from showLabel.
        Bitmap overlayViewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas bubbleCanvas = new Canvas(overlayViewBitmap);
        linearLayout.draw(bubbleCanvas);
        return BitmapDescriptorFactory.fromBitmap(overlayViewBitmap);
    }

    /**
     * Anchored at the bottom centre so the label stands above the vehicle. Its z-index of 100
     * draws it over any vehicle icon, and it starts with the current visibility.
     */
    private MarkerOptions buildLabelOptions(Context context) {
        return new MarkerOptions()
                .anchor(0.5f, 1f)
                .draggable(false)
                .rotation(0)
                .icon(buildLabelIcon(context))
                .zIndex(100f)
                .visible(visible)
                .position(currentPosition);
    }

    /**
     * Treats the latitude and longitude differences as flat y/x offsets and returns a
     * compass-style bearing in degrees, clockwise from north. For +1 lat and +1 lng the result is
     * 90 − 45 = 45°; for +1 lat and −1 lng it is 45 − 90 = −45°. For −1 lat and −1 lng it is −45 −
     * 90 = −135°; for −1 lat and +1 lng it is 90 + 45 = 135°. Due south gives 180.
     */
    private float bearingBetween(LatLng start, LatLng end) {
        double latDiff = end.latitude - start.latitude;
        double lngDiff = end.longitude - start.longitude;
        double rotateRad = 0d;
        if (lngDiff == 0 && latDiff == 0) {
            // A zero-length move returns the current heading instead of a direction.
            return heading;
        } else if (lngDiff == 0) {
            rotateRad = latDiff > 0 ? 0 : Math.PI;
        } else if (latDiff == 0) {
            rotateRad = lngDiff > 0 ? Math.PI / 2 : -Math.PI / 2;
        } else if ((latDiff > 0 && lngDiff > 0) || (latDiff < 0 && lngDiff > 0)) {
            rotateRad = Math.PI / 2 - Math.atan(latDiff / lngDiff);
        } else if (latDiff > 0 && lngDiff < 0) {
            rotateRad = Math.atan(latDiff / (-lngDiff)) - Math.PI / 2;
        } else if (latDiff < 0 && lngDiff < 0) {
            rotateRad = -Math.atan(latDiff / lngDiff) - Math.PI / 2;
        }
        return (float) (rotateRad * 180d / Math.PI);
    }

    /**
     * Only freezes position updates in updateListener. The animator keeps running and
     * onAnimationEnd still advances the queue, so on resume the markers jump to wherever the
     * animation has reached.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Acts only on a change and pushes it to whichever markers exist. The value is also stored, so
     * markers created later by addToMap or buildLabelOptions start in the same state.
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (mainMarker != null) {
                mainMarker.setVisible(visible);
            }
            if (arrowMarker != null) {
                arrowMarker.setVisible(visible);
            }
            if (labelMarker != null) {
                labelMarker.setVisible(visible);
            }
        }
    }

    /**
     * false removes the label, and is a no-op when there is none. true creates the label at
     * currentPosition if absent, or rebuilds its bitmap if present, which refreshes the next stop
     * and travel time. The tag lets a marker click be mapped back to this instance.
     */
    public void showLabel(Context context, GoogleMap map, boolean showLabel) {
        if (labelMarker != null && !showLabel) {
            labelMarker.remove();
            labelMarker = null;
        } else if (showLabel) {
            if (labelMarker == null) {
                labelMarker = map.addMarker(buildLabelOptions(context));
                labelMarker.setTag(this);
            } else {
                labelMarker.setIcon(buildLabelIcon(context));
            }
        }
    }

    /**
     * Creates the body and arrow markers only if they do not exist, then reapplies rotation and
     * visibility to them. It then restarts the current segment, so a repeat call on an instance
     * already on the map just resumes the animation toward toPosition.
     */
    public void addToMap(GoogleMap map) {
        if (mainMarker == null) {
            mainMarker = map.addMarker(buildMainOptions());
            mainMarker.setTag(this);
        }
        mainMarker.setRotation(getRotation());
        mainMarker.setVisible(visible);

        if (arrowMarker == null) {
            arrowMarker = map.addMarker(buildArrowOptions());
            arrowMarker.setTag(this);
        }
        arrowMarker.setVisible(visible);

        startAnimation();
    }

    /**
     * cancelled tells a cancel apart from a natural finish, because ValueAnimator.cancel also
     * calls onAnimationEnd. Without it, every restart in startAnimation or stop would advance the
     * queue.
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        private boolean cancelled = false;

        @Override
        public void onAnimationStart(Animator animation) {
            cancelled = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (cancelled) return;
            // Snaps exactly onto the segment end, since frames may have been skipped while paused,
            // and makes that point the start of the next segment.
            currentPosition = toPosition;
            fromPosition = currentPosition;

            // The head is dropped only while another point remains, so the queue keeps at least
            // one entry. Once only the reached point is left, the animation rests until moveTo
            // adds more.
            if (pointQueue.size() > 1) {
                pointQueue.poll();
                toPosition = pointQueue.peek().toLatLng();
                // With more than 10 points still queued, the faster 121.2 rate drains the backlog,
                // cutting each segment to two thirds of its normal time.
                speed = pointQueue.size() > 10 ? 121.2121212121212d : 181.8181818181818d;
                startAnimation();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Linear interpolation in latitude and longitude with the animated fraction. At 0.25 between
     * (10, 20) and (10, 24), the position is (10, 21). All three markers move to the same point.
     */
    private final ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
        if (paused) return;
        float frac = animation.getAnimatedFraction();
        currentPosition = new LatLng(fromPosition.latitude + (toPosition.latitude - fromPosition.latitude) * frac,
                fromPosition.longitude + (toPosition.longitude - fromPosition.longitude) * frac);
        if (mainMarker != null) {
            mainMarker.setPosition(currentPosition);
        }
        if (arrowMarker != null) {
            arrowMarker.setPosition(currentPosition);
        }
        if (labelMarker != null) {
            labelMarker.setPosition(currentPosition);
        }
    };

    /**
     * Feeds a new reported coordinate into the queue. The coordinate is projected onto the route
     * and reduced to its nearest route point. If that point is not already queued, route points
     * from the queue tail toward it are appended so the marker follows the road. The point itself
     * is appended instead when there are none, or when the queue already holds 10 or more.
     */
    public void moveTo(LatLng coord) {
        // An exact repeat of the current target is ignored, so the running segment is not
        // restarted.
        if (toPosition.latitude == coord.latitude && toPosition.longitude == coord.longitude) {
            return;
        }
        LatLng checkPoint = route.projectPoint(coord);
        RoutePoint pNext = route.nearestPoint(checkPoint);

        if (pNext == null) ViewUtils.noopLog("pNEXT IS NULL");
        if (pointQueue.peekLast() == null) ViewUtils.noopLog("EMPTY POINT QUEUE");
        if (!pointQueue.contains(pNext)) {
            List<RoutePoint> pointsBetween = route.getPointsBetween(pointQueue.peekLast(), pNext);
            if (pointsBetween.size() > 0 && pointQueue.size() < 10) {
                // When more than 5 points lie between, only the first 5 in the returned order are
                // queued, so later calls continue the approach. For example, 8 points between adds
                // points 1 to 5.
                pointQueue.addAll(pointsBetween.size() > 5
                        ? pointsBetween.subList(0, 5)
                        : pointsBetween);
            } else {
                pointQueue.offer(pNext);
            }
        }

        // Restarting from currentPosition keeps the marker from jumping back to the old segment
        // start. toPosition is left unchanged, and onAnimationEnd moves on to the newly queued
        // points.
        fromPosition = currentPosition;
        startAnimation();
    }

    /**
     * Drops the tinted icons and sets tint to 0, so getArrowIcon and getMainIcon fall back to the
     * shared iconCache. Those untinted icons are then swapped onto any existing markers.
     */
    public void reset() {
        if (scaledIcons != null) {
            scaledIcons.clear();
        }
        scaledIcons = null;
        tint = 0;
        if (arrowMarker != null) {
            arrowMarker.setIcon(getArrowIcon());
        }
        if (mainMarker != null) {
            mainMarker.setIcon(getMainIcon());
        }
    }

    /**
     * Identity is markerId only, so two objects built from records with the same id are equal
     * regardless of position or route. hashCode folds the 64-bit id the same way as Long.hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TransportMarker
                && this.markerId == ((TransportMarker) o).markerId;
    }

    @Override
    public int hashCode() {
        return (int) (markerId ^ (markerId >>> 32));
    }

    /**
     * Cancelling goes through the cancelled flag, so the queue is not advanced. Nulling the
     * animator makes the next startAnimation build a new one with both listeners. The queue and
     * positions are kept, so addToMap can put the vehicle back where it stopped.
     */
    public void stop() {
        if (moveAnimator != null) {
            moveAnimator.cancel();
            moveAnimator = null;
        }
        removeMarkers();
    }

    /**
     * Returns the queue head: the target of the running segment or the last point reached.
     */
    public RoutePoint getCurrentPoint() {
        return pointQueue != null && pointQueue.size() > 0 ? pointQueue.peek() : null;
    }

    public RoutePoint getRoutePoint() {
        return getCurrentPoint();
    }

    public String getServicePointName() {
        return servicePointName;
    }

    public long getRouteId() {
        return route.id;
    }

    /**
     * Returns the route's transport kind, not its id.
     */
    public int getRouteCode() {
        return route.getTransportKind();
    }

    /**
     * Travel info to targetStop is measured from the queue head, the same point buildLabelIcon
     * uses for its next stop.
     */
    public RouteDto.RouteTravelInfo getStopInfo(Stop targetStop) {
        RoutePoint currentPoint = pointQueue.peek();
        route.nextStopAfter(currentPoint);
        return route.getTravelInfoToStop(currentPoint, targetStop);
    }

    public String getTransportType() {
        return route.transportType;
    }

    public boolean isPaused() {
        return paused;
    }

    public RouteDto.RouteTravelInfo getArrival(Stop stop) {
        return getStopInfo(stop);
    }

    public void showInfo(Context context, GoogleMap map, boolean showLabel) {
        showLabel(context, map, showLabel);
    }

    /** Added for MapFragment, which sets it from the config before each bus refresh. */
    public static int iconStyle = 0;
}
