/*
 * Builds a stop graph from every route the repository returns and turns a shortest path through it
 * into map segments. The constructor links each stop to the next stop of its route and closes the
 * loop. It then adds transfer edges between nearby stops chosen by the path optimization and wraps
 * the shared edge map in GraphData. findPath runs Dijkstra over it and looks up each hop's edge in
 * the same map. It merges runs of route edges into one segment, trims short same-named transfers
 * at either end and colors each segment in turn.
 */
package com.garratro.billet.clientv2.routing;

import com.garratro.billet.clientv2.control.PathOptimization;
import com.garratro.billet.clientv2.map.MapItem;
import com.garratro.billet.clientv2.map.TransitItem;
import com.garratro.billet.clientv2.map.TripItem;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.network.RouteRepository;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RouteGraph {

    /**
     * Decides which pairs of stops may get a transfer edge.
     */
    private interface StopPredicate<T> {
        boolean test(T s1, T s2);
    }

    private final RouteRepository routeProvider;
    /**
     * Keyed by internal id; a later stop with the same id replaces the node stored earlier.
     */
    private final Map<Long, StopNode> stopNodes = new HashMap<>();
    private final LinkedHashMap<StopNode, LinkedHashMap<StopNode, Edge>> edges = new LinkedHashMap<>();
    private final GraphData graph;

    public RouteGraph(PathOptimization pathOptimization, RouteRepository routeProvider) throws InterruptedException {
        ViewUtils.log("----- START GRAPH BUILD -----");
        long timeStart = new Date().getTime();

        this.routeProvider = routeProvider;
        // weight is a limit on squared coordinate distance in degrees. factor is passed to every
        // route edge and limit to every transfer edge.
        final double weight = pathOptimization.getWeight();
        final int factor = pathOptimization.getFactor();
        final int delta = pathOptimization.getLimit();

        /* Create nodes for every route; each stop is linked to the next one and the last stop back to the first. */
        for (RouteDto route : routeProvider.getSortedRoutes()) {
            if (Thread.interrupted()) throw new InterruptedException();
            List<StopNode> routeNodes = new LinkedList<>();
            for (Stop stop : route.stops) {
                StopNode node = new StopNode(stop);
                routeNodes.add(node);
                stopNodes.put(stop.internalId, node);
            }
            // With stops A, B and C this adds A to B, B to C and C to A; a one-stop route gets an
            // edge to itself.
            for (int i = 0; i < routeNodes.size(); i++)
                addEdge(new Edge(
                        routeNodes.get(i),
                        i == routeNodes.size() - 1 ? routeNodes.get(0) : routeNodes.get(i + 1),
                        factor,
                        true,
                        0));
        }

        StopPredicate<Stop> predicate;
        if (pathOptimization == PathOptimization.WALK) {
            // WALK links only stops on different routes; otherwise any two distinct stops qualify,
            // including stops on the same route.
            predicate = (s1, s2) -> s1.routeId != s2.routeId;
        } else {
            predicate = (s1, s2) -> s1.internalId != s2.internalId;
        }

        /* Transfer edges between stops that lie close enough to each other. */
        for (StopNode n1 : stopNodes.values()) {
            if (Thread.interrupted()) throw new InterruptedException();

            for (StopNode n2 : stopNodes.values()) {
                if (predicate.test(n1.stop, n2.stop)) {
                    double dist = squaredDistance(n1.stop.getLatLng(), n2.stop.getLatLng());
                    // The last argument is the straight-line distance scaled by 100000 and
                    // truncated; for example, a squared distance of 0.0000001 gives 31. A transfer
                    // between stops that already have a route edge is ignored by addEdge.
                    if (dist < weight) addEdge(new Edge(n1, n2, delta, false, (int) (100000 * Math.sqrt(dist))));
                }
            }
        }

        graph = new GraphData(edges);

        ViewUtils.log("----- END GRAPH BUILD, MILLIS: " + DateFormatUtils.formatDuration(new Date().getTime() - timeStart) + " -----");
    }

    private double squaredDistance(LatLng p1, LatLng p2) {
        return (p1.latitude - p2.latitude) * (p1.latitude - p2.latitude)
                + (p1.longitude - p2.longitude) * (p1.longitude - p2.longitude);
    }

    /**
     * Edges marked onRoute become TripItem segments and all others TransitItem segments; findPath
     * relies on this when it casts the last item to TripItem.
     */
    private MapItem toSegment(Edge e) {
        if (e.onRoute) {
            return walkSegment(e);
        } else {
            return busSegment(e);
        }
    }

    private TransitItem busSegment(Edge e) {
        final Stop stopFrom = e.from.stop;
        final Stop stopTo = e.to.stop;
        TransitItem item = new TransitItem(routeProvider.getRoute(stopFrom.routeId), stopFrom,
                routeProvider.getRoute(stopTo.routeId), stopTo);
        // Rounds the distance down to a multiple of ten, so 37 becomes 30 and any value under 10
        // becomes 0.
        item.lineLimit = e.distance / 10 * 10;
        return item;
    }

    private TripItem walkSegment(Edge edge) {
        final Stop stopFrom = edge.from.stop;
        final Stop stopTo = edge.to.stop;

        return new TripItem(routeProvider.getRoute(stopFrom.routeId), stopFrom, stopTo);
    }

    /**
     * Keeps the first edge added for a pair of stops and ignores later ones.
     */
    void addEdge(Edge edge) {
        if (!edges.containsKey(edge.from)) edges.put(edge.from, new LinkedHashMap<>());
        if (!edges.get(edge.from).containsKey(edge.to)) edges.get(edge.from).put(edge.to, edge);
    }

    public List<MapItem> findPath(Stop fromStop, Stop toStop) throws InterruptedException {
        ViewUtils.log("----- SEARCH START -----");
        long timeStart = new Date().getTime();

        List<MapItem> route = new ArrayList<>();
        // Either lookup gives null when no stop with that id was added to the graph.
        StopNode start = stopNodes.get(fromStop.internalId);
        StopNode end = stopNodes.get(toStop.internalId);
        Dijkstra dijkstra = new Dijkstra(graph);

        dijkstra.search(start);
        LinkedList<StopNode> nodes = dijkstra.pathTo(end);

        // A null path means the end is unreachable or is the start itself; fewer than two nodes
        // leave no edge to draw.
        if (nodes == null || nodes.size() < 2) return route;

        List<Edge> dedges = new ArrayList<>();

        // Each hop is read from the same edge map that Dijkstra searched, so every consecutive
        // pair has an edge.
        for (int i = 0; i < nodes.size() - 1; i++) dedges.add(edges.get(nodes.get(i)).get(nodes.get(i + 1)));

        /* Consecutive on-route edges are merged into one trip segment. */
        for (Edge e : dedges) {
            // A route edge extends the previous segment only when that segment is a trip; after a
            // transfer it starts a new trip segment.
            if (route.size() != 0 && e.onRoute && !(route.get(route.size() - 1) instanceof TransitItem))
                ((TripItem) (route.get(route.size() - 1))).endStop = e.to.stop;
            else
                route.add(toSegment(e));
        }

        /* Drop a very short transfer at the start or end between stops of the same name. */
        if (route.size() > 1 && route.get(0) instanceof TransitItem && ((TransitItem) route.get(0)).lineLimit < 10 &&
                route.get(1) instanceof TripItem && ((TransitItem) route.get(0)).fromStop.description.equals(((TripItem) route.get(1)).startStop.description))
            route.remove(0);

        // The same check at the tail: a final transfer under 10 whose destination name matches the
        // preceding trip's end stop is dropped.
        if (route.size() > 1 && route.get(route.size() - 1) instanceof TransitItem && ((TransitItem) route.get(route.size() - 1)).lineLimit < 10 &&
                route.get(route.size() - 2) instanceof TripItem &&
                ((TransitItem) route.get(route.size() - 1)).toStop.description.equals(((TripItem) route.get(route.size() - 2)).endStop.description))
            route.remove(route.size() - 1);

        // A new RouteColors for each search, so the first segment always gets the first palette
        // pair.
        RouteColors colors = RouteColors.create();
        for (MapItem p : route) {
            if (p instanceof TripItem) {
                TripItem tripItem = (TripItem) p;
                Stop start1 = tripItem.startStop;
                Stop end1 = tripItem.endStop;
                RouteDto r1 = tripItem.route;
                // Stores the route's travel duration between the trip's start and end stops,
                // rounded to the nearest whole number.
                tripItem.index = Math.round(r1.getTravelInfoBetweenStops(start1, end1).getDuration());
            }
            // Every segment, trip or transfer, takes the next pair, so consecutive segments get
            // consecutive palette entries.
            RouteColors.ColorPair color = colors.next();
            p.normalZ = color.lightColor;
            p.selectedZ = color.darkColor;
        }

        ViewUtils.log("----- SEARCH DONE, MILLIS: " + DateFormatUtils.formatDuration(new Date().getTime() - timeStart) + " -----");

        return route;
    }
}
