/*
 * Persists DummyRoute rows. put writes the name as one complete record, stores the assigned id,
 * attaches the store and then applies pending changes to the bus list. Routes have no single
 * links, so there are no targets to save first.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

@SuppressWarnings("ALL")
public final class DummyRouteCursor extends Cursor<DummyRoute> {
    private final static DummyRouteEntityInfo.DummyRouteIdGetter idGetter = DummyRouteEntityInfo.idGetter;

    private final static int nameId = DummyRouteEntityInfo.nameProperty.id;

    public DummyRouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyRouteEntityInfo.instance, boxStore);
    }

    private void attachEntity(DummyRoute entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public final long getId(DummyRoute entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(DummyRoute entity) {
        String name = entity.name;
        int __id1 = name != null ? nameId : 0;

        // Flag 3 writes the whole record at once, and a null name is left out through id 0.
        long __assignedId = collect313311(this.cursor, entity.id, 3, __id1, name, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        attachEntity(entity);

        // Must follow the id assignment and the attach, because the bus list changes are applied
        // against this route's id.
        checkApplyToManyToDb(entity.buses, DummyBus.class);

        return __assignedId;
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<DummyRoute> {
        @Override
        public Cursor<DummyRoute> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyRouteCursor(tx, cursor, boxStore);
        }
    }
}
