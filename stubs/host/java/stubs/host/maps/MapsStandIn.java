/*
 * Stand-in: the Play services map renderer, a host program that isn't here (README, "Stand-ins").
 * On a device, play-services-maps (served, in the build) hands MapView's work to the renderer
 * that Google Play services loads into the app. Here HostRunner has Robolectric instrument
 * com.google.android.gms.maps and these shadows take the renderer's part: MapView delivers a real
 * GoogleMap to the app's OnMapReadyCallback, and that map keeps its camera (moves, animations,
 * bounds, padding, projection), its markers and polylines (with their tags, icons, visibility and
 * removal) and its listeners (camera idle, marker and map clicks), and draws them on a plain
 * ground in a view inside the MapView: no tiles, no style, no location.
 */
package stubs.host.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MapsStandIn {

    /** The package HostRunner has Robolectric instrument. */
    public static final String PACKAGE = "com.google.android.gms.maps";

    public static final Class<?>[] SHADOWS = {
        ShadowMapView.class, ShadowMapsInitializer.class, ShadowGoogleMap.class, ShadowCameraUpdateFactory.class,
        ShadowBitmapDescriptorFactory.class, ShadowMarker.class, ShadowPolyline.class,
    };

    private static final Map<CameraUpdate, Move> moves = new WeakHashMap<>();
    private static final Map<BitmapDescriptor, Bitmap> images = new WeakHashMap<>();

    private MapsStandIn() {
    }

    /** The shadow of a map the app got, e.g. to read its camera, markers and polylines in a test. */
    public static ShadowGoogleMap shadowOf(GoogleMap map) {
        return Shadow.extract(map);
    }

    /** The map a MapView hands to the app, once created. */
    public static ShadowGoogleMap shadowOf(MapView view) {
        GoogleMap map = ((ShadowMapView) Shadow.extract(view)).map;
        return map == null ? null : shadowOf(map);
    }

    /** A delegate of the given Play services interface that answers every call with a default. */
    @SuppressWarnings("unchecked")
    static <T> T inert(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == long.class) return 0L;
            if (r == double.class) return 0d;
            return null;
        });
    }

    /** Builds a model object around an inert delegate of the type its one-argument constructor takes. */
    private static <T> T wrapInert(Class<T> type) {
        for (java.lang.reflect.Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 1 && parameters[0].isInterface()) {
                return ReflectionHelpers.callConstructor(type, ClassParameter.from(parameters[0], inert(parameters[0])));
            }
        }
        throw new IllegalStateException("no delegate constructor in " + type);
    }

    /** One camera change as CameraUpdateFactory describes it. */
    static final class Move {
        LatLng target;
        Float zoom;
        LatLngBounds bounds;
        int padding;
    }

    private static CameraUpdate update(Move move) {
        CameraUpdate update = ReflectionHelpers.callConstructor(CameraUpdate.class,
                ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
        moves.put(update, move);
        return update;
    }

    @Implements(value = MapsInitializer.class, isInAndroidSdk = false)
    public static class ShadowMapsInitializer {
        /** The renderer is here, so initialising succeeds (ConnectionResult.SUCCESS). */
        @Implementation
        protected static int initialize(Context context) {
            return 0;
        }
    }

    @Implements(value = MapView.class, isInAndroidSdk = false)
    public static class ShadowMapView extends ShadowViewGroup {
        @RealObject
        private MapView realView;
        private GoogleMap map;

        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
            if (map != null) return;
            Renderer renderer = new Renderer(realView.getContext());
            realView.addView(renderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The map runs on an inert delegate, so any GoogleMap call that this shadow does not
            // implement returns false, zero or null and changes nothing. On a device the same call
            // would reach the renderer.
            map = new GoogleMap(inert(IGoogleMapDelegate.class));
            ShadowGoogleMap shadow = shadowOf(map);
            shadow.renderer = renderer;
            renderer.map = shadow;
        }

        /** Hands the map to the app's callback on the main thread, once it has a view. */
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            onCreate(null);
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }

        @Implementation
        protected void onStart() {
        }

        @Implementation
        protected void onResume() {
        }

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onStop() {
        }

        @Implementation
        protected void onDestroy() {
        }

        @Implementation
        protected void onLowMemory() {
        }

        @Implementation
        protected void onSaveInstanceState(Bundle outState) {
        }
    }

    @Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newLatLng(LatLng target) {
            Move move = new Move();
            move.target = target;
            return update(move);
        }

        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
            Move move = new Move();
            move.target = target;
            move.zoom = zoom;
            return update(move);
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            Move move = new Move();
            move.bounds = bounds;
            move.padding = padding;
            return update(move);
        }

        @Implementation
        protected static CameraUpdate zoomTo(float zoom) {
            Move move = new Move();
            move.zoom = zoom;
            return update(move);
        }
    }

    @Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap image) {
            BitmapDescriptor descriptor = new BitmapDescriptor(ObjectWrapper.wrap(image));
            images.put(descriptor, image);
            return descriptor;
        }
    }

    @Implements(value = GoogleMap.class, isInAndroidSdk = false)
    public static class ShadowGoogleMap {
        @RealObject
        private GoogleMap realMap;
        Renderer renderer;
        private LatLng target = new LatLng(0, 0);
        private float zoom = 2f;
        private final int[] padding = new int[4];
        private boolean myLocationEnabled;
        private final List<Marker> markers = new ArrayList<>();
        private final List<Polyline> polylines = new ArrayList<>();
        private final Map<String, Boolean> uiSettings = new HashMap<>();
        private GoogleMap.OnCameraIdleListener cameraIdleListener;
        private GoogleMap.OnMarkerClickListener markerClickListener;
        private GoogleMap.OnMapClickListener mapClickListener;

        public List<Marker> getMarkers() {
            List<Marker> shown = new ArrayList<>();
            for (Marker marker : markers) {
                if (((ShadowMarker) Shadow.extract(marker)).visible) shown.add(marker);
            }
            return shown;
        }

        public List<Polyline> getPolylines() {
            return new ArrayList<>(polylines);
        }

        public boolean isMyLocationShown() {
            return myLocationEnabled;
        }

        /** A tap on the marker, as the renderer reports one to the app. */
        public boolean clickMarker(Marker marker) {
            if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return true;
            realMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            return false;
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = wrapInert(Marker.class);
            ShadowMarker shadow = Shadow.extract(marker);
            shadow.owner = this;
            shadow.position = options.getPosition();
            shadow.icon = options.getIcon();
            shadow.anchorU = options.getAnchorU();
            shadow.anchorV = options.getAnchorV();
            shadow.rotation = options.getRotation();
            shadow.zIndex = options.getZIndex();
            shadow.visible = options.isVisible();
            shadow.alpha = options.getAlpha();
            shadow.title = options.getTitle();
            shadow.snippet = options.getSnippet();
            markers.add(marker);
            invalidate();
            return marker;
        }

        @Implementation
        protected Polyline addPolyline(PolylineOptions options) {
            Polyline polyline = wrapInert(Polyline.class);
            ShadowPolyline shadow = Shadow.extract(polyline);
            shadow.owner = this;
            shadow.points = new ArrayList<>(options.getPoints());
            shadow.color = options.getColor();
            shadow.width = options.getWidth();
            shadow.zIndex = options.getZIndex();
            shadow.visible = options.isVisible();
            shadow.pattern = options.getPattern();
            polylines.add(polyline);
            invalidate();
            return polyline;
        }

        @Implementation
        protected void clear() {
            markers.clear();
            polylines.clear();
            invalidate();
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            apply(moves.get(update));
            post(null);
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            moveCamera(update);
        }

        @Implementation
        protected void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
            apply(moves.get(update));
            post(callback);
        }

        @Implementation
        protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
            // The duration is ignored. The camera jumps at once, and only onFinish is ever posted,
            // never onCancel, so a test cannot see a move that is cut short by another one.
            animateCamera(update, callback);
        }

        @Implementation
        protected CameraPosition getCameraPosition() {
            return new CameraPosition(target, zoom, 0f, 0f);
        }

        @Implementation
        protected Projection getProjection() {
            IProjectionDelegate delegate = (IProjectionDelegate) Proxy.newProxyInstance(
                    IProjectionDelegate.class.getClassLoader(), new Class<?>[]{IProjectionDelegate.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "toScreenLocation":
                                return ObjectWrapper.wrap(toScreen((LatLng) args[0]));
                            case "fromScreenLocation":
                                Point point = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                                return fromScreen(point.x, point.y);
                            case "getVisibleRegion":
                                return visibleRegion();
                            default:
                                return null;
                        }
                    });
            return ReflectionHelpers.callConstructor(Projection.class,
                    ClassParameter.from(IProjectionDelegate.class, delegate));
        }

        @Implementation
        protected UiSettings getUiSettings() {
            IUiSettingsDelegate delegate = (IUiSettingsDelegate) Proxy.newProxyInstance(
                    IUiSettingsDelegate.class.getClassLoader(), new Class<?>[]{IUiSettingsDelegate.class},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        if (name.startsWith("set")) uiSettings.put(name.substring(3), (Boolean) args[0]);
                        // A setting that was never set reads true here. On a device some settings
                        // are off by default (the zoom controls, for one), so code that relies on
                        // the defaults may see a different answer.
                        if (name.startsWith("is")) return uiSettings.getOrDefault(name.substring(2), true);
                        return null;
                    });
            return ReflectionHelpers.callConstructor(UiSettings.class,
                    ClassParameter.from(IUiSettingsDelegate.class, delegate));
        }

        @Implementation
        protected boolean setMapStyle(MapStyleOptions style) {
            // The style is not parsed and every call returns true. On a device the result is false
            // when problems are found in the style JSON.
            return true;
        }

        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
            // No permission check is made. On a device, turning the my-location layer on without a
            // location permission throws a SecurityException.
            myLocationEnabled = enabled;
        }

        @Implementation
        protected void setPadding(int left, int top, int right, int bottom) {
            padding[0] = left;
            padding[1] = top;
            padding[2] = right;
            padding[3] = bottom;
            invalidate();
        }

        @Implementation
        protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
            cameraIdleListener = listener;
        }

        @Implementation
        protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        @Implementation
        protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
            mapClickListener = listener;
        }

        /** A move ends as an animation does: its callback first, then the camera idle event. */
        private void post(GoogleMap.CancelableCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) callback.onFinish();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            });
        }

        private void apply(Move move) {
            if (move.bounds != null) {
                double[] sw = world(move.bounds.southwest), ne = world(move.bounds.northeast);
                target = latLng((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
                double w = Math.max(1, width() - padding[0] - padding[2] - 2 * move.padding);
                double h = Math.max(1, height() - padding[1] - padding[3] - 2 * move.padding);
                double fit = Math.min(w / Math.max(1e-9, ne[0] - sw[0]), h / Math.max(1e-9, sw[1] - ne[1]));
                zoom = (float) Math.max(2, Math.min(21, Math.log(fit / tile()) / Math.log(2)));
            } else {
                if (move.target != null) target = move.target;
                if (move.zoom != null) zoom = Math.max(2, Math.min(21, move.zoom));
            }
            invalidate();
        }

        private void invalidate() {
            if (renderer != null) renderer.postInvalidate();
        }

        private int width() {
            int w = renderer == null ? 0 : renderer.getWidth();
            return w > 0 ? w : RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        }

        private int height() {
            int h = renderer == null ? 0 : renderer.getHeight();
            return h > 0 ? h : RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        }

        /** One 256 dp tile at zoom 0, in pixels. */
        private static double tile() {
            return 256 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        }

        /** Web Mercator position of a point as fractions of the world (0..1 from west and north). */
        private static double[] world(LatLng point) {
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
            return new double[]{(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
        }

        private static LatLng latLng(double x, double y) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
            return new LatLng(lat, x * 360 - 180);
        }

        private double scale() {
            return tile() * Math.pow(2, zoom);
        }

        Point toScreen(LatLng point) {
            double[] p = world(point), t = world(target);
            double cx = padding[0] + (width() - padding[0] - padding[2]) / 2.0;
            double cy = padding[1] + (height() - padding[1] - padding[3]) / 2.0;
            return new Point((int) Math.round(cx + (p[0] - t[0]) * scale()), (int) Math.round(cy + (p[1] - t[1]) * scale()));
        }

        LatLng fromScreen(double x, double y) {
            double[] t = world(target);
            double cx = padding[0] + (width() - padding[0] - padding[2]) / 2.0;
            double cy = padding[1] + (height() - padding[1] - padding[3]) / 2.0;
            return latLng(t[0] + (x - cx) / scale(), t[1] + (y - cy) / scale());
        }

        private VisibleRegion visibleRegion() {
            LatLng nearLeft = fromScreen(0, height()), nearRight = fromScreen(width(), height());
            LatLng farLeft = fromScreen(0, 0), farRight = fromScreen(width(), 0);
            return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
        }

        void tap(float x, float y) {
            List<Marker> hit = getMarkers();
            hit.sort(Comparator.comparing(m -> -((ShadowMarker) Shadow.extract(m)).zIndex));
            for (Marker marker : hit) {
                if (((ShadowMarker) Shadow.extract(marker)).contains(x, y)) {
                    clickMarker(marker);
                    return;
                }
            }
            if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    @Implements(value = Marker.class, isInAndroidSdk = false)
    public static class ShadowMarker {
        ShadowGoogleMap owner;
        LatLng position;
        BitmapDescriptor icon;
        float anchorU, anchorV, rotation, zIndex, alpha;
        boolean visible;
        String title, snippet;
        Object tag;

        @Implementation
        protected void remove() {
            owner.markers.removeIf(m -> Shadow.extract(m) == this);
            owner.invalidate();
        }

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected void setPosition(LatLng position) {
            this.position = position;
            owner.invalidate();
        }

        @Implementation
        protected void setIcon(BitmapDescriptor icon) {
            this.icon = icon;
            owner.invalidate();
        }

        @Implementation
        protected void setRotation(float rotation) {
            this.rotation = rotation;
            owner.invalidate();
        }

        @Implementation
        protected float getRotation() {
            return rotation;
        }

        @Implementation
        protected void setZIndex(float zIndex) {
            this.zIndex = zIndex;
        }

        @Implementation
        protected float getZIndex() {
            return zIndex;
        }

        @Implementation
        protected void setVisible(boolean visible) {
            this.visible = visible;
            owner.invalidate();
        }

        @Implementation
        protected boolean isVisible() {
            return visible;
        }

        @Implementation
        protected void setAlpha(float alpha) {
            this.alpha = alpha;
            owner.invalidate();
        }

        @Implementation
        protected float getAlpha() {
            return alpha;
        }

        @Implementation
        protected void setTag(Object tag) {
            this.tag = tag;
        }

        @Implementation
        protected Object getTag() {
            return tag;
        }

        @Implementation
        protected void setTitle(String title) {
            this.title = title;
        }

        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected String getSnippet() {
            return snippet;
        }

        @Implementation
        protected String getId() {
            return "m" + System.identityHashCode(this);
        }

        @Implementation
        public boolean equals(Object other) {
            return other instanceof Marker && Shadow.extract(other) == this;
        }

        @Implementation
        public int hashCode() {
            return System.identityHashCode(this);
        }

        private Bitmap image() {
            return icon == null ? null : images.get(icon);
        }

        boolean contains(float x, float y) {
            Bitmap image = image();
            Point p = owner.toScreen(position);
            int w = image == null ? 24 : image.getWidth(), h = image == null ? 24 : image.getHeight();
            float left = p.x - anchorU * w, top = p.y - anchorV * h;
            return x >= left && x <= left + w && y >= top && y <= top + h;
        }

        void draw(Canvas canvas, Paint paint) {
            Bitmap image = image();
            if (image == null || position == null) return;
            Point p = owner.toScreen(position);
            canvas.save();
            canvas.rotate(rotation, p.x, p.y);
            paint.setAlpha((int) (255 * alpha));
            canvas.drawBitmap(image, p.x - anchorU * image.getWidth(), p.y - anchorV * image.getHeight(), paint);
            canvas.restore();
        }
    }

    @Implements(value = Polyline.class, isInAndroidSdk = false)
    public static class ShadowPolyline {
        ShadowGoogleMap owner;
        List<LatLng> points;
        int color;
        float width, zIndex;
        boolean visible;
        List<PatternItem> pattern;

        @Implementation
        protected void remove() {
            owner.polylines.removeIf(p -> Shadow.extract(p) == this);
            owner.invalidate();
        }

        @Implementation
        protected int getColor() {
            return color;
        }

        @Implementation
        protected void setColor(int color) {
            this.color = color;
            owner.invalidate();
        }

        @Implementation
        protected float getWidth() {
            return width;
        }

        @Implementation
        protected float getZIndex() {
            return zIndex;
        }

        @Implementation
        protected void setZIndex(float zIndex) {
            this.zIndex = zIndex;
        }

        @Implementation
        protected boolean isVisible() {
            return visible;
        }

        @Implementation
        protected void setVisible(boolean visible) {
            this.visible = visible;
            owner.invalidate();
        }

        @Implementation
        public boolean equals(Object other) {
            return other instanceof Polyline && Shadow.extract(other) == this;
        }

        @Implementation
        public int hashCode() {
            return System.identityHashCode(this);
        }

        void draw(Canvas canvas, Paint paint) {
            if (!visible || points.size() < 2) return;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = owner.toScreen(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            // Any non-null pattern is drawn as equal dashes and gaps, each one stroke width long.
            // The pattern's own dash, gap and dot items are ignored, unlike the real renderer.
            paint.setPathEffect(pattern == null ? null : new DashPathEffect(new float[]{width, width}, 0));
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
        }
    }

    /** The view the stand-in renderer draws the map into: a plain ground, polylines, markers. */
    static final class Renderer extends View {
        ShadowGoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Renderer(Context context) {
            super(context);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xEE, 0xEC, 0xE4));
            List<Object> items = new ArrayList<>();
            for (Polyline line : map.polylines) items.add(Shadow.extract(line));
            for (Marker marker : map.getMarkers()) items.add(Shadow.extract(marker));
            items.sort(Comparator.comparing(item -> item instanceof ShadowPolyline
                    ? ((ShadowPolyline) item).zIndex : ((ShadowMarker) item).zIndex));
            for (Object item : items) {
                paint.reset();
                paint.setAntiAlias(true);
                if (item instanceof ShadowPolyline) ((ShadowPolyline) item).draw(canvas, paint);
                else ((ShadowMarker) item).draw(canvas, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
            return true;
        }
    }
}
