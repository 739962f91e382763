/*
 * Writes RouteDtoFav objects to the ObjectBox store: put sends the id and routeId in one native
 * collect call and copies the returned id into the entity. The nested factory creates this cursor
 * for a transaction.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class RouteDtoFavCursor extends Cursor<RouteDtoFav> {
    private final static RouteDtoFavEntityInfo.RouteDtoFavIdGetter idGetter = RouteDtoFavEntityInfo.idGetter;
    private final static int routeIdPropertyId = RouteDtoFavEntityInfo.routeIdProperty.id;

    public RouteDtoFavCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
        super(tx, cursor, RouteDtoFavEntityInfo.instance, boxStoreForEntities);
    }

    @Override
    public final long getId(RouteDtoFav entity) {
        return idGetter.getId(entity);
    }


    @Override
    public final long put(RouteDtoFav entity) {
        long j2 = entity.routeId;

        // routeId is the only property value passed; the remaining slots are given 0.
        long id = collect004000(this.cursor, entity.id, 3, routeIdPropertyId, j2, 0, 0L, 0, 0L, 0, 0L);
        // Copies the stored id back, so a new entity learns the id the store assigned.
        entity.id = id;
        return id;
    }

    static final class RouteDtoFavCursorFactory implements CursorFactory<RouteDtoFav> {
        @Override
        public Cursor<RouteDtoFav> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new RouteDtoFavCursor(tx, cursor, boxStoreForEntities);
        }
    }
}
