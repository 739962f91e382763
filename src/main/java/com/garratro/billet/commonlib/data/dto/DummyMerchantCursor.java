/*
 * Persists DummyMerchant rows with a single native call. The name is written under entity.id, or
 * skipped when it is null, and the assigned id is copied back. No relations or store attachment
 * are involved.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

@SuppressWarnings("ALL")
public final class DummyMerchantCursor extends Cursor<DummyMerchant> {
    private final static DummyMerchantEntityInfo.DummyMerchantIdGetter idGetter = DummyMerchantEntityInfo.idGetter;

    private final static int nameId = DummyMerchantEntityInfo.nameProperty.id;

    public DummyMerchantCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyMerchantEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(DummyMerchant entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(DummyMerchant entity) {
        String name = entity.name;
        int __id1 = name != null ? nameId : 0;

        // Flag 3 starts and completes the record. An id of 0 makes the store pick a new id; any
        // other id overwrites that row.
        long __assignedId = collect313311(this.cursor, entity.id, 3, __id1, name, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        // Keeps the object tied to its row so that later puts update it.
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<DummyMerchant> {
        @Override
        public Cursor<DummyMerchant> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyMerchantCursor(tx, cursor, boxStore);
        }
    }
}
