/*
 * Persists DummyBus rows. put first saves any merchant or route target that still needs storing.
 * It then writes the number and both target ids as one record and copies back the assigned id.
 * Finally it attaches the store and applies pending changes to the clippie list. The factory
 * creates the cursor per transaction.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.relation.ToOne;

@SuppressWarnings("ALL")
public final class DummyBusCursor extends Cursor<DummyBus> {
    private final static DummyBusEntityInfo.DummyBusIdGetter idGetter = DummyBusEntityInfo.idGetter;

    private final static int numberId = DummyBusEntityInfo.numberProperty.id;
    private final static int merchantId = DummyBusEntityInfo.merchantIdProperty.id;
    private final static int routeId = DummyBusEntityInfo.routeIdProperty.id;

    public DummyBusCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyBusEntityInfo.instance, boxStore);
    }

    /**
     * Gives the entity the BoxStore reference, which its ToOne and ToMany holders use to load
     * targets later.
     */
    private void attachEntity(DummyBus entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public final long getId(DummyBus entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(DummyBus entity) {
        ToOne<DummyMerchant> merchant = entity.merchant;
        // A target that needs a put, such as a new merchant with id 0, is saved first so that
        // getTargetId below returns a real id. The borrowed cursor is closed even if the put
        // throws.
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


        String number = entity.number;
        int __id1 = number != null ? numberId : 0;

        // Flag 3 starts and completes the record in a single call. The merchant and route ids fill
        // the first two long slots, and a null number is skipped through id 0.
        long __assignedId = collect313311(this.cursor, entity.id, 3, __id1, number, 0, null, 0, null, 0, null, merchantId, entity.merchant.getTargetId(), routeId, entity.route.getTargetId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        attachEntity(entity);

        // Runs only after the id is assigned, because the clippie list changes are applied against
        // this bus's id.
        checkApplyToManyToDb(entity.clippies, DummyClippie.class);


        return __assignedId;
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<DummyBus> {
        @Override
        public Cursor<DummyBus> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyBusCursor(tx, cursor, boxStore);
        }
    }
}
