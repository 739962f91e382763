/*
 * Writes QrTokenCache rows into ObjectBox, which creates one cursor per transaction through the
 * nested factory; the cursor reads the entity's package-private fields directly, and its three
 * property ids are fetched once from QrTokenCacheEntityInfo.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class QrTokenCacheCursor extends Cursor<QrTokenCache> {

    static final class QrTokenCacheCursorFactory implements CursorFactory<QrTokenCache> {
        @Override
        public Cursor<QrTokenCache> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new QrTokenCacheCursor(tx, cursor, boxStoreForEntities);
        }
    }

    private static final QrTokenCacheEntityInfo.QrTokenCacheIdGetter idGetter = QrTokenCacheEntityInfo.idGetter;

    private final static int tagIdProperty = QrTokenCacheEntityInfo.tagIdProperty.id;
    private final static int tokenProperty = QrTokenCacheEntityInfo.tokenProperty.id;
    private final static int expireProperty = QrTokenCacheEntityInfo.expireProperty.id;

    public QrTokenCacheCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, QrTokenCacheEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(QrTokenCache entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(QrTokenCache entity) {
        String token = entity.token;
        int tokenId = token != null ? tokenProperty : 0;
        Date expire = entity.expire;
        int expireId = expire != null ? expireProperty : 0;

        // Flag 3 writes the whole row in one call: the token goes in the first string slot, and
        // tagId and expire's epoch milliseconds go in two long slots. A null token or expire gets
        // property id 0 and is skipped; an id of 0 makes ObjectBox assign a new one, which is
        // stored back in entity.id.
        entity.id = collect313311(this.cursor, entity.id, 3, tokenId, token, 0, null, 0, null, 0, null, tagIdProperty, entity.tagId, expireId, expireId != 0 ? expire.getTime() : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0);
        return entity.id;
    }
}
