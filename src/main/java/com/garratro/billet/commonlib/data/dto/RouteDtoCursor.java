/*
 * Writes RouteDto objects to the ObjectBox store. put stores only id, name and transportType in
 * one native collect call and copies the id the store returns back into the entity; points, stops,
 * buses and favorite are not written here. The nested factory lets the store create this cursor
 * for a transaction.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class RouteDtoCursor extends Cursor<RouteDto> {
    private final static RouteDtoEntityInfo.RouteDtoIdGetter idGetter = RouteDtoEntityInfo.idGetter;
    private final static int namePropertyId = RouteDtoEntityInfo.nameProperty.id;
    private final static int transportTypePropertyId = RouteDtoEntityInfo.transportTypeProperty.id;

    public RouteDtoCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
        super(tx, cursor, RouteDtoEntityInfo.instance, boxStoreForEntities);
    }

    @Override
    public final long getId(RouteDto entity) {
        return idGetter.getId(entity);
    }


    @Override
    public final long put(RouteDto entity) {
        String name = entity.name;
        // A null string passes 0 in place of its property id, so no value is written for it.
        int id2 = name != null ? namePropertyId : 0;
        String transportType = entity.transportType;
        int id3 = transportType != null ? transportTypePropertyId : 0;

        long id = collect313311(this.cursor, entity.id, 3, id2, name, id3, transportType, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        // Writes the returned id back, so an entity put with id 0 learns the id the store
        // assigned.
        entity.id = id;
        return id;
    }

    static final class RouteDtoCursorFactory implements CursorFactory<RouteDto> {
        @Override
        public Cursor<RouteDto> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new RouteDtoCursor(tx, cursor, boxStoreForEntities);
        }
    }
}
