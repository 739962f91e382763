/*
 * Models one transit route as its ordered path points, its stops and the vehicles on it, and
 * answers distance and travel-time questions along that path as a closed loop. parseRoute builds
 * the route from server JSON, sorts points and stops, and fills in each point's and stop's
 * distanceToNext. Later queries walk those lists and sum the stored distances, wrapping from the
 * last point back to the first: travel info, next stops, points or stops between two places, and
 * gaps between buses. Distances come from a haversine great-circle formula on a mean Earth radius,
 * and route id checks guard that arguments belong to this route.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Build;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.TransportKind;
import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.RouteRepository;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class RouteDto implements Comparable<RouteDto> {
    /**
     * Added once to the time for each stop-tagged point passed in getTravelInfoBetweenPoints.
     */
    public static final float MINUTES_STANDING_ON_STOP = 1.0f;
    public static final int BUS_SPEED_METERS_PER_MINUTE = 330;
    /**
     * 60 * 1000 / 330 gives about 181.8 milliseconds per meter.
     */
    public static final double BUS_SPEED_MILLIS_PER_METER = 60.0 * 1000.0 / BUS_SPEED_METERS_PER_MINUTE;
    /**
     * Map draw order, where higher values draw on top: stops (0.0 to 0.3) sit under route lines
     * (1.0 to 1.3), which sit under vehicles (10 to 30), with the IW values above all of them.
     */
    public static final float Z_INDEX_ROUTE = 1.0f;
    public static final float Z_INDEX_PATH_DISPATCH = 1.3f;
    public static final float Z_INDEX_PATH_SELECTED = 1.2f;
    public static final float Z_INDEX_PATH_BASE = 1.1f;
    public static final float Z_INDEX_STOP_NORMAL = 0.0f;
    public static final float Z_INDEX_STOP_START = 0.1f;
    public static final float Z_INDEX_STOP_END = 0.2f;
    public static final float Z_INDEX_STOP_SELECTED = 0.3f;
    public static final float Z_INDEX_TRANSPORT_TRAM = 10.0f;
    public static final float Z_INDEX_TRANSPORT_TROLLEY = 20.0f;
    public static final float Z_INDEX_TRANSPORT_BUS = 30.0f;
    public static final float Z_INDEX_TRANSPORT_IW = 100.0f;
    public static final float Z_INDEX_STOP_IW = 99.0f;


    /**
     * Sole key for equals and hashCode; RouteDtoCursor.put overwrites it with the id the store
     * returns.
     */
    public long id;

    public String name;

    public String transportType;

    /**
     * Sorted by parseRoute; each point's distanceToNext is meters to the following point, and the
     * last point's is meters back to the first.
     */
    public List<RoutePoint> points;

    /**
     * One entry per distinct stop server id, sorted by parseRoute.
     */
    public List<Stop> stops;

    /**
     * Left empty by parseRoute; getBusSegments matches each marker to a path point through its
     * route point.
     */
    public List<TransportMarker> buses;

    /**
     * Puts this route ahead of non-favorites in compareTo.
     */
    public boolean favorite;

    public RouteDto(long id, String name, String transportType) {
        this.id = id;
        this.name = name;
        this.transportType = transportType;
    }

    /**
     * Haversine of an angle in radians: the square of the sine of half the angle.
     */
    private static double haversine(double val) {
        double sin = Math.sin(val / 2);
        return sin * sin;
    }

    /**
     * Haversine of the central angle: hav(dLat) + cos(lat1) * cos(lat2) * hav(dLng), with all
     * values in radians.
     */
    private static double haversineSum(double lat1, double lat2, double lng) {
        return haversine(lat1 - lat2) + haversine(lng) * Math.cos(lat1) * Math.cos(lat2);
    }

    /**
     * Inverts the haversine: angle = 2 * asin(sqrt(h)).
     */
    private static double angleFromHaversine(double h) {
        return 2 * Math.asin(Math.sqrt(h));
    }

    private static double centralAngle(double lat1, double lng1, double lat2, double lng2) {
        return angleFromHaversine(haversineSum(lat1, lat2, lng1 - lng2));
    }

    private static double angularDistanceBetween(LatLng p0, LatLng p1) {
        return centralAngle(Math.toRadians(p0.latitude), Math.toRadians(p0.longitude), Math.toRadians(p1.latitude), Math.toRadians(p1.longitude));
    }

    private static final double EARTH_MEAN_RADIUS_METERS = 6371009;

    /**
     * Example: points 0.01 degree of latitude apart give about 0.0001745 radians, which times
     * 6371009 is about 1112 meters.
     */
    public static float distanceMeters(LatLng p0, LatLng p1) {
        // The answer comes naturally in radians.
        final double angularDistance = angularDistanceBetween(p0, p1);

        return (float) (EARTH_MEAN_RADIUS_METERS * angularDistance);
    }

    public static float distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        return distanceMeters(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }

    /**
     * Returns null in four cases: the route is inactive, with a missing active flag counting as
     * active; serviceStps is empty; fewer than two points or two distinct stops survive parsing;
     * or any JSONException occurs, which is logged. prepareNames runs route and stop names through
     * RouteRepository.transliterate before trimming.
     */
    public static RouteDto parseRoute(JSONObject r, boolean prepareNames) {
        try {
            if (!r.optBoolean("active", true)) return null;
            JSONArray sps = r.getJSONArray("serviceStps");
            if (sps.length() == 0) return null;
            String routeName = prepareNames ? RouteRepository.transliterate(r.getString("shortName")) : r.getString("shortName");

            RouteDto result = new RouteDto(
                    Long.parseLong(r.getString("id")),
                    routeName.trim(),
                    r.getString("transportType"));

            result.points = new LinkedList<>();
            result.stops = new LinkedList<>();
            result.buses = new LinkedList<>();

            // Deduplicates stops by server id. Only the first point that references a stop gets
            // its stopServerId set, so later visits to the same stop stay untagged.
            Set<Long> seenStops = new HashSet<>();
            for (int pi = 0; pi < sps.length(); pi++) {
                JSONObject p = sps.getJSONObject(pi);
                RoutePoint routePoint = RoutePoint.fromJson(result.id, p);
                // Entries that RoutePoint.fromJson rejects are skipped without ending the parse.
                if (routePoint == null) continue;

                result.points.add(routePoint);

                JSONObject stp = p.optJSONObject("serviceTripPoint");
                // A point with no serviceTripPoint object stays a plain path point with no stop.
                if (stp == null) continue;

                String stopName = prepareNames ? RouteRepository.transliterate(stp.optString("name")) : stp.optString("name");

                Stop stop = Stop.fromDto(result.id, routePoint.id, routePoint.seqno, stopName.trim(), stp);
                if (stop == null) continue;

                if (!seenStops.contains(stop.serverId)) {
                    result.stops.add(stop);
                    seenStops.add(routePoint.stopServerId = stop.serverId);
                }
            }
            if (result.points.size() < 2 || result.stops.size() < 2) return null;

            // Init and recalculate distances
            result.points = new ArrayList<>(result.points);
            // Copying into an ArrayList first makes the indexed get calls in the loops below
            // constant time; sorting uses the points' natural order.
            Collections.sort(result.points);

            for (int pi = 0; pi < result.points.size() - 1; pi++) {
                result.points.get(pi).distanceToNext = distanceBetween(
                        result.points.get(pi).lat, result.points.get(pi).lng,
                        result.points.get(pi + 1).lat, result.points.get(pi + 1).lng);
            }
            // The last point measures back to the first, treating the route as a loop.
            result.points.get(result.points.size() - 1).distanceToNext = distanceBetween(
                    result.points.get(result.points.size() - 1).lat, result.points.get(result.points.size() - 1).lng,
                    result.points.get(0).lat, result.points.get(0).lng);

            result.stops = new ArrayList<>(result.stops);
            Collections.sort(result.stops);

            // Sums the distanceToNext of the points from the one tagged with this stop up to, but
            // not including, the one tagged with the next stop. Example: stop A at a point with
            // 100 m to the next point, a plain point with 50 m, then stop B gives A a distance of
            // 150 m.
            for (int si = 0; si < result.stops.size() - 1; si++) {
                Stop stop = result.stops.get(si);
                Stop nextStop = result.stops.get(si + 1);
                float distance = 0.0f;
                boolean count = false;
                for (RoutePoint point : result.points) {
                    if (point.stopServerId == stop.serverId) count = true;
                    if (point.stopServerId == nextStop.serverId) break;
                    if (count) distance += point.distanceToNext;
                }
                stop.distanceToNext = distance;
            }

            // The last stop sums from its own route point to the end of the list, including the
            // wrap segment, then from the list head up to the first stop's point.
            Stop stop = result.stops.get(result.stops.size() - 1);
            float distance = 0.0f;
            boolean count = false;
            for (RoutePoint point : result.points) {
                if (point.id == stop.routePointId) count = true;
                if (count) distance += point.distanceToNext;
            }
            // Добавляем расстояние между последней и первой точками, не забываем и про кольцевое движение
            Stop firstStop = result.stops.get(0);
            for (RoutePoint point : result.points) {
                if (point.id == firstStop.routePointId) break;
                distance += point.distanceToNext;
            }
            stop.distanceToNext = distance;

            return result;
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            return null;
        }
    }

    /**
     * Accumulated path length and time between two route points; only RouteDto creates and fills
     * these.
     */
    public static class RouteTravelInfo {
        private float time = 0.0f;
        private float distance = 0.0f;

        private RouteTravelInfo() {
        }

        public float getDistance() {
            return distance;
        }

        public float getTime() {
            return time;
        }

        /**
         * Same value as getTime.
         */
        public float getDuration() {
            return getTime();
        }
    }

    private Stop findStopByServerId(long serverId) {
        for (Stop s : this.stops) {
            if (s.serverId == serverId) return s;
        }

        return null;
    }

    /**
     * Pairs every bus with the gap to the bus behind it. Buses are collected in point order,
     * keeping all buses at the same point, then reversed; entry i is measured from the next
     * entry's point (wrapping to entry 0) to its own. Example: buses at points 2 and 7 become [7,
     * 2]; the bus at 7 gets the stretch from 2 to 7, the bus at 2 the stretch from 7 around to 2.
     * A single bus gets zero, since start equals end.
     */
    public List<Pair<TransportMarker, RouteTravelInfo>> getBusSegments() {
        List<Pair<TransportMarker, RouteTravelInfo>> busSegments = new LinkedList<>();

        for (RoutePoint p : points) {
            for (TransportMarker b : buses) {
                if (p.equals(b.getRoutePoint())) {
                    busSegments.add(Pair.create(b, new RouteTravelInfo()));
                }
            }
        }

        // No bus sits on a route point, so there is nothing to measure.
        if (busSegments.size() == 0) return busSegments;

        Collections.reverse(busSegments);

        for (int i = 0; i < busSegments.size(); i++) {
            TransportMarker nextMarker = busSegments.get((i < busSegments.size() - 1 ? i + 1 : 0)).first;
            TransportMarker marker = busSegments.get(i).first;

            RouteTravelInfo ri = getTravelInfoBetweenPoints(nextMarker.getRoutePoint(), marker.getRoutePoint());

            busSegments.get(i).second.time = ri.time;
            busSegments.get(i).second.distance = ri.distance;
        }

        return busSegments;
    }

    @Override
    public boolean equals(Object o) {
        // Routes are equal by id alone; names and lists are ignored.
        return (o instanceof RouteDto) &&
                this.id == ((RouteDto) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does, which keeps it
        // consistent with equals.
        return (int)(id ^ (id >>> 32));
    }

    /**
     * Bounding box of the stop coordinates; x holds latitude and y holds longitude.
     */
    public LatLngBounds getBounds(boolean recalculate) {
        // When no stops are loaded, they are queried from the ObjectBox store by route id in seqno
        // order and kept on this object.
        if (stops == null || stops.size() == 0) this.stops = App.getBoxStore().boxFor(Stop.class).query().equal(StopInfo.routeIdProperty, this.id).order(StopInfo.seqnoProperty).build().find();
        if (stops.size() == 0) return null;

        double x0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE;
        double y0 = Double.MAX_VALUE;
        double y1 = -Double.MAX_VALUE;

        for (Stop s : stops) {
            x0 = Math.min(x0, s.getLatLng().latitude);
            y0 = Math.min(y0, s.getLatLng().longitude);
            x1 = Math.max(x1, s.getLatLng().latitude);
            y1 = Math.max(y1, s.getLatLng().longitude);
        }

        // Lowers the southern edge by the full latitude span, so latitudes 10 to 12 become 8 to
        // 12.
        if (recalculate) {
            x0 = x0 - (x1 - x0);
        }

        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(x0, y0))
                .include(new LatLng(x1, y1))
                .build();
        return bounds;
    }

    /**
     * Walks points from start forward, adding each visited point's distanceToNext and normalized
     * time, plus standing time for stop-tagged points; the start point counts, the end point does
     * not. If end is not found after start, the second loop wraps from the list head up to end.
     * Equal points give zero. If start is absent, the first loop adds nothing and the result
     * covers only the list head up to end.
     */
    public RouteTravelInfo getTravelInfoBetweenPoints(RoutePoint start, RoutePoint end) {
        RouteTravelInfo result = new RouteTravelInfo();
        if (start.equals(end)) return result;

        boolean addedPoints = false;
        for(RoutePoint point : points) {
            if(point.equals(start)) addedPoints = true;
            // End lies ahead of start, so no wrap is needed.
            if(point.equals(end) && addedPoints) return result;
            if(addedPoints) {
                result.distance += point.distanceToNext;
                result.time += RouteRepository.normalizeDistance(point.distanceToNext);
                if(point.stopServerId > 0L) result.time += MINUTES_STANDING_ON_STOP;
            }
        }
        for(RoutePoint point : points) {
            if(point.equals(end)) break;
            result.distance += point.distanceToNext;
            result.time += RouteRepository.normalizeDistance(point.distanceToNext);
            if(point.stopServerId > 0L) result.time += MINUTES_STANDING_ON_STOP;
        }

        return result;
    }

    /**
     * Both arguments must belong to this route; findPointById throws if the stop's point is not in
     * points.
     */
    public RouteTravelInfo getTravelInfoToStop(RoutePoint start, Stop end) {
        if (start.routeId != this.id) throw new IllegalArgumentException("Start point route id " + start.routeId + " does not match route id " + this.id);
        if (end.routeId != this.id) throw new IllegalArgumentException("End stop route id " + end.routeId + " does not match route id " + this.id);

        return getTravelInfoBetweenPoints(start, findPointById(end.routePointId));
    }

    /**
     * Measures stop to stop through their route points, wrapping past the end when the end stop's
     * point comes earlier in the list.
     */
    public RouteTravelInfo getTravelInfoBetweenStops(Stop start, Stop end) {
        if (start.routeId != this.id) throw new IllegalArgumentException("Start stop route id " + start.routeId + " does not match route id " + this.id);
        if (end.routeId != this.id) throw new IllegalArgumentException("End stop route id " + end.routeId + " does not match route id " + this.id);

        return getTravelInfoBetweenPoints(findPointById(start.routePointId), findPointById(end.routePointId));
    }

    /**
     * Linear scan for the point closest by great-circle distance, skipping points equal to any in
     * exclude, which may be null. Ties keep the earlier point; the result is null when points is
     * empty or every point is excluded.
     */
    public RoutePoint nearestPointExcluding(LatLng toPosition, List<RoutePoint> exclude) {
        if (this.points.size() == 0) ViewUtils.logDebug("----- EMPTY POINTS!");
        float minDistance = Float.MAX_VALUE;
        RoutePoint minPoint = null;
        for (RoutePoint point : this.points) {
            if (exclude != null && exclude.contains(point)) continue;
            float distance = distanceBetween(toPosition.latitude, toPosition.longitude, point.lat, point.lng);
            if (distance < minDistance) {
                minPoint = point;
                minDistance = distance;
            }
        }

        if (minPoint == null) {
            ViewUtils.logDebug("----- CANNOT FIND NEAREST POINT!");
        }

        return minPoint;
    }

    public RoutePoint nearestPoint(LatLng latLng) {
        return nearestPointExcluding(latLng, null);
    }

    /**
     * A point counts as a stop when its stopServerId is above zero. Returns the first stop-tagged
     * point in list order with a larger seqno, otherwise the first stop-tagged point in the list,
     * and null if there is none; findStopByServerId can also yield null.
     */
    public Stop nextStopAfter(RoutePoint of) {
        if (of.routeId != this.id) throw new IllegalArgumentException("Point route id " + of.routeId + " does not match route id " + this.id);

        // Look after the given point first, then wrap around to the start of the route
        for (RoutePoint point : points) {
            if (point.seqno > of.seqno && point.stopServerId > 0L) {
                return this.findStopByServerId(point.stopServerId);
            }
        }
        for (RoutePoint point : points) {
            if (point.stopServerId > 0L) {
                return this.findStopByServerId(point.stopServerId);
            }
        }

        return null;
    }

    /**
     * Uses Stop equality through indexOf, and the last stop wraps to the first. A stop not in the
     * list gives index -1, so it also returns the first stop.
     */
    public Stop nextStop(Stop stop) {
        if (stop.routeId != this.id) throw new IllegalArgumentException("Stop route id " + stop.routeId + " does not match route id " + this.id);
        int myIndex = this.stops.indexOf(stop);
        if (myIndex == this.stops.size() - 1) return this.stops.get(0);
        return this.stops.get(myIndex + 1);
    }

    /**
     * Lists up to max upcoming stops starting from nextStopAfter(pointAt), and stops early once a
     * stop repeats, so a route with fewer stops than max lists each stop once. Every travel info
     * is measured from pointAt itself, not from the previous stop.
     */
    public List<Pair<Stop, RouteTravelInfo>> getNextStops(RoutePoint pointAt, int max) {
        List<Pair<Stop, RouteTravelInfo>> result = new LinkedList<>();
        if (max < 1) return result;

        Set<Stop> usedStops = new HashSet<>();

        Stop nextStop = nextStopAfter(pointAt);
        for (int i = 0; i < max; i++) {
            if (usedStops.contains(nextStop)) return result;

            result.add(Pair.create(nextStop, getTravelInfoBetweenPoints(pointAt, findPointById(nextStop.routePointId))));

            usedStops.add(nextStop);
            nextStop = nextStop(nextStop);
        }
        return result;
    }

    /**
     * Returns the points strictly between the two, excluding both ends. Example of the wrap case:
     * with ten points, point0 at index 7 and point1 at index 2 give indices 8, 9, 0 and 1.
     */
    public List<RoutePoint> getPointsBetween(RoutePoint point0, RoutePoint point1) {
        if (point0.routeId != this.id) throw new IllegalArgumentException("Start point route id " + point0.routeId + " does not match route id " + this.id);
        if (point1.routeId != this.id) throw new IllegalArgumentException("End point route id " + point1.routeId + " does not match route id " + this.id);

        List<RoutePoint> result = new LinkedList<>();
        if (point0.equals(point1)) return result;

        if (point0.seqno < point1.seqno) {
            int pointLowIndex = this.points.indexOf(point0);
            int pointHighIndex = this.points.indexOf(point1);

            // Adjacent points leave nothing between them.
            if (pointHighIndex - pointLowIndex < 2) return result;

            result.addAll(this.points.subList(pointLowIndex + 1, pointHighIndex));
        } else {
            int pointLowIndex = this.points.indexOf(point0);
            // Skipped when point0 is the last point, since nothing follows it.
            if (pointLowIndex < this.points.size() - 1) result.addAll(this.points.subList(pointLowIndex + 1, this.points.size()));

            int pointHighIndex = this.points.indexOf(point1);
            result.addAll(this.points.subList(0, pointHighIndex));
        }

        return result;
    }

    // Projects the position onto the line through the nearest route point and the next nearest distinct one
    public LatLng projectPoint(LatLng origin) {
        // Up to ten picks of p1 are tried to find one that does not coincide with p0; on the tenth
        // pick the formula runs even if the length is zero.
        int tries = 10;

        final RoutePoint p0 = this.nearestPoint(origin);

        List<RoutePoint> exclude = new LinkedList<>();
        exclude.add(p0);

        while (true) {
            RoutePoint p1 = this.nearestPointExcluding(origin, exclude);

            double dx = p1.lat - p0.lat;
            double dy = p1.lng - p0.lng;
            double lenSquare = dx * dx + dy * dy;
            if (--tries == 0 || lenSquare != 0.0) {
                // Foot of the perpendicular from origin onto the p0-p1 line, treating latitude and
                // longitude as flat coordinates. Example: p0 (0, 0), p1 (1, 0) and origin (0.5,
                // 0.3) give (0.5, 0).
                double x = (dx * dy * origin.longitude + dx * dx * origin.latitude - dy * (p0.lng * p1.lat - p0.lat * p1.lng)) / lenSquare;
                double y = (dx * dy * origin.latitude + dy * dy * origin.longitude + dx * (p0.lng * p1.lat - p0.lat * p1.lng)) / lenSquare;

                // Division by a zero length can give NaN, for instance 0/0; in that case the
                // original position is returned unchanged.
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    return origin;
                }

                return new LatLng(x, y);
            } else {
                // p1 coincides with p0, so it is excluded and the next nearest point is tried.
                exclude.add(p1);
            }
        }
    }

    /**
     * Linear search by id that throws IllegalArgumentException rather than returning null when the
     * id is absent.
     */
    public RoutePoint findPointById(long id) {
        for(RoutePoint p : this.points) {
            if(p.id == id) return p;
        }

        throw new IllegalArgumentException("Point id " + id + " not exists in route id " + this.id);
    }

    /**
     * Selects stops by seqno, inclusive of both ends. When stop0 comes after stop1 the result
     * wraps: stops from stop0 to the end, then stops from the start up to stop1.
     */
    public List<Stop> getStopsBetween(Stop stop0, Stop stop1) {
        if (stop0.routeId != this.id) throw new IllegalArgumentException("Start route id " + stop0.routeId + " does not match route id " + this.id);
        if (stop1.routeId != this.id) throw new IllegalArgumentException("End route id " + stop1.routeId + " does not match route id " + this.id);

        if (stop0.seqno <= stop1.seqno) {
            // Both branches build the same list; java.util.stream needs Android API 24 (N), so
            // older devices use the plain loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return this.stops.stream().filter(stop -> stop.seqno >= stop0.seqno && stop.seqno <= stop1.seqno).collect(Collectors.toCollection(LinkedList::new));
            } else {
                List<Stop> result = new LinkedList<>();
                for (Stop stop : this.stops) {
                    if (stop.seqno >= stop0.seqno && stop.seqno <= stop1.seqno)
                        result.add(stop);
                }
                return result;
            }
        }

        List<Stop> result = new LinkedList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result.addAll(this.stops.stream().filter(stop -> stop.seqno >= stop0.seqno).collect(Collectors.toCollection(LinkedList::new)));
            result.addAll(this.stops.stream().filter(stop -> stop.seqno <= stop1.seqno).collect(Collectors.toCollection(LinkedList::new)));
        } else {
            for (Stop stop : this.stops) {
                if (stop.seqno >= stop0.seqno) result.add(stop);
            }
            for (Stop stop : this.stops) {
                if (stop.seqno <= stop1.seqno) result.add(stop);
            }
        }

        return result;
    }

    /**
     * Selects points whose seqno lies strictly between the two stops' own seqno values, and wraps
     * the same way as getStopsBetween when stop0 comes after stop1. The exception fires if either
     * stop belongs to another route.
     */
    public List<RoutePoint> getPointsBetweenStops(Stop stop0, Stop stop1) {
        if (stop0.routeId != this.id || stop1.routeId != this.id) throw new IllegalArgumentException("Start stop have route id " + stop0.routeId + " other than end " + stop1.routeId);

        if (stop0.seqno <= stop1.seqno) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return this.points.stream().filter(p -> p.seqno > stop0.seqno && p.seqno < stop1.seqno).collect(Collectors.toCollection(LinkedList::new));
            } else {
                List<RoutePoint> result = new LinkedList<>();
                for (RoutePoint point : this.points) {
                    if (point.seqno > stop0.seqno && point.seqno < stop1.seqno)
                        result.add(point);
                }
                return result;
            }
        }

        List<RoutePoint> result = new LinkedList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result.addAll(this.points.stream().filter(p -> p.seqno > stop0.seqno).collect(Collectors.toCollection(LinkedList::new)));
            result.addAll(this.points.stream().filter(p -> p.seqno < stop1.seqno).collect(Collectors.toCollection(LinkedList::new)));
        } else {
            for (RoutePoint point : this.points) {
                if (point.seqno > stop0.seqno) result.add(point);
            }
            for (RoutePoint point : this.points) {
                if (point.seqno < stop1.seqno) result.add(point);
            }
        }

        return result;
    }

    /**
     * Trolleybus is checked before tram; any type that matches neither setting counts as a bus.
     */
    public int getTransportKind() {
        if (ClientSettings.getInstance().isTrolleybusType(this.transportType)) return TransportKind.TROLLEYBUS;
        if (ClientSettings.getInstance().isTramType(this.transportType)) return TransportKind.TRAM;
        return TransportKind.BUS;
    }


    @Override
    public int compareTo(RouteDto o) {
        // Favorites sort first, then names in String order; for example, favorite B comes before
        // non-favorite A.
        if (this.favorite == o.favorite) return this.name.compareTo(o.name);
        else return this.favorite? -1 : 1;
    }

    /**
     * Returns the same list as getBusSegments.
     */
    public List<Pair<TransportMarker, RouteTravelInfo>> getBusArrivals() {
        return getBusSegments();
    }
}
