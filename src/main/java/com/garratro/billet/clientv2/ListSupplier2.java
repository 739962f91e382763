package com.garratro.billet.clientv2;

import java.util.List;
import java.util.function.Supplier;

// Hands the list to MapFragment for processing before supplying it
public final class ListSupplier2 implements Supplier {

    public final List list;

    public ListSupplier2(List list) {
        this.list = list;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        List list = this.list;
        // Passes the same list, not a copy, so changes made by prepareList stay in the field.
        MapFragment.prepareList(list);
        return list;
    }
}
