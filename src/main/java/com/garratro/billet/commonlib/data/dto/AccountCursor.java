/*
 * ObjectBox cursor that writes Account rows. The Factory creates one per transaction, and the
 * property ids are cached from AccountInfo once at class load. put packs the entity's fields into
 * a single native collect call, then writes the id the store returns back into the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class AccountCursor extends Cursor<Account> {
    private static final AccountInfo.AccountIdGetter idGetter = AccountInfo.idGetter;
    private static final int __ID_nameProperty = AccountInfo.nameProperty.id;
    private static final int __ID_validProperty = AccountInfo.validProperty.id;
    private static final int __ID_currentProperty = AccountInfo.currentProperty.id;
    private static final int __ID_balanceProperty = AccountInfo.balanceProperty.id;
    private static final int __ID_currencyProperty = AccountInfo.currencyProperty.id;

    static final class Factory implements CursorFactory<Account> {
        @Override
        public Cursor<Account> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AccountCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long getId(Account entity) {
        return idGetter.getId(entity);
    }

    public AccountCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AccountInfo.INSTANCE, boxStore);
    }

    @Override
    public final long put(Account entity) {
        String name = entity.getName();
        // A property id of 0 tells collect313311 to skip that slot, so a null name or currency is
        // left unset.
        int __id2 = name != null ? __ID_nameProperty : 0;
        String currency = entity.getCurrency();
        int __id1 = currency != null ? __ID_currencyProperty : 0;
        long __assignedId = entity.getId();
        // Flag 3 marks this as one complete put. name and currency fill the string slots, valid
        // and current go into long slots as 1 or 0, and balance takes the double slot; limit is
        // not written. An assigned id of 0 makes the store choose a new id.
        long __insertedId = Cursor.collect313311(this.cursor, __assignedId, 3, __id2, name, __id1, currency, 0, null, 0, null, __ID_validProperty, entity.isValid() ? 1 : 0, __ID_currentProperty, entity.isCurrent() ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, __ID_balanceProperty, entity.getBalance());
        entity.setId(__insertedId);
        return __insertedId;
    }
}
