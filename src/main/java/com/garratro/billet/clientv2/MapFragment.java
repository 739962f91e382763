/*
 * Shows a transit map with routes, stops and live buses, plus a bottom sheet list and an optional
 * panel for searching a path between two stops. The list's current adapter sets the mode: all
 * routes, a route's buses, a route's points, a stop's arrivals, a bus's next stops, or a found
 * path (mapItems is non-null only in path mode). Startup is gated: onCreateView requests the map
 * asynchronously and loads routes 400 ms later, and tryInitMap runs initMap only once the map is
 * ready, the fragment is resumed, the route store is loaded and the permission question is
 * settled. Camera idle events then drive updateStopMarkers and updateBusVisibility. Buses refresh
 * every 20 s from a Timer that posts to the main thread and is cancelled in onPause, while a path
 * search runs on its own thread and posts its result back.
 */
package com.garratro.billet.clientv2;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.BusAdapter;
import com.garratro.billet.clientv2.adapter.BusRouteAdapter;
import com.garratro.billet.clientv2.adapter.PathTransitAdapter;
import com.garratro.billet.clientv2.adapter.RouteAdapter;
import com.garratro.billet.clientv2.adapter.RoutePointAdapter;
import com.garratro.billet.clientv2.adapter.StopAdapter;
import com.garratro.billet.clientv2.control.BottomSheetListView;
import com.garratro.billet.clientv2.control.PathOptimization;
import com.garratro.billet.clientv2.control.PathStopEdit;
import com.garratro.billet.clientv2.di.PathViewHolder;
import com.garratro.billet.clientv2.di.RouteCallbacks;
import com.garratro.billet.clientv2.di.RunningCheckable;
import com.garratro.billet.clientv2.di.StopListener;
import com.garratro.billet.clientv2.map.MapItem;
import com.garratro.billet.clientv2.map.TransitItem;
import com.garratro.billet.clientv2.map.TripItem;
import com.garratro.billet.clientv2.routing.RouteGraph;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.ImageButtonPrimaryDark;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.BilletListRequest;
import com.garratro.billet.commonlib.network.RouteListRequest;
import com.garratro.billet.commonlib.network.RouteRepository;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.TipConfig;
import com.garratro.billet.commonlib.utils.MapLocation;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * The fragment implements the adapter, dialog and route callbacks itself, so every list mode and
 * dialog calls straight back into this one instance and shares its selection and camera state.
 */
