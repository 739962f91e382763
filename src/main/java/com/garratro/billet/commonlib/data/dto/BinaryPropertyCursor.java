/*
 * ObjectBox cursor that writes BinaryProperty rows. The Factory creates one per transaction,
 * property ids come once from BinaryPropertyEntityInfo, and put sends the entity in one native
 * call, then stores the returned id in entity.id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class BinaryPropertyCursor extends Cursor<BinaryProperty> {
    private static final BinaryPropertyEntityInfo.BinaryPropertyIdGetter idGetter = BinaryPropertyEntityInfo.idGetter;
    private static final int __ID_entityIdProperty = BinaryPropertyEntityInfo.entityIdProperty.id;
    private static final int __ID_entitySubclassProperty = BinaryPropertyEntityInfo.entitySubclassProperty.id;
    private static final int __ID_bytesProperty = BinaryPropertyEntityInfo.bytesProperty.id;

    static final class Factory implements CursorFactory<BinaryProperty> {
        @Override
        public Cursor<BinaryProperty> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new BinaryPropertyCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long getId(BinaryProperty entity) {
        return idGetter.getId(entity);
    }

    public BinaryPropertyCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, BinaryPropertyEntityInfo.instance, boxStore);
    }

    @Override
    public final long put(BinaryProperty entity) {
        byte[] bytes = entity.bytes;
        // A null byte array goes with id 0 and is not written.
        int __id3 = bytes != null ? __ID_bytesProperty : 0;
        long __assignedId = entity.id;
        long entityId = entity.entityId;
        // entitySubclass is an int, but it is widened to long and sent in a long slot next to
        // entityId.
        long entitySubclass = entity.entitySubclass;
        // Flag 3 marks one complete put. The three string slots are unused, bytes fills the
        // byte-array slot, and the returned id, which is new when entity.id was 0, replaces
        // entity.id.
        long __insertedId = Cursor.collect313311(this.cursor, __assignedId, 3, 0, null, 0, null, 0, null, __id3, bytes, __ID_entityIdProperty, entityId, __ID_entitySubclassProperty, entitySubclass, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        entity.id = __insertedId;
        return __insertedId;
    }
}
