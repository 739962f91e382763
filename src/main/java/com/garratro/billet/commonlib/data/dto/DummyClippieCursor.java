package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.j.b_2;
import io.objectbox.relation.ToOne;

@SuppressWarnings("ALL")
public final class DummyClippieCursor extends Cursor<DummyClippie> {
    private final static DummyClippieEntityInfo.DummyClippieIdGetter idGetter = DummyClippieEntityInfo.idGetter;

    private final static int nameId = DummyClippieEntityInfo.nameProperty.m;
    private final static int busId = DummyClippieEntityInfo.busIdProperty.m;

    public DummyClippieCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyClippieEntityInfo.__INSTANCE, boxStore);
    }

    private void attachEntity(DummyClippie entity) {
        entity.__boxStore = p_3;
    }

    @Override
    public final long Z(DummyClippie entity) {
        return idGetter.a(entity);
    }

    @Override
    public final long D0(DummyClippie entity) {
        ToOne<DummyBus> bus = entity.bus;
        if (bus != null && bus.j()) {
            Cursor<DummyBus> targetCursor = x0(DummyBus.class);
            try {
                bus.i(targetCursor);
            } finally {
                targetCursor.close();
            }
        }


        String name = entity.name;
        int __id1 = name != null ? nameId : 0;

        long __assignedId = collect313311(this.n_3, entity.id, 3, __id1, name, 0, null, 0, null, 0, null, busId, entity.bus.e(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        attachEntity(entity);


        return __assignedId;
    }

    static final class CursorFactory implements b_2<DummyClippie> {
        @Override
        public Cursor<DummyClippie> a(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyClippieCursor(tx, cursor, boxStore);
        }
    }
}
