/*
 * ObjectBox cursor that writes AccountLimit rows. The Factory builds one per transaction, property
 * ids are read once from AccountLimitInfo, and put sends every field in one native call, then
 * stores the returned id in entity.id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class AccountLimitCursor extends Cursor<AccountLimit> {
    private static final AccountLimitInfo.AccountLimitIdGetter idGetter = AccountLimitInfo.idGetter;
    private static final int __ID_accountIdProperty = AccountLimitInfo.accountIdProperty.id;
    private static final int __ID_limitProperty = AccountLimitInfo.limitProperty.id;
    private static final int __ID_notifiedProperty = AccountLimitInfo.notifiedProperty.id;

    static final class Factory implements CursorFactory<AccountLimit> {
        @Override
        public Cursor<AccountLimit> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AccountLimitCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long getId(AccountLimit entity) {
        return idGetter.getId(entity);
    }

    public AccountLimitCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AccountLimitInfo.INSTANCE, boxStore);
    }

    @Override
    public final long put(AccountLimit entity) {
        long __assignedId = entity.id;
        long accountId = entity.accountId;
        // The entity has no string or byte-array fields, so those four slots carry id 0. accountId
        // and notified (as 1 or 0) take long slots, limit takes the double slot, and flag 3 makes
        // this a single complete put. An assigned id of 0 makes the store pick a new one.
        long __insertedId = Cursor.collect313311(this.cursor, __assignedId, 3, 0, null, 0, null, 0, null, 0, null, __ID_accountIdProperty, accountId, __ID_notifiedProperty, entity.notified ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, __ID_limitProperty, entity.limit);
        entity.id = __insertedId;
        return __insertedId;
    }
}
