/*
 * Writes a TicketsItemTravel into the ObjectBox store through three native calls within one
 * transaction. Two collect400000 calls send eight string properties, and the first one opens the
 * record. The closing collect313311 call adds the three dates as epoch milliseconds and the
 * amount. It then stores the record under the entity's id and returns the id, which put sets back
 * onto the entity. Property ids are read once from TicketsItemTravelEntityInfo when the class
 * loads.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor for DB read/write operations on entities.
 */
public final class TicketsItemTravelCursor extends Cursor<TicketsItemTravel> {
    /**
     * Lets ObjectBox create this cursor type for a transaction and native cursor handle.
     */
    static final class Factory implements CursorFactory<TicketsItemTravel> {
        @Override
        public Cursor<TicketsItemTravel> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketsItemTravelCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
    /**
     * Reads a journey's id through the entity info's getter for getId.
     */
    private static final TicketsItemTravelEntityInfo.TicketsItemTravelIdGetter entityFactory = TicketsItemTravelEntityInfo.idGetter;
    private static final int departureNameId = TicketsItemTravelEntityInfo.departureNameProperty.id;
    private static final int destinationNameId = TicketsItemTravelEntityInfo.destinationNameProperty.id;
    private static final int amountId = TicketsItemTravelEntityInfo.amountProperty.id;
    private static final int currencyId = TicketsItemTravelEntityInfo.currencyProperty.id;
    private static final int departureDateId = TicketsItemTravelEntityInfo.departureDateProperty.id;
    private static final int destinationDateId = TicketsItemTravelEntityInfo.destinationDateProperty.id;
    private static final int coachClassId = TicketsItemTravelEntityInfo.coachClassProperty.id;
    private static final int trainTypeId = TicketsItemTravelEntityInfo.trainTypeProperty.id;
    private static final int profileId = TicketsItemTravelEntityInfo.profileProperty.id;
    private static final int seatClassId = TicketsItemTravelEntityInfo.seatClassProperty.id;
    private static final int departureDateOnlyId = TicketsItemTravelEntityInfo.departureDateOnlyProperty.id;
    private static final int trainNumberId = TicketsItemTravelEntityInfo.trainNumberProperty.id;

    public TicketsItemTravelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketsItemTravelEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(TicketsItemTravel entity) {
        return entityFactory.getId(entity);
    }

    @Override
    public final long put(TicketsItemTravel entity) {
        String departureName = entity.getDepartureName();
        // A null value gets property id 0, which tells the native side to skip that slot rather
        // than store it.
        int __id1 = departureName != null ? departureNameId : 0;
        String destinationName = entity.getDestinationName();
        int __id2 = destinationName != null ? destinationNameId : 0;
        String currency = entity.getCurrency();
        int __id3 = currency != null ? currencyId : 0;
        String coachClass = entity.getCoachClass();
        int __id4 = coachClass != null ? coachClassId : 0;
        // Flag 1 opens the record, and the key stays 0 since only the final call carries the id.
        collect400000(cursor, 0, 1, __id1, departureName, __id2, destinationName, __id3, currency, __id4, coachClass);

        String trainType = entity.getTrainType();
        int __id5 = trainType != null ? trainTypeId : 0;
        String profile = entity.getProfile();
        int __id6 = profile != null ? profileId : 0;
        String seatClass = entity.getSeatClass();
        int __id7 = seatClass != null ? seatClassId : 0;
        String trainNumber = entity.getTrainNumber();
        int __id8 = trainNumber != null ? trainNumberId : 0;
        // Flag 0 continues the open record; these four strings complete the eight string
        // properties.
        collect400000(cursor, 0, 0, __id5, trainType, __id6, profile, __id7, seatClass, __id8, trainNumber);

        Date departureDate = entity.getDepartureDate();
        int __id9 = departureDate != null ? departureDateId : 0;
        Date destinationDate = entity.getDestinationDate();
        int __id10 = destinationDate != null ? destinationDateId : 0;
        Date departureDateOnly = entity.getDepartureDateOnly();
        int __id11 = departureDateOnly != null ? departureDateOnlyId : 0;
        // Flag 2 completes the record. Every string slot is empty here because the strings went in
        // the earlier calls. The three long slots carry the dates, the int and float slots are
        // unused, and amount takes the double slot. getTime runs only when the date's id is
        // nonzero, so null dates are never dereferenced.
        long id6 = collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null,
                0, null, __id9, __id9 != 0 ? departureDate.getTime() : 0, __id10, __id10 != 0 ? destinationDate.getTime() : 0, __id11, __id11 != 0 ? departureDateOnly.getTime() : 0,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, amountId, entity.getAmount());
        // Copying the returned id back means a later put of the same object updates its record
        // instead of adding one.
        entity.setId(id6);
        return id6;
    }
}
