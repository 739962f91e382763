/*
 * Persists DummyClippie rows. put first saves a bus target that still needs storing. It then
 * writes the name and the bus id as one record, copies the assigned id back and attaches the store
 * to the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.relation.ToOne;

@SuppressWarnings("ALL")
public final class DummyClippieCursor extends Cursor<DummyClippie> {
    private final static DummyClippieEntityInfo.DummyClippieIdGetter idGetter = DummyClippieEntityInfo.idGetter;

    private final static int nameId = DummyClippieEntityInfo.nameProperty.id;
    private final static int busId = DummyClippieEntityInfo.busIdProperty.id;

    public DummyClippieCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyClippieEntityInfo.instance, boxStore);
    }

    private void attachEntity(DummyClippie entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public final long getId(DummyClippie entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(DummyClippie entity) {
        ToOne<DummyBus> bus = entity.bus;
        // The target is saved before the owner so that its id is known when the owner is written.
        // The finally block closes the borrowed cursor on every path.
        if (bus != null && bus.internalRequiresPutTarget()) {
            Cursor<DummyBus> targetCursor = getRelationTargetCursor(DummyBus.class);
            try {
                bus.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }


        String name = entity.name;
        int __id1 = name != null ? nameId : 0;

        // Flag 3 starts and completes the record at once. The bus id is the only long slot used,
        // and a null name is skipped through id 0.
        long __assignedId = collect313311(this.cursor, entity.id, 3, __id1, name, 0, null, 0, null, 0, null, busId, entity.bus.getTargetId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        // After this step the bus holder can reach the store to load its target lazily.
        attachEntity(entity);


        return __assignedId;
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<DummyClippie> {
        @Override
        public Cursor<DummyClippie> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyClippieCursor(tx, cursor, boxStore);
        }
    }
}
