/*
 * ObjectBox cursor that writes BeaconDto rows. The Factory creates one per transaction, property
 * ids come once from BeaconDtoEntityInfo, and put sends all fields in one native call, then stores
 * the returned id through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class BeaconDtoCursor extends Cursor<BeaconDto> {
    private static final BeaconDtoEntityInfo.BeaconDtoIdGetter idGetter = BeaconDtoEntityInfo.idGetter;
    private static final int __ID_uniqueIdProperty = BeaconDtoEntityInfo.uniqueIdProperty.id;
    private static final int __ID_lastVisibleProperty = BeaconDtoEntityInfo.lastVisibleProperty.id;
    private static final int __ID_lastPayedProperty = BeaconDtoEntityInfo.lastPayedProperty.id;

    static final class Factory implements CursorFactory<BeaconDto> {
        @Override
        public Cursor<BeaconDto> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new BeaconDtoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long getId(BeaconDto entity) {
        return idGetter.getId(entity);
    }

    public BeaconDtoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, BeaconDtoEntityInfo.instance, boxStore);
    }

    @Override
    public final long put(BeaconDto entity) {
        String uniqueId = entity.getUniqueId();
        // A null uniqueId goes with property id 0, so its slot is skipped rather than written.
        int __id1 = uniqueId != null ? __ID_uniqueIdProperty : 0;
        long __assignedId = entity.getId();
        long lastVisible = entity.getLastVisible();
        long lastPayed = entity.getLastPayed();
        // Flag 3 marks a single complete put. uniqueId uses the first string slot, lastVisible and
        // lastPayed use the first two long slots, and every other slot is unused. An assigned id
        // of 0 lets the store assign a new id.
        long __insertedId = Cursor.collect313311(this.cursor, __assignedId, 3, __id1, uniqueId, 0, null, 0, null, 0, null, __ID_lastVisibleProperty, lastVisible, __ID_lastPayedProperty, lastPayed, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        entity.setId(__insertedId);
        return __insertedId;
    }
}
