/*
 * ObjectBox cursor that writes BankCard rows. The Factory creates one per transaction and property
 * ids are read once from BankCardEntityInfo. put splits the entity across two native calls,
 * because it has five string fields and collect313311 carries only three.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class BankCardCursor extends Cursor<BankCard> {
    private static final BankCardEntityInfo.BankCardIdGetter idGetter = BankCardEntityInfo.idGetter;
    private static final int __ID_accountIdProperty = BankCardEntityInfo.accountIdProperty.id;
    private static final int __ID_expiryProperty = BankCardEntityInfo.expiryProperty.id;
    private static final int __ID_panClearProperty = BankCardEntityInfo.panClearProperty.id;
    private static final int __ID_panStarredProperty = BankCardEntityInfo.panStarredProperty.id;
    private static final int __ID_nameProperty = BankCardEntityInfo.nameProperty.id;
    private static final int __ID_typeProperty = BankCardEntityInfo.typeProperty.id;

    static final class Factory implements CursorFactory<BankCard> {
        @Override
        public Cursor<BankCard> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new BankCardCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long getId(BankCard entity) {
        return idGetter.getId(entity);
    }

    public BankCardCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, BankCardEntityInfo.instance, boxStore);
    }

    @Override
    public final long put(BankCard entity) {
        String expiry = entity.getExpiry();
        int __id1 = expiry != null ? __ID_expiryProperty : 0;
        String panClear = entity.getPanClear();
        int __id2 = panClear != null ? __ID_panClearProperty : 0;
        String panStarred = entity.getPanStarred();
        int __id3 = panStarred != null ? __ID_panStarredProperty : 0;
        String name = entity.getName();
        int __id4 = name != null ? __ID_nameProperty : 0;
        // First of the two calls: flag 1 opens the put, and key 0 is passed here. It carries
        // expiry, panClear, panStarred and name in collect400000's four string slots, and a null
        // string goes with id 0 and is skipped.
        Cursor.collect400000(this.cursor, 0, 1, __id1, expiry, __id2, panClear, __id3, panStarred, __id4, name);
        String type = entity.getType();
        int __id5 = type != null ? __ID_typeProperty : 0;
        long __assignedId = entity.getId();
        long accountId = entity.getAccountId();
        // The second call, with flag 2, completes the same put under the assigned id, adding type
        // and accountId. The returned id, which is new when the assigned id was 0, is written back
        // to the entity. The first-flagged call must come before this one.
        long collect313311 = Cursor.collect313311(this.cursor, __assignedId, 2, __id5, type, 0, null, 0, null, 0, null, __ID_accountIdProperty, accountId, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        entity.setId(collect313311);
        return collect313311;
    }
}
