/*
 * Writes NfcTag objects into ObjectBox, which creates one cursor per transaction through the
 * nested factory; the static ints are property ids looked up once from NfcTagEntityInfo. put
 * spreads the ten persisted fields over two native collect calls, because seven strings do not fit
 * one call's string slots: four strings go first, then three strings and three longs. cardHolder,
 * cvc and parking are not written.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class NfcTagCursor extends Cursor<NfcTag> {

    static final class NfcTagCursorFactory implements CursorFactory<NfcTag> {
        @Override
        public Cursor<NfcTag> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new NfcTagCursor(tx, cursor, boxStoreForEntities);
        }
    }

    private static final NfcTagEntityInfo.NfcTagIdGetter idGetter = NfcTagEntityInfo.idGetter;

    private final static int uidProperty = NfcTagEntityInfo.uidProperty.id;
    private final static int nameProperty = NfcTagEntityInfo.nameProperty.id;
    private final static int accountIdProperty = NfcTagEntityInfo.accountIdProperty.id;
    private final static int typeProperty = NfcTagEntityInfo.typeProperty.id;
    private final static int aliasProperty = NfcTagEntityInfo.aliasProperty.id;
    private final static int codeProperty = NfcTagEntityInfo.codeProperty.id;
    private final static int systemBlockedProperty = NfcTagEntityInfo.systemBlockedProperty.id;
    private final static int userBlockedProperty = NfcTagEntityInfo.userBlockedProperty.id;
    private final static int dataProperty = NfcTagEntityInfo.dataProperty.id;
    private final static int keyHashProperty = NfcTagEntityInfo.keyHashProperty.id;

    public NfcTagCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NfcTagEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(NfcTag entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(NfcTag entity) {
        String uid = entity.getUid();
        // A property id of 0 tells collect to skip that slot, so a null string is left unwritten
        // rather than stored.
        int __id1 = uid != null ? uidProperty : 0;
        String name = entity.getName();
        int __id2 = name != null ? nameProperty : 0;
        String type = entity.getType();
        int __id3 = type != null ? typeProperty : 0;
        String alias = entity.getAlias();
        int __id4 = alias != null ? aliasProperty : 0;

        // Flag 1 starts a multi-call put with key 0, and the row is not complete until the second
        // call.
        collect400000(this.cursor, 0, 1, __id1, uid, __id2, name, __id3, type, __id4, alias);
        String code = entity.getCode();
        int __id5 = code != null ? codeProperty : 0;
        String data = entity.getData();
        int __id6 = data != null ? dataProperty : 0;
        String __id7 = entity.getKeyHash();
        int __id = __id7 != null ? keyHashProperty : 0;
        // Flag 2 completes the put with the entity's id, where 0 makes ObjectBox assign a new one.
        // The booleans go as longs 1 or 0, and the byte array, int, float and double slots stay
        // unused with id 0.
        long id = collect313311(this.cursor, entity.getId(), 2, __id5, code, __id6, data, __id, __id7, 0, null, accountIdProperty, entity.getAccountId(), systemBlockedProperty, (long) (entity.isSystemBlocked() ? 1 : 0), userBlockedProperty, (long) (entity.isUserBlocked() ? 1 : 0), 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // The returned id is written back so that a later put updates this row instead of adding
        // another.
        entity.setId(id);
        return id;
    }
}
