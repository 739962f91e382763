package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.j.b_2;
import io.objectbox.relation.ToOne;

@SuppressWarnings("ALL")
public final class DummyBusCursor extends Cursor<DummyBus> {
    private final static DummyBusEntityInfo.DummyBusIdGetter idGetter = DummyBusEntityInfo.idGetter;

    private final static int numberId = DummyBusEntityInfo.numberProperty.m;
    private final static int merchantId = DummyBusEntityInfo.merchantIdProperty.m;
    private final static int routeId = DummyBusEntityInfo.routeIdProperty.m;

    public DummyBusCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyBusEntityInfo.__INSTANCE, boxStore);
    }

    private void attachEntity(DummyBus entity) {
        entity.__boxStore = p_3;
    }

    @Override
    public final long Z(DummyBus entity) {
        return idGetter.a(entity);
    }

    @Override
    public final long D0(DummyBus entity) {
        ToOne<DummyMerchant> merchant = entity.merchant;
        if (merchant != null && merchant.j()) {
            Cursor<DummyMerchant> targetCursor = x0(DummyMerchant.class);
            try {
                merchant.i(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        ToOne<DummyRoute> route = entity.route;
        if (route != null && route.j()) {
            Cursor<DummyRoute> targetCursor = x0(DummyRoute.class);
            try {
                route.i(targetCursor);
            } finally {
                targetCursor.close();
            }
        }


        String number = entity.number;
        int __id1 = number != null ? numberId : 0;

        long __assignedId = collect313311(this.n_3, entity.id, 3, __id1, number, 0, null, 0, null, 0, null, merchantId, entity.merchant.e(), routeId, entity.route.e(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        attachEntity(entity);

        b(entity.clippies, DummyClippie.class);


        return __assignedId;
    }

    static final class CursorFactory implements b_2<DummyBus> {
        @Override
        public Cursor<DummyBus> a(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyBusCursor(tx, cursor, boxStore);
        }
    }
}
