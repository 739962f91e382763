package com.garratro.billet.clientv2.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.clientv2.control.PathOptimization;
import com.garratro.billet.clientv2.map.MapItem;
import com.garratro.billet.clientv2.map.TransitItem;
import com.garratro.billet.clientv2.map.TripItem;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.network.RouteRepository;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

/**
 * A small network in the server's route format: line 1 runs A-B-C, line 2 D-E-F with D a few
 * metres from C, line 3 G-H-I with G next to A and I next to F (a detour with two changes), line 4
 * J-K far from the others.
 */
@RunWith(HostRunner.class)
public class RouteGraphTest {

    /**
     * Each stop string is "name lat lon", split on spaces; the first number goes to x and the
     * second to y.
     */
    private static String route(long id, String name, String... stops) {
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < stops.length; i++) {
            String[] s = stops[i].split(" ");
            // Point and stop ids are the route id times 100 plus the stop's index, so they never
            // clash across these routes: route 2's third stop gets 202.
            points.append(i == 0 ? "" : ",").append("{id:'").append(id * 100 + i).append("',seqno:").append(i)
                    .append(",latlon:{x:").append(s[1]).append(",y:").append(s[2]).append("},serviceTripPoint:{id:'")
                    .append(id * 100 + i).append("',name:'").append(s[0]).append("',latlon:{x:").append(s[1])
                    .append(",y:").append(s[2]).append("}}}");
        }
        // Each route is a bus with a short name and its points under serviceStps.
        return "{id:'" + id + "',shortName:'" + name + "',transportType:'bus',serviceStps:[" + points + "]}";
    }

    private static RouteRepository network() throws Exception {
        // The four routes are joined into one content array, the shape the repository reads.
        RouteRepository repository = new RouteRepository("{content:[" + String.join(",",
                route(1, "1", "A 42.000 23.000", "B 42.000 23.010", "C 42.000 23.020"),
                route(2, "2", "D 42.0003 23.020", "E 42.010 23.020", "F 42.020 23.020"),
                route(3, "3", "G 42.0002 23.000", "H 42.010 23.040", "I 42.0202 23.020"),
                route(4, "4", "J 43.000 24.000", "K 43.010 24.000")) + "]}");
        // stored, so that every stop gets its own id
        repository.saveChanges();
        return repository;
    }

    /**
     * Finds a stop by its description within one route, failing the test with the missing name.
     */
    private static Stop stop(RouteRepository repository, long route, String name) {
        for (Stop s : repository.getRoute(route).stops) {
            if (s.description.equals(name)) return s;
        }
        throw new AssertionError(name);
    }

    @Test
    public void shortestPathRidesChangesAndRides() throws Exception {
        RouteRepository repository = network();
        List<MapItem> path = new RouteGraph(PathOptimization.TIME, repository)
                .findPath(stop(repository, 1, "A"), stop(repository, 2, "F"));

        assertEquals(3, path.size());
        TripItem first = (TripItem) path.get(0);
        assertSame(repository.getRoute(1), first.route);
        assertEquals("A", first.startStop.description);
        assertEquals("C", first.endStop.description);

        TransitItem change = (TransitItem) path.get(1);
        assertEquals("C", change.fromStop.description);
        assertEquals("D", change.toStop.description);
        assertSame(repository.getRoute(2), change.toRoute);
        // 0.0003 degrees apart: 30, rounded down to tens
        assertEquals(30, change.lineLimit);

        TripItem last = (TripItem) path.get(2);
        assertEquals("D", last.startStop.description);
        assertEquals("F", last.endStop.description);
        // The change item's normalZ differs from the first ride's.
        assertTrue(first.normalZ != change.normalZ);
    }

    @Test
    public void noPathBetweenUnlinkedStopsOrToTheStartItself() throws Exception {
        RouteRepository repository = network();
        RouteGraph graph = new RouteGraph(PathOptimization.TIME, repository);
        assertTrue(graph.findPath(stop(repository, 2, "E"), stop(repository, 4, "K")).isEmpty());
        // A search from a stop to itself yields an empty list, not a one-stop path.
        assertTrue(graph.findPath(stop(repository, 1, "B"), stop(repository, 1, "B")).isEmpty());
    }
}
