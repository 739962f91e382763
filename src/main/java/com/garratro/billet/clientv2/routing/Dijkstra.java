/*
 * Computes shortest paths over a weighted adjacency map of stops. search fills the distance and
 * predecessor maps from a start node, and pathTo walks the predecessors back from a target. The
 * maps are fields that each search resets, so pathTo reads only the latest search and needs one to
 * have run first.
 */
package com.garratro.billet.clientv2.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Dijkstra {

    /**
     * Holds the same map object as the GraphData passed to the constructor. Each source node maps
     * to its outgoing edges, keyed by target node.
     */
    private final LinkedHashMap<StopNode, LinkedHashMap<StopNode, Edge>> graph;
    private Set<StopNode> settled;
    private Set<StopNode> frontier;
    private Map<StopNode, StopNode> previous;
    private Map<StopNode, Integer> distances;

    Dijkstra(GraphData graph) {
        this.graph = graph.graph;
    }

    /**
     * When the path through node is shorter, lowers each unsettled neighbour's distance, records
     * node as its predecessor and queues it. For example, node at 5 with an edge of 3 turns a
     * neighbour at 10 into 8.
     */
    private void relax(StopNode node) {
        for (StopNode v : neighbors(node)) {
            if (distance(v) > distance(node) + edgeWeight(node, v)) {
                distances.put(v, distance(node) + edgeWeight(node, v));
                previous.put(v, node);
                frontier.add(v);
            }
        }
    }

    private int edgeWeight(StopNode n1, StopNode n2) {
        return graph.get(n1).get(n2).weight;
    }

    /**
     * A linear scan, so each step costs time in proportion to the frontier size. On a tie the
     * first node iterated wins, and an empty set gives null.
     */
    private StopNode closestNode(Set<StopNode> candidates) {
        StopNode closest = null;
        for (StopNode node : candidates) {
            if (closest == null) closest = node;
            else if (distance(node) < distance(closest)) closest = node;
        }
        return closest;
    }

    private List<StopNode> neighbors(StopNode node) {
        List<StopNode> neighbors = new ArrayList<>();
        for (StopNode v : graph.get(node).keySet()) {
            if (!isSettled(v)) neighbors.add(v);
        }
        return neighbors;
    }

    /**
     * Unreached nodes count as Integer.MAX_VALUE, so any real path is shorter.
     */
    private int distance(StopNode node) {
        Integer d = distances.get(node);
        return d == null ? Integer.MAX_VALUE : d;
    }

    private boolean isSettled(StopNode node) {
        return settled.contains(node);
    }

    void search(StopNode start) throws InterruptedException {
        settled = new HashSet<>();
        frontier = new HashSet<>();
        distances = new HashMap<>();
        previous = new HashMap<>();

        distances.put(start, 0);
        frontier.add(start);
        while (frontier.size() > 0) {
            StopNode node = closestNode(frontier);
            settled.add(node);
            frontier.remove(node);
            relax(node);
            // Checked once per settled node, so a cancelled search stops within one step;
            // Thread.interrupted also clears the flag.
            if (Thread.interrupted()) throw new InterruptedException();
        }
    }

    LinkedList<StopNode> pathTo(StopNode node) {
        LinkedList<StopNode> path = new LinkedList<>();
        // The start node and unreached nodes have no predecessor, so both give null rather than a
        // path.
        if (previous.get(node) == null) return null;
        while (true) {
            path.add(node);
            if (previous.get(node) == null) break;
            node = previous.get(node);
        }
        // Nodes were collected from the target back to the start.
        Collections.reverse(path);
        return path;
    }
}
