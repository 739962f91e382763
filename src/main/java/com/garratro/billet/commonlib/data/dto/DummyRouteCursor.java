package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.j.b_2;

@SuppressWarnings("ALL")
public final class DummyRouteCursor extends Cursor<DummyRoute> {
    private final static DummyRouteEntityInfo.DummyRouteIdGetter idGetter = DummyRouteEntityInfo.idGetter;

    private final static int nameId = DummyRouteEntityInfo.nameProperty.m;

    public DummyRouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyRouteEntityInfo.__INSTANCE, boxStore);
    }

    private void attachEntity(DummyRoute entity) {
        entity.__boxStore = p_3;
    }

    @Override
    public final long Z(DummyRoute entity) {
        return idGetter.a(entity);
    }

    @Override
    public final long D0(DummyRoute entity) {
        String name = entity.name;
        int __id1 = name != null ? nameId : 0;

        long __assignedId = collect313311(this.n_3, entity.id, 3, __id1, name, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        attachEntity(entity);

        b(entity.buses, DummyBus.class);

        return __assignedId;
    }

    static final class CursorFactory implements b_2<DummyRoute> {
        @Override
        public Cursor<DummyRoute> a(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyRouteCursor(tx, cursor, boxStore);
        }
    }
}
