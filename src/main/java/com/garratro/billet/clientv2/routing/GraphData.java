/*
 * Wraps the stop adjacency map that RouteGraph builds, for Dijkstra to read.
 */
package com.garratro.billet.clientv2.routing;

import java.util.LinkedHashMap;

class GraphData {

    final LinkedHashMap<StopNode, LinkedHashMap<StopNode, Edge>> graph;

    GraphData(LinkedHashMap<StopNode, LinkedHashMap<StopNode, Edge>> graph) {
        this.graph = graph;
    }
}
