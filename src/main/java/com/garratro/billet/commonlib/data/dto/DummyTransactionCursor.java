package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.j.b_2;
import io.objectbox.relation.ToOne;

import java.util.Date;

@SuppressWarnings("ALL")
public final class DummyTransactionCursor extends Cursor<DummyTransaction> {
    private final static DummyTransactionEntityInfo.DummyTransactionIdGetter idGetter = DummyTransactionEntityInfo.idGetter;

    private final static int dateId = DummyTransactionEntityInfo.dateProperty.m;
    private final static int cashId = DummyTransactionEntityInfo.cashProperty.m;
    private final static int amountId = DummyTransactionEntityInfo.amountProperty.m;
    private final static int currencyId = DummyTransactionEntityInfo.currencyProperty.m;
    private final static int clippieId = DummyTransactionEntityInfo.clippieIdProperty.m;
    private final static int busId = DummyTransactionEntityInfo.busIdProperty.m;
    private final static int merchantId = DummyTransactionEntityInfo.merchantIdProperty.m;
    private final static int routeId = DummyTransactionEntityInfo.routeIdProperty.m;

    public DummyTransactionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyTransactionEntityInfo.__INSTANCE, boxStore);
    }

    private void attachEntity(DummyTransaction entity) {
        entity.__boxStore = p_3;
    }

    @Override
    public final long Z(DummyTransaction entity) {
        return idGetter.a(entity);
    }

    @Override
    public final long D0(DummyTransaction entity) {
        ToOne<DummyClippie> clippie = entity.clippie;
        if (clippie != null && clippie.j()) {
            Cursor<DummyClippie> targetCursor = x0(DummyClippie.class);
            try {
                clippie.i(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        ToOne<DummyBus> bus = entity.bus;
        if (bus != null && bus.j()) {
            Cursor<DummyBus> targetCursor = x0(DummyBus.class);
            try {
                bus.i(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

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


        String currency = entity.currency;
        int __id8 = currency != null ? currencyId : 0;

        collect313311(this.n_3, 0, 1, __id8, currency, 0, null, 0, null, 0, null, clippieId, entity.clippie.e(), busId, entity.bus.e(), merchantId, entity.merchant.e(), cashId, entity.cash ? 1 : 0, 0, 0, 0, 0, 0, 0, amountId, entity.amount);

        Date date = entity.date;
        int __id1 = date != null ? dateId : 0;

        long __assignedId = collect313311(this.n_3, entity.id, 2, 0, null, 0, null, 0, null, 0, null, routeId, entity.route.e(), __id1, __id1 != 0 ? date.getTime() : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        attachEntity(entity);

        return __assignedId;
    }

    static final class CursorFactory implements b_2<DummyTransaction> {
        @Override
        public Cursor<DummyTransaction> a(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyTransactionCursor(tx, cursor, boxStore);
        }
    }
}
