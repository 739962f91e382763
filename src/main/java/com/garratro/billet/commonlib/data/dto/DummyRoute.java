/*
 * A stored route with a name and a to-many list of buses. Both constructors create the list, so it
 * is never null.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.relation.ToMany;

@Entity
public class DummyRoute  {
    /**
     * Set by DummyRouteCursor after each put.
     */
    transient BoxStore __boxStore;
    public long id;
    public String name;

    public ToMany<DummyBus> buses;

    public DummyRoute() {
        this(null);
    }

    public DummyRoute(String name) {
        this.name = name;
        buses = new ToMany<>(this, DummyRouteEntityInfo.busesRelation);
    }

}
