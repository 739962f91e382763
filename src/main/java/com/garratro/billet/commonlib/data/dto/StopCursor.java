/*
 * Moves Stop fields between the object and the store's native cursor. Property ids are resolved
 * once from StopInfo, and getId reads internalId through its getter. put sends the description and
 * the numeric fields in two collect313311 calls, then stores the returned id in internalId.
 * Factory creates this cursor for a given transaction. Only the fields listed here are stored:
 * snippet, routeName, state and the markers stay in memory.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class StopCursor extends Cursor<Stop> {
    /**
     * These ids are looked up once per class load and shared by every cursor.
     */
    private final static StopInfo.StopIdGetter idGetter = StopInfo.idGetter;

    private final static int routeIdProperty = StopInfo.routeIdProperty.id;
    private final static int latProperty = StopInfo.latProperty.id;
    private final static int lngProperty = StopInfo.lngProperty.id;
    private final static int serverIdProperty = StopInfo.serverIdProperty.id;
    private final static int descriptionProperty = StopInfo.descriptionProperty.id;
    private final static int routePointIdProperty = StopInfo.routePointIdProperty.id;
    private final static int seqnoProperty = StopInfo.seqnoProperty.id;
    private final static int distanceToNextProperty = StopInfo.distanceToNextProperty.id;

    public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StopInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(Stop entity) {
        return idGetter.getId(entity);
    }

    // The entity is written in two native calls: the first one starts the put (flag 1),
    // the second one completes it (flag 2) and returns the stored id.
    @Override
    public final long put(Stop entity) {
        String description = entity.description;
        // A null description is skipped by passing property id 0
        int descriptionOffset = description != null ? descriptionProperty : 0;

        // The first call sends the description string and fills four integer slots, one float slot
        // and one double slot. Slots whose property id is 0 are ignored. routeId, serverId,
        // routePointId, seqno, distanceToNext and lat are written here.
        collect313311(cursor, 0, 1,
                descriptionOffset, description, 0, null,
                0, null, 0, null,
                routeIdProperty, entity.routeId,
                serverIdProperty, entity.serverId,
                routePointIdProperty, entity.routePointId,
                seqnoProperty, entity.seqno,
                0, 0, 0, 0,
                distanceToNextProperty, entity.distanceToNext,
                latProperty, entity.lat);
        // Only lng is left for the second call. internalId is passed so that a stop already stored
        // keeps its row, and the returned id is written back onto the entity.
        entity.internalId = collect313311(cursor, entity.internalId, 2,
                0, null, 0, null,
                0, null, 0, null,
                0, 0,
                0, 0,
                0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0,
                lngProperty, entity.lng);
        return entity.internalId;
    }

    /**
     * Lets the store open a StopCursor for each transaction.
     */
    static final class Factory implements CursorFactory<Stop> {
        @Override
        public Cursor<Stop> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StopCursor(tx, cursor, boxStore);
        }
    }
}
