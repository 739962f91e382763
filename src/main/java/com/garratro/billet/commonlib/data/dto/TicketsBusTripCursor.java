/*
 * Writes a TicketsBusTrip into the ObjectBox store through two native calls within one
 * transaction. The first collect400000 call sends four string properties and opens the record. The
 * closing collect313311 call adds the remaining strings, the three dates as epoch milliseconds and
 * the amount. It then stores the record under the entity's id and returns the id used, which put
 * copies back onto the entity. Property ids are read once from TicketsBusTripEntityInfo when the
 * class loads.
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
public final class TicketsBusTripCursor extends Cursor<TicketsBusTrip> {
    /**
     * Handed to ObjectBox so it can create a cursor of this type for a transaction and native
     * cursor handle.
     */
    static final class Factory implements CursorFactory<TicketsBusTrip> {
        @Override
        public Cursor<TicketsBusTrip> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketsBusTripCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
    /**
     * Reads a trip's id through the entity info's getter, used by getId.
     */
    private static final TicketsBusTripEntityInfo.TicketsBusTripIdGetter entityFactory = TicketsBusTripEntityInfo.idGetter;
    private static final int departureNameId = TicketsBusTripEntityInfo.departureNameProperty.id;
    private static final int destinationNameId = TicketsBusTripEntityInfo.destinationNameProperty.id;
    private static final int amountId = TicketsBusTripEntityInfo.amountProperty.id;
    private static final int currencyId = TicketsBusTripEntityInfo.currencyProperty.id;
    private static final int departureDateId = TicketsBusTripEntityInfo.departureDateProperty.id;
    private static final int destinationDateId = TicketsBusTripEntityInfo.destinationDateProperty.id;
    private static final int coachClassId = TicketsBusTripEntityInfo.coachClassProperty.id;
    private static final int seatClassId = TicketsBusTripEntityInfo.seatClassProperty.id;
    private static final int departureDateOnlyId = TicketsBusTripEntityInfo.departureDateOnlyProperty.id;
    private static final int busNumberId = TicketsBusTripEntityInfo.busNumberProperty.id;

    public TicketsBusTripCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketsBusTripEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(TicketsBusTrip entity) {
        return entityFactory.getId(entity);
    }

    @Override
    public final long put(TicketsBusTrip entity) {
        String departureName = entity.getDepartureName();
        // A property id of 0 tells the native side to skip that slot, so a null string is left out
        // of the record instead of being written.
        int __id1 = departureName != null ? departureNameId : 0;
        String destinationName = entity.getDestinationName();
        int __id2 = destinationName != null ? destinationNameId : 0;
        String currency = entity.getCurrency();
        int __id3 = currency != null ? currencyId : 0;
        String coachClass = entity.getCoachClass();
        int __id4 = coachClass != null ? coachClassId : 0;
        // Flag 1 marks the first call for this record; the key is 0 because only the final call
        // carries the entity id.
        collect400000(cursor, 0, 1, __id1, departureName, __id2, destinationName, __id3, currency, __id4, coachClass);

        String seatClass = entity.getSeatClass();
        int __id5 = seatClass != null ? seatClassId : 0;
        String busNumber = entity.getBusNumber();
        int __id6 = busNumber != null ? busNumberId : 0;
        Date departureDate = entity.getDepartureDate();
        int __id7 = departureDate != null ? departureDateId : 0;
        Date destinationDate = entity.getDestinationDate();
        int __id8 = destinationDate != null ? destinationDateId : 0;
        Date departureDateOnly = entity.getDepartureDateOnly();
        int __id9 = departureDateOnly != null ? departureDateOnlyId : 0;
        // Flag 2 completes the record. The two 0, null pairs and the zero int and float pairs are
        // unused slots, the three long slots hold the dates, and amount takes the double slot.
        // getTime is called only when the date's property id is nonzero, so a null date is never
        // dereferenced.
        long id6 = collect313311(cursor, entity.getId(), 2, __id5, seatClass, __id6, busNumber,
                0, null, 0, null, __id7, __id7 != 0 ? departureDate.getTime() : 0, __id8, __id8 != 0 ? destinationDate.getTime() : 0, __id9, __id9 != 0 ? departureDateOnly.getTime() : 0,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, amountId, entity.getAmount());
        // Copying the returned id back keeps the object tied to its record, so a later put of it
        // updates that record rather than adding a new one.
        entity.setId(id6);
        return id6;
    }
}
