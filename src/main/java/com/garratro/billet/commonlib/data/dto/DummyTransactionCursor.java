/*
 * Persists DummyTransaction rows. put first saves each of the four link targets that still needs
 * storing, so that their ids exist. It then writes the record in two native calls. The first
 * starts the record with the currency, three link ids, the cash flag and the amount; the second
 * adds the route id and the date and completes it. Afterwards the assigned id is copied back and
 * the store is attached.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.relation.ToOne;

import java.util.Date;

@SuppressWarnings("ALL")
public final class DummyTransactionCursor extends Cursor<DummyTransaction> {
    private final static DummyTransactionEntityInfo.DummyTransactionIdGetter idGetter = DummyTransactionEntityInfo.idGetter;

    /**
     * Passing 0 in place of any of these property ids makes the native call skip that slot.
     */
    private final static int dateId = DummyTransactionEntityInfo.dateProperty.id;
    private final static int cashId = DummyTransactionEntityInfo.cashProperty.id;
    private final static int amountId = DummyTransactionEntityInfo.amountProperty.id;
    private final static int currencyId = DummyTransactionEntityInfo.currencyProperty.id;
    private final static int clippieId = DummyTransactionEntityInfo.clippieIdProperty.id;
    private final static int busId = DummyTransactionEntityInfo.busIdProperty.id;
    private final static int merchantId = DummyTransactionEntityInfo.merchantIdProperty.id;
    private final static int routeId = DummyTransactionEntityInfo.routeIdProperty.id;

    public DummyTransactionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyTransactionEntityInfo.instance, boxStore);
    }

    private void attachEntity(DummyTransaction entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public final long getId(DummyTransaction entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(DummyTransaction entity) {
        ToOne<DummyClippie> clippie = entity.clippie;
        // Each target that still needs a put is saved through its own relation cursor, which is
        // closed in finally. All four blocks must run before the collect calls read getTargetId.
        if (clippie != null && clippie.internalRequiresPutTarget()) {
            Cursor<DummyClippie> targetCursor = getRelationTargetCursor(DummyClippie.class);
            try {
                clippie.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        ToOne<DummyBus> bus = entity.bus;
        if (bus != null && bus.internalRequiresPutTarget()) {
            Cursor<DummyBus> targetCursor = getRelationTargetCursor(DummyBus.class);
            try {
                bus.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        ToOne<DummyMerchant> merchant = entity.merchant;
        if (merchant != null && merchant.internalRequiresPutTarget()) {
            Cursor<DummyMerchant> targetCursor = getRelationTargetCursor(DummyMerchant.class);
            try {
                merchant.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        ToOne<DummyRoute> route = entity.route;
        if (route != null && route.internalRequiresPutTarget()) {
            Cursor<DummyRoute> targetCursor = getRelationTargetCursor(DummyRoute.class);
            try {
                route.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }


        String currency = entity.currency;
        int __id8 = currency != null ? currencyId : 0;

        // Flag 1 opens the record without a key. The three link ids fill the long slots, cash
        // becomes an int (true gives 1, false gives 0) and amount goes into the double slot. A
        // null currency is skipped.
        collect313311(this.cursor, 0, 1, __id8, currency, 0, null, 0, null, 0, null, clippieId, entity.clippie.getTargetId(), busId, entity.bus.getTargetId(), merchantId, entity.merchant.getTargetId(), cashId, entity.cash ? 1 : 0, 0, 0, 0, 0, 0, 0, amountId, entity.amount);

        // The three long slots of the first call are already full, so the route id and the date go
        // into the second call.
        Date date = entity.date;
        int __id1 = date != null ? dateId : 0;

        // Flag 2 completes the record under entity.id. The date is stored as epoch milliseconds
        // from getTime, so a Date 1000 ms after the epoch writes 1000. When date is null, both its
        // id and its value are 0 and nothing is written.
        long __assignedId = collect313311(this.cursor, entity.id, 2, 0, null, 0, null, 0, null, 0, null, routeId, entity.route.getTargetId(), __id1, __id1 != 0 ? date.getTime() : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        // Lets the four link holders reach the store after the put.
        attachEntity(entity);

        return __assignedId;
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<DummyTransaction> {
        @Override
        public Cursor<DummyTransaction> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyTransactionCursor(tx, cursor, boxStore);
        }
    }
}
