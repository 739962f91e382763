package com.garratro.billet.clientv2.routing;

/**
 * Directed edge of the stop graph. Route edges (onRoute) join consecutive stops of one route;
 * transfer edges join nearby stops and carry their distance. Dijkstra sums the weights.
 */
class Edge {

    final StopNode from;
    final StopNode to;
    final int weight;
    final boolean onRoute;
    final int distance;

    Edge(StopNode from, StopNode to, int weight, boolean onRoute, int distance) {
        this.from = from;
        this.to = to;
        this.weight = weight;
        this.onRoute = onRoute;
        this.distance = distance;
    }
}
