/*
 * A stored clippie with a name and one link to a bus. The no-arg constructor delegates, so the bus
 * holder always exists.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.relation.ToOne;

@Entity
public class DummyClippie {
    /**
     * Filled in by DummyClippieCursor after each put.
     */
    transient BoxStore __boxStore;
    public long id;
    public String name;
    public ToOne<DummyBus> bus;

    public DummyClippie() {
        this(null);
    }

    public DummyClippie(String name) {
        bus = new ToOne<>(this, DummyClippieEntityInfo.busRelation);
        this.name = name;
    }
}
