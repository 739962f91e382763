/*
 * Writes a TicketsItemTicket into the ObjectBox store through four native calls within one
 * transaction. Three collect400000 calls each send four string properties, and the first one opens
 * the record. The closing collect313311 call adds seatNumber, the three dates, both delays, the
 * returned flag and the amount. It then stores the record under the entity's id and returns the
 * id, which put copies back onto the entity. Property ids are read once from
 * TicketsItemTicketEntityInfo when the class loads.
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
public final class TicketsItemTicketCursor extends Cursor<TicketsItemTicket> {
    /**
     * Lets ObjectBox build this cursor type for a transaction and native cursor handle.
     */
    static final class Factory implements CursorFactory<TicketsItemTicket> {
        @Override
        public Cursor<TicketsItemTicket> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketsItemTicketCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
    /**
     * Reads a ticket's id through the entity info's getter for getId.
     */
    private static final TicketsItemTicketEntityInfo.TicketsItemTicketIdGetter entityFactory = TicketsItemTicketEntityInfo.idGetter;
    private static final int departureNameId = TicketsItemTicketEntityInfo.departureNameProperty.id;
    private static final int destinationNameId = TicketsItemTicketEntityInfo.destinationNameProperty.id;
    private static final int amountId = TicketsItemTicketEntityInfo.amountProperty.id;
    private static final int currencyId = TicketsItemTicketEntityInfo.currencyProperty.id;
    private static final int departureDateId = TicketsItemTicketEntityInfo.departureDateProperty.id;
    private static final int destinationDateId = TicketsItemTicketEntityInfo.destinationDateProperty.id;
    private static final int coachClassId = TicketsItemTicketEntityInfo.coachClassProperty.id;
    private static final int trainTypeId = TicketsItemTicketEntityInfo.trainTypeProperty.id;
    private static final int profileId = TicketsItemTicketEntityInfo.profileProperty.id;
    private static final int seatClassId = TicketsItemTicketEntityInfo.seatClassProperty.id;
    private static final int purchaseDateId = TicketsItemTicketEntityInfo.purchaseDateProperty.id;
    private static final int returnedId = TicketsItemTicketEntityInfo.returnedProperty.id;
    private static final int personNameFullId = TicketsItemTicketEntityInfo.personNameFullProperty.id;
    private static final int personIdAndNumberId = TicketsItemTicketEntityInfo.personIdAndNumberProperty.id;
    private static final int trainNumberId = TicketsItemTicketEntityInfo.trainNumberProperty.id;
    private static final int ticketNumberId = TicketsItemTicketEntityInfo.ticketNumberProperty.id;
    private static final int coachNumberId = TicketsItemTicketEntityInfo.coachNumberProperty.id;
    private static final int seatNumberId = TicketsItemTicketEntityInfo.seatNumberProperty.id;
    private static final int departureDelayId = TicketsItemTicketEntityInfo.departureDelayProperty.id;
    private static final int arrivalDelayId = TicketsItemTicketEntityInfo.arrivalDelayProperty.id;

    public TicketsItemTicketCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketsItemTicketEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(TicketsItemTicket entity) {
        return entityFactory.getId(entity);
    }

    @Override
    public final long put(TicketsItemTicket entity) {
        String departureName = entity.getDepartureName();
        // Each string or date that is null is given property id 0, which makes the native side
        // skip that slot instead of storing a value.
        int __id1 = departureName != null ? departureNameId : 0;
        String destinationName = entity.getDestinationName();
        int __id2 = destinationName != null ? destinationNameId : 0;
        String currency = entity.getCurrency();
        int __id3 = currency != null ? currencyId : 0;
        String coachClass = entity.getCoachClass();
        int __id4 = coachClass != null ? coachClassId : 0;
        // Flag 1 marks the first batch for the record; the key is 0 because only the final call
        // carries the id.
        collect400000(cursor, 0, 1, __id1, departureName, __id2, destinationName, __id3, currency, __id4, coachClass);

        String trainType = entity.getTrainType();
        int __id5 = trainType != null ? trainTypeId : 0;
        String profile = entity.getProfile();
        int __id6 = profile != null ? profileId : 0;
        String seatClass = entity.getSeatClass();
        int __id7 = seatClass != null ? seatClassId : 0;
        String personNameFull = entity.getPersonNameFull();
        int __id8 = personNameFull != null ? personNameFullId : 0;
        // Flag 0 adds to the open record without starting or completing it; these four strings
        // form the second batch.
        collect400000(cursor, 0, 0, __id5, trainType, __id6, profile, __id7, seatClass, __id8, personNameFull);

        String personIdAndNumber = entity.getPersonIdAndNumber();
        int __id9 = personIdAndNumber != null ? personIdAndNumberId : 0;
        String trainNumber = entity.getTrainNumber();
        int __id10 = trainNumber != null ? trainNumberId : 0;
        String ticketNumber = entity.getTicketNumber();
        int __id11 = ticketNumber != null ? ticketNumberId : 0;
        String coachNumber = entity.getCoachNumber();
        int __id12 = coachNumber != null ? coachNumberId : 0;
        // Third batch of four strings; together with the first two it covers twelve of the
        // thirteen string properties, leaving seatNumber for the final call.
        collect400000(cursor, 0, 0, __id9, personIdAndNumber, __id10, trainNumber, __id11, ticketNumber, __id12, coachNumber);

        String seatNumber = entity.getSeatNumber();
        int __id13 = seatNumber != null ? seatNumberId : 0;
        Date departureDate = entity.getDepartureDate();
        int __id14 = departureDate != null ? departureDateId : 0;
        Date destinationDate = entity.getDestinationDate();
        int __id15 = destinationDate != null ? destinationDateId : 0;
        Date purchaseDate = entity.getPurchaseDate();
        int __id16 = purchaseDate != null ? purchaseDateId : 0;
        // Flag 2 completes the record. Only the first string slot is used, and the three long
        // slots carry the dates as epoch milliseconds. The two delays and the returned flag fill
        // the three int slots, with returned sent as 1 or 0, while the float slot is unused and
        // amount takes the double slot. getTime runs only when the date's id is nonzero, so null
        // dates are never dereferenced.
        long id6 = collect313311(cursor, entity.getId(), 2, __id13, seatNumber, 0, null, 0, null,
                0, null, __id14, __id14 != 0 ? departureDate.getTime() : 0, __id15, __id15 != 0 ? destinationDate.getTime() : 0, __id16, __id16 != 0 ? purchaseDate.getTime() : 0,
                departureDelayId, entity.getDepartureDelay(), arrivalDelayId, entity.getArrivalDelay(), returnedId, entity.isReturned() ? 1 : 0,
                0, 0.0F, amountId, entity.getAmount());
        // Copying the returned id back keeps the entity tied to its record, so a later put updates
        // it rather than adding another.
        entity.setId(id6);
        return id6;
    }
}
