/*
 * Moves RoutePoint fields between the object and the store's native cursor. Property ids are
 * resolved once from RoutePointInfo, getId reads the id through its getter, and put sends every
 * stored field in two collect313311 calls, then writes the returned id back onto the entity.
 * Factory creates this cursor for a given transaction.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class RoutePointCursor extends Cursor<RoutePoint> {
    /**
     * Resolved once per class load, so each put reuses the same property ids.
     */
    private final static RoutePointInfo.RoutePointIdGetter idGetter = RoutePointInfo.idGetter;

    private final static int routeIdProperty = RoutePointInfo.routeIdProperty.id;
    private final static int seqnoProperty = RoutePointInfo.seqnoProperty.id;
    private final static int latProperty = RoutePointInfo.latProperty.id;
    private final static int lngProperty = RoutePointInfo.lngProperty.id;
    private final static int distanceToNextProperty = RoutePointInfo.distanceToNextProperty.id;
    private final static int stopServerIdProperty = RoutePointInfo.stopServerIdProperty.id;

    public RoutePointCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RoutePointInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(RoutePoint entity) {
        return idGetter.getId(entity);
    }

    // The entity is written in two native calls: the first one starts the put (flag 1),
    // the second one completes it (flag 2) and returns the stored id.
    @Override
    public final long put(RoutePoint entity) {
        // The first call carries routeId, stopServerId and seqno in the integer slots,
        // distanceToNext in a float slot and lat in a double slot. Slots whose property id is 0
        // are ignored. lng needs a second double slot, so it goes in the next call.
        collect313311(cursor, 0, 1, 0, null, 0, null, 0, null, 0, null,
                routeIdProperty, entity.routeId,
                stopServerIdProperty, entity.stopServerId,
                seqnoProperty, entity.seqno,
                0, 0, 0, 0, 0, 0,
                distanceToNextProperty, entity.distanceToNext,
                latProperty, entity.lat);
        // entity.id is passed so that a point already stored keeps its row. Storing the returned
        // id makes later puts of the same object target that row.
        entity.id = collect313311(cursor, entity.id, 2, 0, null, 0, null, 0, null, 0, null,
                0, 0,
                0, 0,
                0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0,
                lngProperty, entity.lng);
        return entity.id;
    }

    /**
     * Lets the store open a RoutePointCursor for each transaction without reflection.
     */
    static final class Factory implements CursorFactory<RoutePoint> {
        @Override
        public Cursor<RoutePoint> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RoutePointCursor(tx, cursor, boxStore);
        }
    }
}
