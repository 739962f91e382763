/*
 * Wraps a Stop as a graph node whose identity is the stop's internal id. Hash maps and sets
 * therefore treat two nodes for the same id as one key, and the hash folds the id's high and low
 * halves.
 */
package com.garratro.billet.clientv2.routing;

import com.garratro.billet.commonlib.data.dto.Stop;

class StopNode {

    final Stop stop;

    StopNode(Stop stop) {
        this.stop = stop;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || StopNode.class != o.getClass()) return false;
        StopNode stopNode = (StopNode) o;
        return stop.internalId == stopNode.stop.internalId;
    }

    @Override
    public int hashCode() {
        return (int) (stop.internalId ^ (stop.internalId >>> 32));
    }

    @Override
    public String toString() {
        return stop.internalId + " " + stop.description;
    }
}
