package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.j.b_2;

@SuppressWarnings("ALL")
public final class DummyMerchantCursor extends Cursor<DummyMerchant> {
    private final static DummyMerchantEntityInfo.DummyMerchantIdGetter idGetter = DummyMerchantEntityInfo.idGetter;

    private final static int nameId = DummyMerchantEntityInfo.nameProperty.m;

    public DummyMerchantCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyMerchantEntityInfo.__INSTANCE, boxStore);
    }

    @Override
    public final long Z(DummyMerchant entity) {
        return idGetter.a(entity);
    }

    @Override
    public final long D0(DummyMerchant entity) {
        String name = entity.name;
        int __id1 = name != null ? nameId : 0;

        long __assignedId = collect313311(this.n_3, entity.id, 3, __id1, name, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;

        return __assignedId;
    }

    static final class CursorFactory implements b_2<DummyMerchant> {
        @Override
        public Cursor<DummyMerchant> a(Transaction tx, long cursor, BoxStore boxStore) {
            return new DummyMerchantCursor(tx, cursor, boxStore);
        }
    }
}
