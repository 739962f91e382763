/*
 * ObjectBox cursor that writes an FcmToken in a single native call, plus a factory that creates
 * the cursor for each transaction.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FcmTokenCursor extends Cursor<FcmToken> {

    private static final FcmTokenEntityInfo.FcmTokenIdGetter idGetter = FcmTokenEntityInfo.idGetter;

    public FcmTokenCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FcmTokenEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(FcmToken entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(FcmToken entity) {
        int valueOffset0 = entity.getToken() != null ? FcmTokenEntityInfo.tokenProperty.id : 0;
        int valueOffset1 = entity.getDeviceId() != null ? FcmTokenEntityInfo.deviceIdProperty.id : 0;
        // Flag 3 both starts and completes the put, so this one call carries the token and device
        // id as strings and serverId as a long. A null string gets slot id 0 and is skipped, and
        // the returned id is stored back on the entity.
        long __ret = collect313311(this.cursor, entity.getId(), 3,
                valueOffset0, valueOffset0 != 0 ? entity.getToken() : null,
                valueOffset1, valueOffset1 != 0 ? entity.getDeviceId() : null, 0, null, 0, null,
                FcmTokenEntityInfo.serverIdProperty.id, entity.getServerId(),
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__ret);
        return __ret;
    }

    static final class FcmTokenCursorFactory implements CursorFactory<FcmToken> {
        @Override
        public Cursor<FcmToken> createCursor(Transaction tx, long cursorPtr, BoxStore boxStoreForEntities) {
            return new FcmTokenCursor(tx, cursorPtr, boxStoreForEntities);
        }
    }
}
