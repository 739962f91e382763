/*
 * Writes a TicketsItemFavorite into the ObjectBox store through two native calls within one
 * transaction. The first sends four string properties and opens the record. The second adds
 * profile, seatClass and useCount, stores the record under the entity's id and returns the id,
 * which put sets back onto the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for DB read/write operations on entities.
 */
public final class TicketsItemFavoriteCursor extends Cursor<TicketsItemFavorite> {
    static final class Factory implements CursorFactory<TicketsItemFavorite> {
        @Override
        public Cursor<TicketsItemFavorite> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketsItemFavoriteCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
    /**
     * Reads a favourite's id through the entity info's getter for getId.
     */
    private static final TicketsItemFavoriteEntityInfo.TicketsItemFavoriteIdGetter entityFactory = TicketsItemFavoriteEntityInfo.idGetter;
    private static final int departureNameId = TicketsItemFavoriteEntityInfo.departureNameProperty.id;
    private static final int destinationNameId = TicketsItemFavoriteEntityInfo.destinationNameProperty.id;
    private static final int coachClassId = TicketsItemFavoriteEntityInfo.coachClassProperty.id;
    private static final int trainTypeId = TicketsItemFavoriteEntityInfo.trainTypeProperty.id;
    private static final int profileId = TicketsItemFavoriteEntityInfo.profileProperty.id;
    private static final int seatClassId = TicketsItemFavoriteEntityInfo.seatClassProperty.id;
    private static final int useCountId = TicketsItemFavoriteEntityInfo.useCountProperty.id;

    public TicketsItemFavoriteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketsItemFavoriteEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(TicketsItemFavorite entity) {
        return entityFactory.getId(entity);
    }

    @Override
    public final long put(TicketsItemFavorite entity) {
        String departureName = entity.getDepartureName();
        // A null string gets property id 0, which leaves that property out of the stored record.
        int __id1 = departureName != null ? departureNameId : 0;
        String destinationName = entity.getDestinationName();
        int __id2 = destinationName != null ? destinationNameId : 0;
        String coachClass = entity.getCoachClass();
        int __id3 = coachClass != null ? coachClassId : 0;
        String trainType = entity.getTrainType();
        int __id4 = trainType != null ? trainTypeId : 0;
        // Flag 1 opens the record; the key stays 0 here because only the final call carries the
        // entity id.
        collect400000(cursor, 0, 1, __id1, departureName, __id2, destinationName, __id3, coachClass, __id4, trainType);

        String profile = entity.getProfile();
        int __id5 = profile != null ? profileId : 0;
        String seatClass = entity.getSeatClass();
        int __id6 = seatClass != null ? seatClassId : 0;
        // Flag 2 completes the record. useCount sits in the first long slot, widened from int,
        // while the other long, int, float and double slots are passed as 0 with id 0 and so are
        // unused.
        long id6 = collect313311(cursor, entity.getId(), 2, __id5, profile, __id6, seatClass,
                0, null, 0, null, useCountId, entity.getUseCount(), 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // The returned id is copied back so the entity matches its stored record and a later put
        // updates it.
        entity.setId(id6);
        return id6;
    }
}