public class MapFragment extends BaseFragment implements RouteCallbacks, StopListener,
        BusAdapter.BusSelectionListener, RunningCheckable, PathTransitAdapter.TransitSelectionListener,
        MapSettingsDialog.MapSettingsListener, BusRouteAdapter.MapBusListener,
        RoutePointAdapter.RoutePointListener, CheckboxButtonsDialog.ButtonListener {

    /**
     * Inflated from a ViewStub on the first initNavigation that gets past its checks, and null
     * before that. Its tag caches the measured open height used by toggleNavigation.
     */
    private LinearLayout navigationContainer;
    /**
     * Both stop fields belong to navigationContainer and stay null until it is inflated, so
     * callers outside the navigation flow check them for null.
     */
    private PathStopEdit pointAEdit;
    private PathStopEdit pointBEdit;
    private String allRoutesTitle;
    private com.google.android.gms.maps.model.Polyline routeOverlay;
    private RouteAdapter routesAdapter;
    /**
     * Non-null while the periodic bus refresh is scheduled. loadBuses creates a timer only when
     * this is null, and onPause cancels it and sets it back to null.
     */
    private Timer refreshTimer;
    /**
     * The path currently drawn, or null when no path is shown. Many handlers return early when it
     * is non-null, so the path list and its polylines are not replaced by route, stop or bus
     * lists.
     */
    private List<MapItem> mapItems;
    /**
     * Assigned either from the local cache in loadRoutes or from the network result in
     * onRoutesLoaded. tryInitMap waits until it is non-null.
     */
    private RouteRepository routeStore;
    private Stop selectedStop;
    private TransportMarker selectedBus;
    /**
     * Five dp converted to pixels in onCreateView. Transfer lines use a third of it as the gap
     * between dots.
     */
    private int patternUnit;
    private MapFragmentListener listener;
    private MapView mapView;
    private ProgressBar progressBar;
    private GoogleMap googleMap;
    private LinearLayout sheetTitleContainer;
    private TextView sheetHeader;
    private BottomSheetListView listView;
    private RelativeLayout bottomSheet;
    private BottomSheetBehavior<RelativeLayout> bottomSheetBehavior;
    private ImageView busIcon;
    private ImageView stopIcon;
    private ImageButtonPrimaryDark clearButton;
    private TextViewPrimaryDark emptyView;
    private ImageButton tipsButton;
    /**
     * Its tag holds a Boolean that is true while the navigation panel is open. onCreateView sets
     * it to FALSE, so the casts in toggleNavigation always find a value.
     */
    private ImageView navigationButton;
    /**
     * Restored from saved state and written back in onSaveInstanceState. onCameraIdle keeps it in
     * step with the camera, and initMap fills it from GPS or the city default when it is still
     * null.
     */
    private MapLocation lastLocation = null;
    private boolean mapReady = false;
    /**
     * Starts true below API 23, where location permission is granted at install and no request is
     * made. Otherwise it is restored from saved state or set when the permission result arrives.
     */
    private boolean permissionRequestDone = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    private boolean resumed = false;
    // True while the camera may be fitted to the selected routes again
    private boolean fitBounds = true;
    // Set when the camera was moved by the app itself, so the next idle event is ignored
    private boolean cameraMovedByApp = false;
    /**
     * Stops that currently have a marker on the map. updateStopMarkers diffs the wanted stops
     * against this list, so unchanged markers are neither removed nor added again.
     */
    private final List<Stop> markedStops = new LinkedList<>();
    /**
     * The listeners are kept in fields so the same instances are registered each time initMap or
     * onMapReady runs.
     */
    private final GoogleMap.OnCameraIdleListener cameraIdleListener = () -> onCameraIdle();
    private final GoogleMap.OnMarkerClickListener markerClickListener = marker -> onMarkerClick(marker);
    private final com.google.android.gms.maps.OnMapReadyCallback mapReadyCallback = map -> onMapReady(map);
    BilletListRequest.BilletListListener busesListener = (buses, error) -> onBusesLoaded(buses, error);
    @SuppressLint("MissingPermission")
    private final View.OnClickListener locateClickListener = view -> onLocateClick(view);
    /**
     * Reacts to the sheet settling: on collapse it can refit the camera, and on opening it resizes
     * the list and closes the navigation panel.
     */
    private final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View view, float offset) {
        }

        @Override
        public void onStateChanged(View view, int state) {
            // Collapsing in all-routes mode refits the camera to the selected routes with
            // getBounds(false), but only when fitBounds is false, which onRefresh sets after its
            // own fit.
            if (state != BottomSheetBehavior.STATE_HALF_EXPANDED && state != BottomSheetBehavior.STATE_EXPANDED) {
                if (state == BottomSheetBehavior.STATE_COLLAPSED && listView.getAdapter() instanceof RouteAdapter) {
                    LatLngBounds bounds = routesAdapter.getBounds(false);
                    if (bounds != null && !fitBounds) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, ViewUtils.dpToPx(App.getContext(), 29)), 250, null);
                    }
                }
            } else {
                int height = sheetTitleContainer.getHeight();
                // The list fills the space from the sheet's top to the map's bottom, minus the
                // title. For example, a map 1600 px high, a sheet top at 800 and a 120 px title
                // give a 680 px list.
                listView.getLayoutParams().height = mapView.getHeight() - bottomSheet.getTop() - height;
                listView.requestLayout();
                ViewUtils.post(() -> showListHint());
                // The sheet and the navigation panel are never open together, so an open panel is
                // closed here.
                if (navigationButton.getTag() != null && (Boolean) navigationButton.getTag()) {
                    toggleNavigation(navigationButton);
                }
            }
        }
    };
    private final View.OnClickListener clearClickListener = view -> onClearClick(view);
    /**
     * Choosing a stop in either navigation field pans the camera to that stop over 500 ms without
     * changing the zoom.
     */
    private final PathStopEdit.OnEditListener stopEditListener = new PathStopEdit.OnEditListener() {
        @Override
        public void onStopChanged(Stop stop) {
            ViewUtils.log("onStopNameSelected: " + stop);
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(stop.getLatLng()), 500, null);
        }
    };
    private final View.OnClickListener sheetTitleClickListener = view -> onSheetTitleClick(view);

    /**
     * Reuses the clear button's handler, so clearing from the navigation panel resets the same
     * selection and list state as the sheet's clear button.
     */
    private void onNavClearClick(View view) {
        clearButton.callOnClick();
    }

    /**
     * A transfer is drawn as one straight segment between its two stops. The bounds builder is
     * optional, and null skips the bounds work.
     */
    private void addTransferLine(com.google.android.gms.maps.model.PolylineOptions options, TransitItem item,
                                 LatLngBounds.Builder boundsBuilder) {
        options.add(item.fromStop.getLatLng());
        options.add(item.toStop.getLatLng());
        if (boundsBuilder != null) {
            boundsBuilder.include(item.fromStop.getLatLng());
            boundsBuilder.include(item.toStop.getLatLng());
        }
    }

    /**
     * Draws the transit leg as the start stop, then the route's shape points between the two
     * stops, then the end stop. The route is looked up by the start stop's routeId, and every
     * point is added to the bounds.
     */
    private void addTransitLine(com.google.android.gms.maps.model.PolylineOptions options, TripItem item,
                                LatLngBounds.Builder boundsBuilder) {
        List<RoutePoint> points = routeStore.getRoute(item.startStop.routeId).getPointsBetweenStops(item.startStop, item.endStop);
        options.add(item.startStop.getLatLng());
        for (RoutePoint point : points) {
            options.add(point.getLatLng());
            if (boundsBuilder != null) {
                boundsBuilder.include(point.getLatLng());
            }
        }
        options.add(item.endStop.getLatLng());
        if (boundsBuilder != null) {
            boundsBuilder.include(item.startStop.getLatLng());
            boundsBuilder.include(item.endStop.getLatLng());
        }
    }

    private void setCameraIdleListener() {
        googleMap.setOnCameraIdleListener(cameraIdleListener);
    }

    // Extends the bounds downwards by their own height and widens them to a minimal longitude span
    private LatLngBounds expandBounds(LatLngBounds bounds) {
        // Worked example: latitudes 42.60 to 42.62 give a height of 0.02, so the south edge moves
        // to 42.58. If the longitude span is then 0.001, the missing 0.0026 is split as 0.0013 on
        // each side, making the span 0.0036.
        double height = bounds.northeast.latitude - bounds.southwest.latitude;
        LatLngBounds result = bounds.including(new LatLng(bounds.southwest.latitude - height, bounds.southwest.longitude));
        double missingWidth = 0.0036 - Math.abs(result.northeast.longitude - result.southwest.longitude);
        if (missingWidth > 0.0) {
            double half = missingWidth / 2.0;
            LatLngBounds widened = result.including(new LatLng(result.southwest.latitude, result.southwest.longitude - half));
            result = widened.including(new LatLng(widened.northeast.latitude, widened.northeast.longitude + half));
        }
        return result;
    }

    /**
     * Each item keeps its own bounds, used by onTransitSelected. The whole path is framed through
     * expandBounds with 29 dp padding over 1000 ms.
     */
    private void drawPath() {
        if (getContext() == null) {
            return;
        }
        // Drops any earlier overlay and route selection before the path's own polylines are added.
        if (routeOverlay != null) {
            routeOverlay.remove();
            routeOverlay = null;
        }
        routesAdapter.clearSelection();
        int lineWidth = ViewUtils.dpToPx(getContext(), 8);
        LatLngBounds.Builder allBounds = new LatLngBounds.Builder();
        // Each item becomes one polyline, coloured by its normalZ value, 8 dp wide and at z-index
        // 1.1 so it sits above lines at the default z-index.
        for (MapItem item : mapItems) {
            com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
            options.clickable(false);
            options.color(item.normalZ);
            // In the Maps SDK, joint type 2 is JointType.ROUND.
            options.jointType(2);
            options.width(lineWidth);
            options.zIndex(1.1F);
            options.visible(true);
            LatLngBounds.Builder itemBounds = new LatLngBounds.Builder();
            if (item instanceof TripItem) {
                addTransitLine(options, (TripItem) item, itemBounds);
            } else if (item instanceof TransitItem) {
                // Transfers are dotted with a gap of patternUnit / 3. For example, a 15 px unit
                // gives a 5 px gap between dots.
                options.pattern(Arrays.asList(new com.google.android.gms.maps.model.PatternItem[]{
                        new com.google.android.gms.maps.model.Dot(),
                        new com.google.android.gms.maps.model.Gap(patternUnit / 3)}));
                addTransferLine(options, (TransitItem) item, itemBounds);
            }
            // LatLngBounds.Builder.build needs at least one point. Trip and transfer items always
            // add theirs, and showPath returns on an empty path, so allBounds is never empty here.
            item.bounds = itemBounds.build();
            // The polyline is kept on the item so setPath can remove it when the path is replaced
            // or cleared.
            item.marker = googleMap.addPolyline(options);
            allBounds.include(item.bounds.northeast);
            allBounds.include(item.bounds.southwest);
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(expandBounds(allBounds.build()), ViewUtils.dpToPx(App.getContext(), 29)), 1000, null);
    }

    private void onSettingsClick(View view) {
        // The dialog opens with the current stop marker size and icon. Its result comes back
        // through onSettingsConfirmed.
        MapSettingsDialog.newInstance(Stop.getMarkerSize(), Stop.getIconRes())
                .show(getChildFragmentManager(), MapSettingsDialog.class.getSimpleName());
    }

    /**
     * Picks the buses to show for the current mode and hides every other active bus. In path mode
     * zoom is ignored. In the route-buses and all-routes modes, buses show only above zoom 10.
     */
    private void updateBusVisibility() {
        Set<TransportMarker> visibleBuses = new HashSet<>();
        if (mapItems != null) {
            Set<Object> routeIds = new HashSet<>();
            for (MapItem item : mapItems) {
                RouteDto route;
                if (item instanceof TripItem) {
                    route = ((TripItem) item).route;
                } else {
                    // Every MapItem that is not a TripItem is taken to be a TransitItem.
                    TransitItem transfer = (TransitItem) item;
                    routeIds.add(transfer.fromRoute.id);
                    route = transfer.toRoute;
                }
                routeIds.add(route.id);
            }
            for (TransportMarker bus : routeStore.activeBuses) {
                if (routeIds.contains(bus.getRouteId())) {
                    visibleBuses.add(bus);
                }
            }
        } else if (listView.getAdapter() instanceof BusRouteAdapter) {
            if (googleMap.getCameraPosition().zoom > 10.0F) {
                visibleBuses.addAll(((BusRouteAdapter) listView.getAdapter()).getBuses());
            }
        } else if (googleMap.getCameraPosition().zoom > 10.0F) {
            visibleBuses.addAll(routesAdapter.getVisibleBuses(routeStore.activeBuses, true));
        }
        // Every active bus is set explicitly, so a bus left out of visibleBuses is hidden rather
        // than left showing from an earlier mode.
        for (TransportMarker bus : routeStore.activeBuses) {
            bus.setVisible(visibleBuses.contains(bus));
        }
        // The bus icon in the sheet shows whether buses can appear at the current zoom, using the
        // same 10.0 threshold.
        ViewUtils.setVisibility(busIcon, googleMap.getCameraPosition().zoom > 10.0F ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The chosen start and end stops are always wanted, and above zoom 12.7 the stops of the
     * current mode are added. Only stops inside the visible region keep or get a marker.
     */
    private void updateStopMarkers() {
        Set<Stop> stops = new HashSet<>();
        if (pointAEdit != null && pointAEdit.getStop() != null) {
            stops.add(pointAEdit.getStop());
        }
        if (pointBEdit != null && pointBEdit.getStop() != null) {
            stops.add(pointBEdit.getStop());
        }
        if (googleMap.getCameraPosition().zoom > 12.7F) {
            if (mapItems != null) {
                for (MapItem item : mapItems) {
                    if (item instanceof TripItem) {
                        TripItem transit = (TripItem) item;
                        // For a trip leg, every stop of its route between the leg's start and end
                        // stop is shown, not just the two ends.
                        stops.addAll(routeStore.getRoute(transit.startStop.routeId).getStopsBetween(transit.startStop, transit.endStop));
                        continue;
                    }
                    TransitItem transfer = (TransitItem) item;
                    stops.add(transfer.fromStop);
                    stops.add(transfer.toStop);
                }
            } else if (listView.getAdapter() instanceof RouteAdapter && routesAdapter.hasSelection()) {
                stops.addAll(routesAdapter.getSelectedStops());
            } else if (listView.getAdapter() instanceof BusRouteAdapter) {
                // In the route-buses mode the set is cleared first, so only that route's stops
                // remain and even the navigation endpoints are dropped.
                stops.clear();
                stops.addAll(((BusRouteAdapter) listView.getAdapter()).getStops());
            } else if (listView.getAdapter() instanceof RoutePointAdapter) {
                stops.clear();
            } else {
                // Replaces the set built so far with all stops from the store.
                stops = routeStore.getAllStops();
            }
            ViewUtils.setVisibility(stopIcon, View.VISIBLE);
        } else {
            ViewUtils.setVisibility(stopIcon, View.INVISIBLE);
        }
        LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        List<Stop> visibleStops = new LinkedList<>();
        List<Stop> hiddenStops = new LinkedList<>();
        // On API 24 and above, streams fill the two lists. Older devices use plain loops, and both
        // give the same result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stops.stream().filter(stop -> visibleBounds.contains(stop.getLatLng()))
                    .collect(Collectors.toCollection(() -> visibleStops));
            markedStops.stream().filter(stop -> !visibleStops.contains(stop))
                    .collect(Collectors.toCollection(() -> hiddenStops));
        } else {
            for (Stop stop : stops) {
                if (visibleBounds.contains(stop.getLatLng())) {
                    visibleStops.add(stop);
                }
            }
            for (Stop stop : markedStops) {
                if (!visibleStops.contains(stop)) {
                    hiddenStops.add(stop);
                }
            }
        }
        // Worked example: markedStops {S1, S2} and visibleStops {S2, S3} remove S1's marker and
        // add one for S3, while S2 is left untouched.
        for (Stop stop : hiddenStops) {
            stop.removeMarker();
            markedStops.remove(stop);
        }
        for (Stop stop : visibleStops) {
            if (!markedStops.contains(stop)) {
                markedStops.add(stop);
                stop.addMarker(googleMap);
            }
        }
    }

    private void moveToLastLocation() {
        // Moves the camera without animation to the remembered position and zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLocation.getLocation(), lastLocation.getZoom()));
    }

    public static String getTransportTemplate(Context context, String transportType) {
        // Trolley is checked before tram, and any other type falls back to the bus template.
        return context.getString(ClientSettings.getInstance().isTrolley(transportType)
                ? R.string.name_template_trolley
                : ClientSettings.getInstance().isTram(transportType)
                ? R.string.name_template_tram : R.string.name_template_bus);
    }

    /**
     * Decides whether the cached routes can be reused. A cache older than the chosen period, or
     * one from another city, is cleared, and an empty cache is then loaded from the network.
     */
    private void loadRoutes() {
        if (getContext() == null) {
            return;
        }
        ViewUtils.setVisibility(progressBar, View.VISIBLE);
        int updatePeriod = SecurePreferences.getInt("mapRouteUpdatePeriod");
        // 1 - every time, 2 - daily, 3 - weekly, 4 - monthly, otherwise every two weeks
        long maxAge = 1209600000L;
        if (updatePeriod == 1) {
            maxAge = 0L;
        } else if (updatePeriod == 2) {
            maxAge = 86400000L;
        } else if (updatePeriod == 3) {
            maxAge = 604800000L;
        } else if (updatePeriod == 4) {
            maxAge = 2592000000L;
        }
        // Worked example: with period 2 and a last update at time T, a check at T plus 25 hours
        // finds T + 86400000 smaller than now, so the cache is cleared. Period 1 gives a max age
        // of 0, so the cache is cleared on every call.
        if (SecurePreferences.getLong("mapLastRouteUpdate") + maxAge < new Date().getTime()) {
            RouteRepository.clearAll();
        }
        String lastCityId = SecurePreferences.getString("mapLastCityId");
        String cityId = ClientSettings.getInstance().getCityServerId();
        // The city id comes from the settings, then from the App store, and finally the empty
        // string, so the comparison below always has a non-null value.
        if (TextUtils.isEmpty(cityId)) {
            cityId = (String) App.get("cityServerId");
        }
        if (cityId == null) {
            cityId = "";
        }
        // Changing city clears every cached route and records the new city, so routes of two
        // cities are never mixed.
        if (!lastCityId.equals(cityId)) {
            RouteRepository.clearAll();
            SecurePreferences.putString("mapLastCityId", cityId);
        }
        // With no cached routes the network result arrives in onRoutesLoaded. Otherwise a
        // repository over the cache is used at once.
        if (RouteRepository.countRoutes() == 0) {
            requestRoutes();
        } else {
            routeStore = new RouteRepository();
            tryInitMap();
        }
    }

    private void initNavigation() {
        // Runs only when navigation is enabled. It returns unless the button's parent is still
        // INVISIBLE, so once the panel entry has been shown, later calls from initMap and
        // onRoutesLoaded do nothing.
        if (getContext() != null && ClientSettings.getInstance().isNavigationEnabled()) {
            View parent = (View) navigationButton.getParent();
            if (parent.getVisibility() != View.INVISIBLE) {
                return;
            }
            if (navigationContainer == null && getView() != null) {
                navigationContainer = (LinearLayout) ((ViewStub) getView()
                        .findViewById(R.id.f_maps_container_nav)).inflate();
                pointAEdit = (PathStopEdit) navigationContainer.findViewById(R.id.f_maps_navigation_point_a);
                pointAEdit.setOnEditListener(stopEditListener);
                pointBEdit = (PathStopEdit) navigationContainer.findViewById(R.id.f_maps_navigation_point_b);
                pointBEdit.setOnEditListener(stopEditListener);
            }
            // Both fields get the current route store each time the panel is set up.
            pointAEdit.setValues(routeStore);
            pointBEdit.setValues(routeStore);
            CommonButtonLight startButton = (CommonButtonLight) navigationContainer
                    .findViewById(R.id.f_maps_navigation_btn_start);
            startButton.setOnClickListener(view -> onSearchStart(startButton, view));
            CommonButtonLightAccent cancelButton = (CommonButtonLightAccent) navigationContainer
                    .findViewById(R.id.f_maps_navigation_btn_cancel);
            // Before any search, the cancel button just clears the selection, the same as the
            // sheet's clear button.
            cancelButton.setOnClickListener(view -> onNavCancelClick(view));
            cancelButton.setText(getString(R.string.f_maps_navigation_btn_clear));
            parent.setOnClickListener(view -> toggleNavigation(view));
            ViewUtils.setVisibility(parent, View.VISIBLE);
        }
    }

    /**
     * Drives the panel's height from the animator and turns the arrow with the animated fraction.
     * At fraction 0.25 opening gives 45 degrees and closing gives 135, so an open panel ends at
     * 180 and a closed one at 0.
     */
    private void onNavAnimationUpdate(boolean closing, ValueAnimator animator) {
        navigationContainer.getLayoutParams().height = (Integer) animator.getAnimatedValue();
        navigationContainer.requestLayout();
        if (closing) {
            navigationButton.setRotation((1.0F - animator.getAnimatedFraction()) * 180.0F);
        } else {
            navigationButton.setRotation(animator.getAnimatedFraction() * 180.0F);
        }
    }

    private void hideKeyboard() {
        ViewUtils.hideKeyboard(navigationButton);
    }

    /**
     * Requests the current buses and, on the first call, schedules a repeat every 20 s after an
     * initial 20 s. The timer thread posts back to the main thread, and the repeated call finds
     * the timer set, so it does not schedule again.
     */
    private void loadBuses() {
        ViewUtils.setVisibility(progressBar, View.VISIBLE);
        BilletApi.loadTransportItems(routeStore, busesListener);
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ViewUtils.post(() -> loadBuses());
                    ViewUtils.log("----- BUS TIMER FIRED");
                }
            }, 20000L, 20000L);
        }
        // The icon style is a static on TransportMarker, so it applies to every bus marker drawn
        // after this.
        TransportMarker.iconStyle = ClientSettings.getInstance().getBusIconStyle();
        if (selectedBus != null) {
            // Re-shows the selected bus's info so it stays open across refreshes.
            selectedBus.showInfo(getContext(), googleMap, true);
            ListView list = this.listView;
            if (list != null) {
                boolean showsStops = list.getAdapter() instanceof StopAdapter;
            }
        }
    }

    private void requestRoutes() {
        RouteListRequest.RouteListListener routesListener = (repository, error) -> onRoutesLoaded(repository, error);
        ViewUtils.setVisibility(progressBar, View.VISIBLE);
        // The result arrives in onRoutesLoaded.
        BilletApi.loadRouteData(routesListener);
    }

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        // An empty Bundle is attached, so getArguments is non-null even though no arguments are
        // read.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private boolean hasLocationPermission() {
        // Below API 23 the permission is granted at install, so only newer versions check at
        // runtime.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || androidx.core.content.ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles the end of a path search. The cancel button goes back to its clearing role and the
     * start button is enabled again before the result is checked, so a failed search also leaves
     * the panel usable.
     */
    private void showPath(List<MapItem> path) {
        if (getContext() == null) {
            return;
        }
        CommonButtonLightAccent cancelButton = (CommonButtonLightAccent) navigationContainer
                .findViewById(R.id.f_maps_navigation_btn_cancel);
        cancelButton.setOnClickListener(view -> onNavClearClick(view));
        cancelButton.setText(getString(R.string.f_maps_navigation_btn_clear));
        ((CommonButtonLight) navigationContainer.findViewById(R.id.f_maps_navigation_btn_start)).setEnabled(true);
        // A null and an empty path both show the same no-route message, and the list and map are
        // left unchanged.
        if (path == null) {
            ViewUtils.log("PATH IS NULL");
            showMessage(getString(R.string.f_maps_err_no_route), null, null);
            return;
        }
        if (path.size() == 0) {
            showMessage(getString(R.string.f_maps_err_no_route), null, null);
            ViewUtils.log("PATH IS EMPTY");
            return;
        }
        PathTransitAdapter adapter = new PathTransitAdapter(getContext(), path, this);
        listView.setAdapter(adapter);
        sheetHeader.setText(R.string.f_maps_nav_search_results);
        // setPath must run before drawPath, because drawPath iterates mapItems and the old
        // polylines must already be gone.
        setPath(path);
        drawPath();
        ViewUtils.setVisibility(clearButton, View.VISIBLE);
        // The search is started from the open panel, so this toggle closes it. Closing with a path
        // set also half-expands the sheet.
        toggleNavigation(navigationButton);
        fitBounds = true;
        cameraMovedByApp = false;
    }

    private void onPathFound(List<MapItem> path) {
        showPath(path);
    }

    /**
     * Toggles the selected bus and, outside the path, route-buses and route-points modes, lists
     * its next stops in the sheet.
     */
    private void selectBus(TransportMarker bus) {
        if (getContext() == null) {
            return;
        }
        fitBounds = true;
        cameraMovedByApp = false;
        // Tapping the bus whose stop list is already showing acts as the clear button.
        if (bus.equals(selectedBus) && listView.getAdapter() instanceof StopAdapter) {
            clearButton.callOnClick();
            return;
        }
        // If the info bubbles for all buses are switched on, they are switched off through the
        // tips button before one bus is highlighted.
        if (tipsButton != null && tipsButton.getTag() != null && (Boolean) tipsButton.getTag()) {
            tipsButton.callOnClick();
        }
        if (selectedBus != null) {
            selectedBus.showInfo(null, null, false);
        }
        if (!bus.equals(selectedBus)) {
            bus.showInfo(getContext(), googleMap, true);
            selectedBus = bus;
        } else {
            selectedBus = null;
        }
        if (mapItems != null) {
            return;
        }
        if (listView.getAdapter() instanceof BusRouteAdapter) {
            return;
        }
        if (listView.getAdapter() instanceof RoutePointAdapter) {
            return;
        }
        // Lists up to 10 stops ahead of the bus's current route point, each with its travel info.
        List<Pair<Stop, RouteDto.RouteTravelInfo>> nextStops = bus.route.getNextStops(bus.getRoutePoint(), 10);
        StopAdapter adapter = new StopAdapter(getContext(), this, nextStops);
        emptyView.setText(R.string.f_maps_no_stops_data);
        listView.setAdapter(adapter);
        RouteDto route = routeStore.getRoute(bus.getRouteId());
        String title = (route == null ? getString(R.string.route_name_not_set)
                : getString(R.string.route_name_template, route.name)) + "\n"
                + getString(R.string.bus_name_template, getTransportTemplate(getContext(), bus.getTransportType()),
                bus.getServicePointName());
        sheetHeader.setText(title);
        BottomSheetBehavior<RelativeLayout> behavior = this.bottomSheetBehavior;
        // The sheet is half-expanded only when it is not already open and a bus is still selected
        // after the toggle above.
        if (behavior != null && behavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED && behavior.getState() != BottomSheetBehavior.STATE_EXPANDED && selectedBus != null) {
            behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        }
        ViewUtils.setVisibility(clearButton, View.VISIBLE);
    }

    private void setupBottomSheetPeek() {
        if (getContext() == null) {
            return;
        }
        // The peek shows only the title bar, and the animate flag follows whether the title hint
        // has been seen. The map's bottom padding equals the peek height, so camera fits and map
        // controls stay above the sheet.
        bottomSheetBehavior.setPeekHeight(sheetTitleContainer.getHeight(), SecurePreferences.getBoolean("hsMapBottomTitle"));
        googleMap.setPadding(0, 0, 0, bottomSheetBehavior.getPeekHeight());
    }

    /**
     * Runs on the search thread. The result is posted to the main thread only if the thread was
     * not interrupted, so a cancelled search never replaces the screen.
     */
    private void findPath(Stop from, Stop to) {
        try {
            List<MapItem> path = new RouteGraph(PathOptimization.TIME, routeStore).findPath(from, to);
            if (!Thread.interrupted()) {
                ViewUtils.post(() -> onPathFound(path));
            }
        } catch (InterruptedException e) {
            // The search was cancelled by the user
        }
    }

    /**
     * Removes the polyline of every old item before replacing the list. Passing null ends path
     * mode.
     */
    private void setPath(List<MapItem> path) {
        if (mapItems != null) {
            for (MapItem item : mapItems) {
                item.marker.remove();
            }
            mapItems.clear();
            mapItems = null;
        }
        mapItems = path;
    }

    /**
     * Toggles a stop's selection, shows its info with upcoming arrivals and, outside the path,
     * route-points and route-buses modes, lists those arrivals.
     */
    private void selectStop(Stop stop) {
        fitBounds = true;
        cameraMovedByApp = false;
        RouteDto route = routeStore.getRoute(stop.routeId);
        // A stop whose route is not in the store is ignored, and the selection stays unchanged.
        if (route == null) {
            return;
        }
        // Keeps the three soonest buses that arrive within 60 minutes, sorted by minutes.
        List<Pair<TransportMarker, RouteDto.RouteTravelInfo>> arrivals = new LinkedList<>();
        for (TransportMarker bus : route.buses) {
            RouteDto.RouteTravelInfo arrival = bus.getArrival(stop);
            if (arrival.getTime() < 60.0F) {
                arrivals.add(Pair.create(bus, arrival));
            }
        }
        // Worked example: buses at 5, 12, 30, 45 and 70 minutes keep 5, 12, 30 and 45 after the
        // filter, and the trim leaves 5, 12 and 30.
        Collections.sort(arrivals, (first, second) -> Float.compare(first.second.getTime(), second.second.getTime()));
        while (arrivals.size() > 3) {
            arrivals.remove(arrivals.size() - 1);
        }
        // Tapping the selected stop again deselects it. If its bus list is showing, the clear
        // button resets the whole sheet.
        if (stop.equals(selectedStop)) {
            stop.hideInfo();
            if (stop.getState() == Stop.StopState.SELECTED) {
                stop.setState(Stop.StopState.NORMAL);
            }
            selectedStop = null;
            ListView list = this.listView;
            if (list != null && list.getAdapter() instanceof BusAdapter) {
                clearButton.callOnClick();
                return;
            }
        } else {
            if (selectedStop == null) {
                selectedStop = stop;
                if (stop.getState() == Stop.StopState.NORMAL) {
                    stop.setState(Stop.StopState.SELECTED);
                }
            } else {
                // Only one stop is selected at a time, so the previous one loses its info and goes
                // back to NORMAL. States other than SELECTED or NORMAL are left as they are.
                selectedStop.hideInfo();
                if (selectedStop.getState() == Stop.StopState.SELECTED) {
                    selectedStop.setState(Stop.StopState.NORMAL);
                }
                selectedStop = stop;
                if (stop.getState() == Stop.StopState.NORMAL) {
                    stop.setState(Stop.StopState.SELECTED);
                }
            }
            stop.showInfo(googleMap, getContext(), routeStore, arrivals);
        }
        if (mapItems != null) {
            return;
        }
        if (listView.getAdapter() instanceof RoutePointAdapter) {
            return;
        }
        if (listView.getAdapter() instanceof BusRouteAdapter) {
            return;
        }
        emptyView.setText(R.string.f_maps_no_buses_data);
        BusAdapter adapter = new BusAdapter(getContext(), this, arrivals);
        listView.setAdapter(adapter);
        String title = getString(R.string.route_name_template, route.name) + "\n"
                + getString(R.string.stop_name_template, stop.description);
        sheetHeader.setText(title);
        // Half-expands the sheet unless it is already half-expanded, but only when a stop is still
        // selected.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED && selectedStop != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        }
        ViewUtils.setVisibility(clearButton, View.VISIBLE);
    }

    /**
     * Puts both buttons back in their idle roles and interrupts the search thread. findPath then
     * posts nothing, or ends on its InterruptedException.
     */
    private void onSearchCancel(CommonButtonLight startButton, Thread searchThread, View view) {
        startButton.setEnabled(true);
        ((CommonButtonLightAccent) view).setText(getString(R.string.f_maps_navigation_btn_clear));
        view.setOnClickListener(clearView -> onNavClearClick(clearView));
        searchThread.interrupt();
    }

    /**
     * Shows at most one tip, chosen by the current list adapter. Each tip is skipped once its
     * preference flag is true, and that flag name is also the tip's key.
     */
    private void showListHint() {
        if (getContext() == null) {
            return;
        }
        if (listView.getAdapter() instanceof RouteAdapter
                && !SecurePreferences.getBoolean("hsMapBottomRouteList")) {
            getTipQueue().add(TipConfig.builder().setTarget(listView).setDimmed(false).setOffset(0)
                    .setText(R.string.f_maps_hint_bottom_route_list).setDismissible(true)
                    .setKey("hsMapBottomRouteList").build()).show();
            return;
        }
        if (listView.getAdapter() instanceof StopAdapter
                && !SecurePreferences.getBoolean("hsMapBottomStopList")) {
            getTipQueue().add(TipConfig.builder().setTarget(listView).setDimmed(false).setOffset(0)
                    .setText(R.string.f_maps_hint_bottom_stop_list).setDismissible(true)
                    .setKey("hsMapBottomStopList").build()).show();
            return;
        }
        if (!(listView.getAdapter() instanceof BusAdapter)) {
            return;
        }
        if (SecurePreferences.getBoolean("hsMapBottomBusList")) {
            return;
        }
        getTipQueue().add(TipConfig.builder().setTarget(listView).setDimmed(false).setOffset(0)
                .setText(R.string.f_maps_hint_bottom_bus_list).setDismissible(true)
                .setKey("hsMapBottomBusList").build()).show();
    }

    /**
     * Makes the sheet visible, since initMap keeps it INVISIBLE until the title hint flag is set.
     * It then queues the title tip and the zoom icons tip to show in order.
     */
    private void showTitleHints() {
        if (getContext() == null) {
            return;
        }
        if (!SecurePreferences.getBoolean("hsMapBottomTitle")) {
            bottomSheet.setVisibility(View.VISIBLE);
        }
        getTipQueue().add(TipConfig.builder().setTarget(sheetHeader).setDimmed(false).setOffset(0)
                .setText(R.string.f_maps_hint_bottom_title).setDismissible(true).setKey("hsMapBottomTitle").build())
                .add(TipConfig.builder()
                        .setTarget(bottomSheet.findViewById(R.id.f_maps_bottom_sheet_zoom_icons)).setOffset(12)
                        .setText(R.string.f_maps_hint_zoom_icons).setDismissible(true).setKey("hsMapZoomIcons").build())
                .show();
    }

    /**
     * Takes each endpoint from the picked stop, or else from a stop whose description matches the
     * typed text. It stops with a message if either is missing or both are the same.
     */
    private void onSearchStart(CommonButtonLight startButton, View view) {
        Stop from = pointAEdit.getStop();
        if (from == null) {
            from = routeStore.findStopByDescription(pointAEdit.getText());
            if (from == null) {
                showMessage(getString(R.string.f_maps_err_no_start_point), null, null);
                return;
            }
            pointAEdit.setStop(from);
        }
        Stop to = pointBEdit.getStop();
        if (to == null) {
            to = routeStore.findStopByDescription(pointBEdit.getText());
            if (to == null) {
                showMessage(getString(R.string.f_maps_err_no_end_point), null, null);
                return;
            }
            pointBEdit.setStop(to);
        }
        if (from.equals(to)) {
            showMessage(getString(R.string.f_maps_err_equal_points), null, null);
            return;
        }
        // The lambda needs effectively final values, and from and to are reassigned above, so they
        // are copied first.
        Stop pathStart = from;
        Stop pathEnd = to;
        Thread searchThread = new Thread(() -> findPath(pathStart, pathEnd));
        CommonButtonLightAccent cancelButton = (CommonButtonLightAccent) navigationContainer
                .findViewById(R.id.f_maps_navigation_btn_cancel);
        // While the search runs, the cancel button interrupts it instead of clearing.
        cancelButton.setText(getString(R.string.btn_cancel));
        cancelButton.setOnClickListener(cancelView -> onSearchCancel(startButton, searchThread, cancelView));
        startButton.showProgress();
        searchThread.start();
    }

    private void tryInitMap() {
        if (getContext() == null) {
            return;
        }
        // All four conditions must hold. Each of onMapReady, onResume, onRoutesLoaded, loadRoutes
        // and the permission result calls this, so the last one to be satisfied starts initMap
        // after 400 ms.
        if (mapReady && resumed && routeStore != null && (permissionRequestDone || hasLocationPermission())) {
            ViewUtils.postDelayed(() -> initMap(), 400L);
        }
    }

    @SuppressLint("MissingPermission")
    private void initMap() {
        if (getContext() != null && getView() != null) {
            if (bottomSheet == null) {
                bottomSheet = (RelativeLayout) ((ViewStub) getView()
                        .findViewById(R.id.f_maps_bottom_sheet_stub)).inflate();
                // The sheet stays hidden until the title hint flag is set. showTitleHints makes it
                // visible.
                if (!SecurePreferences.getBoolean("hsMapBottomTitle")) {
                    bottomSheet.setVisibility(View.INVISIBLE);
                }
                bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.addBottomSheetCallback(sheetCallback);
                sheetTitleContainer = (LinearLayout) getView()
                        .findViewById(R.id.f_maps_bottom_sheet_title_container);
                sheetTitleContainer.setOnClickListener(sheetTitleClickListener);
                sheetHeader = (TextView) sheetTitleContainer.findViewById(R.id.f_maps_bottom_sheet_header);
                emptyView = (TextViewPrimaryDark) getView().findViewById(R.id.f_maps_listview_empty);
                emptyView.setText(R.string.f_maps_bottom_sheet_header_initializing);
                listView = (BottomSheetListView) getView().findViewById(R.id.f_maps_listview);
                listView.setDivider(null);
                listView.setEmptyView(emptyView);
                routesAdapter = new RouteAdapter(listView, this, routeStore, googleMap);
                busIcon = (ImageView) bottomSheet.findViewById(R.id.f_maps_bottom_sheet_icon_bus);
                stopIcon = (ImageView) bottomSheet.findViewById(R.id.f_maps_bottom_sheet_icon_stop);
                clearButton = (ImageButtonPrimaryDark) bottomSheet.findViewById(R.id.f_maps_bottom_sheet_btn_clear);
                clearButton.setColorFilter(ClientSettings.getInstance().getAccentColor());
                clearButton.setOnClickListener(clearClickListener);
                ((ImageButtonPrimaryDark) bottomSheet.findViewById(R.id.f_map_btn_settings))
                        .setOnClickListener(view -> onSettingsClick(view));
            }
            if (hasLocationPermission()) {
                googleMap.setMyLocationEnabled(true);
                ViewStub stub = (ViewStub) getView().findViewById(R.id.f_maps_btn_show_location_stub);
                if (stub != null) {
                    // ViewStub.inflate replaces the stub in the layout, so later runs find no stub
                    // and do not add a second button.
                    ImageButton button = (ImageButton) stub.inflate();
                    button.setOnClickListener(locateClickListener);
                    ViewUtils.setVisibility(button, View.VISIBLE);
                }
            } else {
                googleMap.setMyLocationEnabled(false);
            }
            // In path mode the path list stays. Otherwise the sheet shows all routes.
            if (mapItems == null) {
                listView.setAdapter(routesAdapter);
            }
            // The starting camera is the last GPS fix or, if there is none, the city's default
            // location, both at zoom 13.7. A restored lastLocation is kept.
            if (lastLocation == null) {
                if (hasLocationPermission()) {
                    LocationManager locationManager = (LocationManager) getContext()
                            .getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastKnownLocation != null) {
                            lastLocation = new MapLocation(new LatLng(lastKnownLocation.getLatitude(),
                                    lastKnownLocation.getLongitude()), 13.7F);
                        }
                    }
                }
                if (lastLocation == null) {
                    lastLocation = new MapLocation(ClientSettings.getInstance().getDefaultLocation(), 13.7F);
                }
            }
            // Posted so the title container has been laid out and has a height. The camera move
            // and the idle listener are posted in this order, so the listener is installed after
            // the move is queued.
            ViewUtils.post(() -> setupBottomSheetPeek());
            ViewUtils.post(() -> moveToLastLocation());
            ViewUtils.postDelayed(() -> initNavigation(), 500L);
            loadBuses();
            ViewUtils.setVisibility(progressBar, View.VISIBLE);
            ViewUtils.post(() -> setCameraIdleListener());
        }
    }

    private void onNavCancelClick(View view) {
        clearButton.callOnClick();
    }

    /**
     * Opens or closes the navigation panel with a 250 ms height animation. The open height is
     * measured once at the map's width with unlimited height, then taken from the tag on later
     * calls.
     */
    private void toggleNavigation(View view) {
        int measuredHeight;
        if (navigationContainer.getTag() == null) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(mapView.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            navigationContainer.measure(widthSpec, heightSpec);
            measuredHeight = navigationContainer.getMeasuredHeight();
            navigationContainer.setTag(Integer.valueOf(measuredHeight));
        } else {
            measuredHeight = (Integer) navigationContainer.getTag();
        }
        boolean opened = (Boolean) navigationButton.getTag();
        ValueAnimator animator;
        BaseInterpolator interpolator;
        // Closing accelerates toward 0 and opening decelerates toward the measured height.
        if (opened) {
            animator = ValueAnimator.ofInt(measuredHeight, 0);
            interpolator = new AccelerateInterpolator();
        } else {
            animator = ValueAnimator.ofInt(0, measuredHeight);
            interpolator = new DecelerateInterpolator();
        }
        animator.setInterpolator(interpolator);
        animator.setDuration(250L);
        animator.addUpdateListener(updated -> onNavAnimationUpdate(opened, updated));
        animator.start();
        // Opening collapses the sheet, so the panel and the sheet list are never open together.
        // Closing hides the keyboard and, in path mode, half-expands the sheet to show the path
        // list.
        if (!opened) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            ViewUtils.post(() -> hideKeyboard());
            if (mapItems != null) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        }
        // The tag is flipped right after the animation starts, so a second call during the
        // animation reverses direction.
        navigationButton.setTag(Boolean.valueOf(!opened));
    }

    /**
     * On an error the progress bar stays visible and routeStore is unchanged, so tryInitMap keeps
     * waiting. On success the update time is stored before the repository is saved.
     */
    private void onRoutesLoaded(RouteRepository repository, ApiError error) {
        if (getContext() == null) {
            return;
        }
        if (error != null) {
            if (error.isUnauthorized()) {
                // Posted so the host handles a rejected session on the main thread after this
                // callback returns.
                ViewUtils.post(listener::onUnauthorized);
            } else {
                showMessage(getString(error.getMessageRes()), null, null);
            }
            return;
        }
        SecurePreferences.putLong("mapLastRouteUpdate", new Date().getTime());
        routeStore = repository;
        if (repository != null) {
            repository.saveChanges();
        }
        ViewUtils.setVisibility(progressBar, View.INVISIBLE);
        ViewUtils.postDelayed(() -> initNavigation(), 500L);
        tryInitMap();
    }

    /**
     * Records the camera in lastLocation and refreshes stops and buses. A move flagged by
     * onRefresh is consumed once, while any other move turns fitBounds back on.
     */
    private void onCameraIdle() {
        MapLocation location = lastLocation;
        if (location == null) {
            return;
        }
        location.setLocationAndZoom(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom);
        if (cameraMovedByApp) {
            cameraMovedByApp = false;
        } else {
            fitBounds = true;
        }
        updateStopMarkers();
        updateBusVisibility();
    }

    /**
     * Returns to the all-routes list and removes any path with its polylines, clears both
     * endpoints, closes the panel and sets the last selected stop back to NORMAL.
     */
    private void resetList() {
        listView.setAdapter(routesAdapter);
        sheetHeader.setText(allRoutesTitle);
        ViewUtils.setVisibility(listView, View.VISIBLE);
        setPath(null);
        if (pointAEdit != null) {
            pointAEdit.setStop(null);
        }
        if (pointBEdit != null) {
            pointBEdit.setStop(null);
        }
        if (navigationButton.getTag() != null && (Boolean) navigationButton.getTag()) {
            toggleNavigation(navigationButton);
        }
        if (selectedStop != null) {
            selectedStop.setState(Stop.StopState.NORMAL);
        }
    }

    private void onHeaderBackClick() {
        listener.onBackClick();
    }

    /**
     * Hides itself and clears the selected bus and stop. The route-specific adapters are cleared,
     * and resetList runs only after the list has faded out.
     */
    private void onClearClick(View view) {
        ViewUtils.setVisibility(view, View.INVISIBLE);
        if (selectedBus != null) {
            selectedBus.showInfo(null, null, false);
            selectedBus = null;
        }
        if (selectedStop != null) {
            selectedStop.hideInfo();
            if (selectedStop.getState() == Stop.StopState.SELECTED) {
                selectedStop.setState(Stop.StopState.NORMAL);
            }
            selectedStop = null;
        }
        if (listView.getAdapter() instanceof BusRouteAdapter) {
            ((BusRouteAdapter) listView.getAdapter()).clear();
        }
        if (listView.getAdapter() instanceof RoutePointAdapter) {
            ((RoutePointAdapter) listView.getAdapter()).clear();
        }
        ViewUtils.animateVisibility(listView, View.INVISIBLE, () -> resetList());
    }

    /**
     * Returning true consumes the tap. Returning false lets the map do its default: centre on the
     * marker and show its info window. Markers without a tag are ignored.
     */
    private boolean onMarkerClick(Marker marker) {
        if (marker.getTag() == null) {
            return true;
        }
        if (navigationButton != null && navigationButton.getTag() != null && (Boolean) navigationButton.getTag()
                && mapItems == null) {
            // While the navigation panel is open, stops are picked as start and end points
            if (!(marker.getTag() instanceof Stop)) {
                return true;
            }
            Stop stop = (Stop) marker.getTag();
            // Worked example: with A empty and B set to S1, tapping S2 sets A. Tapping S1 instead
            // clears B, and tapping a stop that is already A clears A.
            if (pointAEdit != null && pointAEdit.getStop() == null && !stop.equals(pointBEdit.getStop())) {
                pointAEdit.setStop(stop);
                return true;
            }
            if (pointAEdit != null && stop.equals(pointAEdit.getStop())) {
                pointAEdit.setStop(null);
                return true;
            }
            if (pointBEdit != null && pointBEdit.getStop() == null && !stop.equals(pointAEdit.getStop())) {
                pointBEdit.setStop(stop);
                return true;
            }
            if (pointBEdit != null && pointBEdit.getStop().equals(stop)) {
                pointBEdit.setStop(null);
            }
            return true;
        }
        if (marker.getTag() instanceof TransportMarker) {
            selectBus((TransportMarker) marker.getTag());
        } else if (marker.getTag() instanceof Stop) {
            selectStop((Stop) marker.getTag());
        }
        return false;
    }

    private void onSheetTitleClick(View view) {
        // In all-routes mode a title tap also clears the route selection and redraws stops and
        // buses for all routes.
        if (mapItems == null && listView.getAdapter() instanceof RouteAdapter) {
            routesAdapter.clearSelection();
            ViewUtils.post(() -> updateStopMarkers());
            ViewUtils.post(() -> updateBusVisibility());
        }
        // Toggles between collapsed and half-expanded. A fully expanded sheet also collapses, and
        // dragging or settling states are left alone.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Sets up gestures and controls, leaving rotate and zoom gestures on and tilt off. Padding
     * stays 0 until setupBottomSheetPeek knows the sheet height.
     */
    private void onMapReady(GoogleMap map) {
        this.googleMap = map;
        map.setPadding(0, 0, 0, 0);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setScrollGesturesEnabledDuringRotateOrZoom(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(App.getContext(), R.raw.gmap_style_light));
        this.googleMap.setOnMarkerClickListener(markerClickListener);
        mapReady = true;
        tryInitMap();
    }

    private void onTipsClick(View view) {
        boolean showTips;
        // The tag starts null, so the first tap switches the info bubbles for all active buses on.
        if (view.getTag() != null && (Boolean) view.getTag()) {
            showTips = false;
        } else {
            showTips = true;
        }
        view.setTag(Boolean.valueOf(showTips));
        for (TransportMarker bus : routeStore.activeBuses) {
            bus.showInfo(view.getContext(), googleMap, showTips);
        }
        tipsButton.setBackgroundResource(showTips ? R.drawable.bg_gmap_btn_dark : R.drawable.bg_gmap_btn);
    }

    /**
     * Applies a bus refresh by dropping active buses missing from the new list, unless they are
     * paused, and passing every received bus to addBus. Visibility is then recomputed for the
     * current mode.
     */
    private void onBusesLoaded(List<TransportMarker> buses, ApiError error) {
        if (getContext() == null) {
            return;
        }
        if (!SecurePreferences.getBoolean("hsMapBottomTitle")) {
            ViewUtils.post(() -> showTitleHints());
        }
        ViewUtils.setVisibility(progressBar, View.INVISIBLE);
        if (error != null) {
            if (error.isUnauthorized()) {
                ViewUtils.post(listener::onUnauthorized);
            } else {
                showMessage(getString(error.getMessageRes()), null, null);
            }
            return;
        }
        if (buses == null) {
            return;
        }
        // The initializing header is replaced only while it is still showing, so a route or bus
        // title set meanwhile stays.
        if (sheetHeader != null && sheetHeader.getText().toString()
                .equals(getString(R.string.f_maps_bottom_sheet_header_initializing))) {
            sheetHeader.setText(allRoutesTitle);
        }
        // Worked example: active {B1, B2, B3 paused} and received {B2, B4} remove only B1, keep
        // B3, and pass B2 and B4 to addBus.
        List<TransportMarker> removedBuses = new LinkedList<>();
        for (TransportMarker bus : routeStore.activeBuses) {
            if (!buses.contains(bus) && !bus.isPaused()) {
                removedBuses.add(bus);
            }
        }
        for (TransportMarker bus : removedBuses) {
            routeStore.removeBus(bus);
        }
        for (TransportMarker bus : buses) {
            routeStore.addBus(bus, googleMap);
        }
        updateBusVisibility();
        ViewUtils.setVisibility(progressBar, View.INVISIBLE);
        // The tips button is inflated once, when buses first exist. Dialog id 1 matches the check
        // in onButtonSelected, which stores the "don't show again" choice.
        if (tipsButton == null && getView() != null && routeStore.activeBuses.size() > 0) {
            tipsButton = (ImageButton) ((ViewStub) getView().findViewById(R.id.f_maps_btn_show_tips)).inflate();
            tipsButton.setOnClickListener(view -> onTipsClick(view));
            ViewUtils.setVisibility(tipsButton, View.VISIBLE);
            if (!SecurePreferences.getBoolean("mapNoticeSkip")) {
                CheckboxButtonsDialog.newInstance(1, getString(R.string.f_map_notice_header),
                        getString(R.string.f_map_notice_message),
                        getString(R.string.f_map_notice_checkbox), true,
                        new String[]{getString(R.string.btn_close)}, 0)
                        .show(getChildFragmentManager(), CheckboxButtonsDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Animates to the last GPS fix over 500 ms and keeps the zoom. Nothing happens without the
     * permission or without a fix.
     */
    private void onLocateClick(View view) {
        if (!hasLocationPermission()) {
            return;
        }
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation != null) {
                LatLng position = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(position), 500, null);
            }
        }
    }

    @Override
    public void onButtonSelected(int dialogId, int button, boolean checked) {
        if (dialogId == 1) {
            SecurePreferences.putBoolean("mapNoticeSkip", checked);
        }
    }

    @Override
    public void onPageChanged(int messageRes) {
        if (getContext() != null) {
            showMessage(getString(messageRes), null, null);
        }
    }

    @Override
    public void onSettingsConfirmed(int displayMode, int labelMode) {
        // The overrides are static on Stop, so they apply to every stop marker, and the markers
        // are redrawn at once.
        Stop.setMarkerSizeOverride(displayMode);
        Stop.setIconResOverride(labelMode);
        updateStopMarkers();
    }

    @Override
    public void showBusOnMap(TransportMarker bus, LatLngBounds bounds) {
        // Frames the given bounds with the same 29 dp padding used for other fits, over 500 ms.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, ViewUtils.dpToPx(App.getContext(), 29)), 500, null);
    }

    @Override
    public void onBusSelected(TransportMarker bus) {
        // Centres the bus's current position at zoom 12 over 500 ms.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bus.currentPosition, 12.0F), 500, null);
    }

    @Override
    public void onTransitSelected(int position, int index) {
        if (mapItems == null) {
            return;
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            PathViewHolder holder = (PathViewHolder) listView.getChildAt(i).getTag();
            if (holder.getItem().rank == index) {
                holder.getItem().selected = false;
                holder.refresh();
            }
        }
        if (position == -1) {
            return;
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(expandBounds(mapItems.get(position).bounds), ViewUtils.dpToPx(App.getContext(), 29)),
                1000, null);
    }

    @Override
    public boolean isActive() {
        BottomSheetBehavior<RelativeLayout> behavior = this.bottomSheetBehavior;
        if (behavior != null && navigationButton != null) {
            int state = behavior.getState();
            if (state != BottomSheetBehavior.STATE_EXPANDED && state != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                if (navigationButton.getTag() != null && (Boolean) navigationButton.getTag()) {
                    toggleNavigation(navigationButton);
                    return true;
                }
                return state == BottomSheetBehavior.STATE_DRAGGING || state == BottomSheetBehavior.STATE_SETTLING;
            }
            this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh() {
        if (listView.getAdapter() instanceof RouteAdapter) {
            boolean halfExpanded = bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED;
            LatLngBounds bounds = routesAdapter.getBounds(halfExpanded);
            if (bounds != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, ViewUtils.dpToPx(App.getContext(), 29)), 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        cameraMovedByApp = true;
                        fitBounds = false;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
            ViewUtils.post(() -> updateStopMarkers());
            ViewUtils.post(() -> updateBusVisibility());
        }
    }

    @Override
    public void onStopSelected(Stop stop) {
        if (stop.equals(selectedStop) && selectedStop.getState() == Stop.StopState.SELECTED) {
            stop.setState(Stop.StopState.NORMAL);
            selectedStop = null;
            return;
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(stop.getLatLng(), 14.7F), 500, null);
        // Only a NORMAL stop becomes the selection. A stop in any other state is zoomed to at 14.7
        // but leaves the selection as it was.
        if (stop.getState() == Stop.StopState.NORMAL) {
            if (selectedStop != null && selectedStop.getState() == Stop.StopState.SELECTED) {
                selectedStop.setState(Stop.StopState.NORMAL);
            }
            stop.setState(Stop.StopState.SELECTED);
            selectedStop = stop;
        }
    }

    @Override
    public void onRouteClick(RouteDto route) {
        // Lists the route's bus arrivals. The posted updates then show only this route's stops and
        // buses, because the new adapter is in place when they run.
        List<Pair<TransportMarker, RouteDto.RouteTravelInfo>> arrivals = route.getBusArrivals();
        BusRouteAdapter adapter = new BusRouteAdapter(listView, this, arrivals, googleMap);
        listView.setAdapter(adapter);
        String title = getString(R.string.route_name_template, route.name) + "\n"
                + getString(R.string.bus_disp_title);
        sheetHeader.setText(title);
        ViewUtils.setVisibility(clearButton, View.VISIBLE);
        ViewUtils.post(() -> updateStopMarkers());
        ViewUtils.post(() -> updateBusVisibility());
    }

    @Override
    public void onAttach(Context context) {
        // The host is the activity if it implements MapFragmentListener, otherwise the parent
        // fragment. With neither, attaching fails with a RuntimeException.
        Object host = context;
        super.onAttach(context);
        if (!(context instanceof MapFragmentListener)) {
            if (!(getParentFragment() instanceof MapFragmentListener)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + MapFragmentListener.class.getSimpleName() + " implementation.");
            }
            host = getParentFragment();
        }
        listener = (MapFragmentListener) host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getContext() == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // Location and the permission flag are restored before the permission request, so a
        // recreated fragment does not ask again.
        patternUnit = ViewUtils.dpToPx(getContext(), 5);
        if (savedInstanceState != null) {
            lastLocation = (MapLocation) savedInstanceState.getParcelable("keyLocation");
        }
        allRoutesTitle = getString(R.string.f_maps_all_routes_name);
        new HeaderBar(view.findViewById(R.id.header_inner), getString(R.string.f_maps_title),
                () -> onHeaderBackClick());
        progressBar = (ProgressBar) view.findViewById(R.id.f_map_progress);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ClientSettings.getInstance().getAccentColor()));
        if (savedInstanceState != null) {
            permissionRequestDone = savedInstanceState.getBoolean("keyOnRequestPermissionRequests");
        }
        if (!permissionRequestDone && !hasLocationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 matches the check in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        navigationButton = (ImageView) view.findViewById(R.id.f_map_btn_show_navigation);
        navigationButton.setTag(Boolean.FALSE);
        mapView = (MapView) view.findViewById(R.id.f_map_map);
        // MapView needs each lifecycle call forwarded, which the overrides below do.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(mapReadyCallback);
        // Route loading is delayed 400 ms and posted on the progress bar so it runs after the view
        // is attached.
        progressBar.postDelayed(() -> loadRoutes(), 400L);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        // Stops the bus refresh. After onResume, tryInitMap runs initMap again, and its loadBuses
        // call creates a new timer.
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        resumed = false;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is set whether or not permission was granted. initMap then checks the actual
        // permission to decide whether to enable location.
        if (requestCode == 1) {
            permissionRequestDone = true;
            tryInitMap();
        }
    }

    @Override
    public void onResume() {
        ViewUtils.log("ON RESUME");
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Set after the MapView is resumed, so initMap only runs on a resumed map.
        resumed = true;
        tryInitMap();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        // The camera position and the permission flag outlive recreation and are read back in
        // onCreateView.
        outState.putParcelable("keyLocation", lastLocation);
        outState.putBoolean("keyOnRequestPermissionRequests", permissionRequestDone);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Lists the route's points. In this mode updateStopMarkers clears the stop set, so no stop
     * markers are shown.
     */
    @Override
    public void onRouteLongClick(RouteDto route) {
        RoutePointAdapter adapter = new RoutePointAdapter(getContext(), this, route.points, googleMap);
        listView.setAdapter(adapter);
        String title = getString(R.string.route_name_template, route.name) + "\n"
                + getString(R.string.bus_disp_title);
        sheetHeader.setText(title);
        ViewUtils.setVisibility(clearButton, View.VISIBLE);
        ViewUtils.post(() -> updateStopMarkers());
        ViewUtils.post(() -> updateBusVisibility());
    }

    @Override
    public void onRoutePointSelected(RoutePoint point) {
        // Pans to the point over 500 ms without changing the zoom.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(point.lat, point.lng)), 500, null);
    }

    // Added for the path holders (di), which label a route's transport type under this name.
    public static String getTransportTypeLabel(Context context, String transportType) {
        // Returns the same template string as getTransportTemplate.
        return getTransportTemplate(context, transportType);
    }

    /**
     * Host callbacks: onBackClick comes from the header's back action, and onUnauthorized is
     * posted when a route or bus request reports an unauthorized error.
     */
    interface MapFragmentListener extends BaseFragmentListener {
        void onBackClick();

        void onUnauthorized();
    }
}
