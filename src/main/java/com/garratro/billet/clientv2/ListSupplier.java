/*
 * Supplier that returns its fixed list, first passing the list to MapFragment.access$900 on each
 * get call.
 */
package com.garratro.billet.clientv2;

import java.util.List;
import java.util.function.Supplier;

public final class ListSupplier implements Supplier {
    public final List items;

    public ListSupplier(List items) {
        this.items = items;
    }

    @Override
    public final Object get() {
        List items = this.items;
        MapFragment.access$900(items);
        return items;
    }
}
