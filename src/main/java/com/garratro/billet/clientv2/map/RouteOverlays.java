/*
 * Keeps up to one drawn polyline per palette color for the routes the user selects. select evicts
 * the oldest overlay when full and then draws the new route in the first unused color. deselect
 * removes a route's line and resets its buses' tint. The other methods answer from the same
 * ordered overlay list: colors, stops, combined bounds and which bus markers to show.
 */
package com.garratro.billet.clientv2.map;

import android.content.Context;
import android.graphics.Color;

import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Individually colored routes that shown on map at the same time.
 */
public class RouteOverlays {

    /**
     * The list is kept in insertion order, so index 0 is always the oldest route, and select
     * evicts that one.
     */
    private final List<RouteOverlay> overlays;
    /**
     * The palette is boxed so it can go through Arrays.asList and have used colors removed as
     * objects.
     */
    private final Integer[] colors;
    /**
     * Line width is 5 dp, converted to pixels once.
     */
    private final int strokeWidth;

    private class RouteOverlay {
        private final RouteDto route;
        private final Polyline polyline;
        private final int color;

        public RouteOverlay(RouteDto route, Polyline polyline, int color) {
            this.route = route;
            this.polyline = polyline;
            this.color = color;
        }

        @Override
        public boolean equals(Object obj) {
            // Overlays are equal when their route ids match.
            return obj instanceof RouteOverlay && route.id == ((RouteOverlay) obj).route.id;
        }
    }

    private RouteOverlays(Context context) {
        int[] intColors = ClientSettings.getInstance().getRouteColors();
        colors = new Integer[intColors.length];
        for (int i = 0; i < intColors.length; i++) {
            colors[i] = intColors[i];
        }
        strokeWidth = ViewUtils.dpToPx(context, 5);
        overlays = new LinkedList<>();
    }

    public static RouteOverlays create(Context context) {
        return new RouteOverlays(context);
    }

    /**
     * Add route to collection, draw it, color it.
     * Remove oldest add if exceeds collection limit.
     *
     * @param routeDto - source data for drawing on map
     * @param map      - map object to draw routes on
     */
    public RouteDto select(RouteDto routeDto, GoogleMap map) {
        RouteDto removed = null;
        // The palette size is the route limit. Deselecting the oldest first frees its color: with
        // palette [A,B,C] all in use, evicting the A route makes nextColor return A.
        if (overlays.size() == colors.length) {
            removed = overlays.get(0).route;
            deselect(removed);
        }
        drawRoute(routeDto, nextColor(), map);
        return removed;
    }

    private void drawRoute(RouteDto routeDto, int color, GoogleMap map) {
        PolylineOptions options = new PolylineOptions();
        for (RoutePoint rp : routeDto.points) {
            options.add(rp.toLatLng());
        }
        // The line is not clickable and is drawn at z-index 1.0, below path-finder lines.
        options
                .clickable(false)
                .color(color)
                .jointType(2)
                .visible(true)
                .width(strokeWidth)
                .zIndex(1.0f);
        overlays.add(new RouteOverlay(routeDto, map.addPolyline(options), color));
        // The route's buses take the line color so markers match their route.
        for (TransportMarker marker : routeDto.buses) {
            marker.setTint(color);
        }
    }

    /**
     * Removes all drawn routes and returns them.
     */
    public List<RouteDto> clear() {
        List<RouteDto> drawn = new LinkedList<>();
        for (RouteOverlay overlay : overlays) {
            drawn.add(overlay.route);
        }
        // Routes are gathered first because deselect removes from overlays, and removing while
        // iterating that list would throw ConcurrentModificationException.
        for (RouteDto routeDto : drawn) {
            deselect(routeDto);
        }
        return drawn;
    }

    public boolean isSelected(RouteDto routeDto) {
        for (RouteOverlay overlay : overlays) {
            // This matches with RouteDto.equals, whereas deselect matches by id.
            if (overlay.route.equals(routeDto)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the buses to show and recolors them as a side effect.
     */
    public Set<TransportMarker> filterMarkers(List<TransportMarker> availableBuses, boolean all) {
        Set<Long> routeIds = new HashSet<>();
        for (RouteOverlay overlay : overlays) {
            routeIds.add(overlay.route.id);
        }
        Set<TransportMarker> positions = new HashSet<>();
        // With no routes drawn, the result is every bus when all is true and an empty set
        // otherwise.
        if (routeIds.size() == 0) { // no routes drawn: take all buses if requested
            if (all) {
                positions.addAll(availableBuses);
            }
        } else {
            for (TransportMarker bus : availableBuses) {
                if (routeIds.contains(bus.route.id)) {
                    positions.add(bus);
                    // Buses on a drawn route are tinted with that route's color, and only when the
                    // tint differs.
                    int color = getColor(bus.route);
                    if (bus.tint != color) {
                        bus.setTint(color);
                    }
                } else {
                    // Buses off the drawn routes are reset only if they still carry a tint.
                    if (bus.tint != 0) {
                        bus.reset();
                    }
                }
            }
        }
        return positions;
    }

    public boolean isEmpty() {
        return overlays.size() == 0;
    }

    /**
     * Merges the bounds of every route: a null from one route is skipped, and the method returns
     * null when nothing is drawn.
     */
    public LatLngBounds getBounds(boolean includeZeros) {
        LatLngBounds bounds = null;
        for (RouteOverlay overlay : overlays) {
            LatLngBounds routeBounds = overlay.route.getBounds(includeZeros);
            if (bounds == null) {
                bounds = routeBounds;
            } else {
                if (routeBounds != null) {
                    // Adding both corners of the route's box grows the running box to cover it.
                    bounds = bounds.including(routeBounds.southwest).including(routeBounds.northeast);
                }
            }
        }
        return bounds;
    }

    public int getMaxRoutes() {
        return colors.length;
    }

    /**
     * Finds the first overlay with the same route id; a route that is not drawn is ignored.
     */
    public void deselect(RouteDto route) {
        int index = -1;
        for (int i = 0; i < overlays.size(); i++) {
            if (route.id == overlays.get(i).route.id) {
                index = i;
                break;
            }
        }
        if (index == -1) return;

        if (overlays.get(index).polyline != null) {
            overlays.get(index).polyline.remove();
        }
        overlays.remove(index);

        // Bus tints are reset on the route passed in, not on the stored one.
        for (TransportMarker bus : route.buses) {
            bus.reset();
        }
    }

    public int getColor(RouteDto route) {
        for (RouteOverlay overlay : overlays) {
            if (overlay.route.equals(route)) {
                return overlay.color;
            }
        }
        // Undrawn routes get a transparent color.
        return Color.TRANSPARENT;
    }

    public Set<Stop> getStops() {
        Set<Stop> result = new HashSet<>();
        for (RouteOverlay overlay : overlays) {
            result.addAll(overlay.route.stops);
        }
        return result;
    }

    /**
     * Copies the palette and strikes out colors already in use, keeping palette order; the
     * object-based remove deletes the first equal color rather than removing by index.
     */
    private int nextColor() {
        List<Integer> colorNumbers = new LinkedList<>(Arrays.asList(colors));
        for (RouteOverlay overlay : overlays) {
            colorNumbers.remove(Integer.valueOf(overlay.color));
        }
        // If every color is taken, black is returned.
        if (colorNumbers.size() > 0) return colorNumbers.get(0);
        else return Color.BLACK;
    }

    public int getSelectedCount() {
        return overlays.size();
    }
}
