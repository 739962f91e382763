/*
 * A stored bus with a number, single links to a merchant and a route, and a to-many list of
 * clippies. The no-arg constructor delegates, so all three relation holders always exist and are
 * bound to this instance.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.relation.ToMany;
import io.objectbox.relation.ToOne;

@Entity
public class DummyBus {
    /**
     * Set by DummyBusCursor after a put so that the relation holders can reach the store.
     */
    transient BoxStore __boxStore;
    public long id;
    public String number;
    public ToOne<DummyMerchant> merchant;
    public ToOne<DummyRoute> route;

    public ToMany<DummyClippie> clippies;


    public DummyBus() {
        this(null);
    }

    public DummyBus(String number) {
        clippies = new ToMany<>(this, DummyBusEntityInfo.clippiesRelation);
        route = new ToOne<>(this, DummyBusEntityInfo.routeRelation);
        merchant = new ToOne<>(this, DummyBusEntityInfo.merchantRelation);
        this.number = number;
    }
}
