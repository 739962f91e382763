/*
 * Writes a TicketsBusTicket into the ObjectBox store in three collect calls, grouped by the slot
 * types each call accepts. Two batches of four strings come first. A last call then takes the
 * remaining two strings, the three dates as epoch milliseconds, the int fields and the amount as a
 * double. Column ids come from TicketsBusTicketInfo, and the final call sets the entity's id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class TicketsBusTicketCursor extends Cursor<TicketsBusTicket> {
   private final static TicketsBusTicketInfo.TicketsBusTicketIdGetter idGetter = TicketsBusTicketInfo.idGetter;

   /**
    * One column id per stored property. put substitutes 0 for any null value, so that slot is
    * skipped.
    */
   private final static int departureNameColumn = TicketsBusTicketInfo.departureNameProperty.id;
   private final static int destinationNameColumn = TicketsBusTicketInfo.destinationNameProperty.id;
   private final static int amountColumn = TicketsBusTicketInfo.amountProperty.id;
   private final static int currencyColumn = TicketsBusTicketInfo.currencyProperty.id;
   private final static int departureDateColumn = TicketsBusTicketInfo.departureDateProperty.id;
   private final static int destinationDateColumn = TicketsBusTicketInfo.destinationDateProperty.id;
   private final static int coachClassColumn = TicketsBusTicketInfo.coachClassProperty.id;
   private final static int seatClassColumn = TicketsBusTicketInfo.seatClassProperty.id;
   private final static int purchaseDateColumn = TicketsBusTicketInfo.purchaseDateProperty.id;
   private final static int returnedColumn = TicketsBusTicketInfo.returnedProperty.id;
   private final static int personNameFullColumn = TicketsBusTicketInfo.personNameFullProperty.id;
   private final static int personIdAndNumberColumn = TicketsBusTicketInfo.personIdAndNumberProperty.id;
   private final static int ticketNumberColumn = TicketsBusTicketInfo.ticketNumberProperty.id;
   private final static int busNumberColumn = TicketsBusTicketInfo.busNumberProperty.id;
   private final static int seatNumberColumn = TicketsBusTicketInfo.seatNumberProperty.id;
   private final static int departureDelayColumn = TicketsBusTicketInfo.departureDelayProperty.id;
   private final static int arrivalDelayColumn = TicketsBusTicketInfo.arrivalDelayProperty.id;

   public TicketsBusTicketCursor(Transaction tx, long cursor, BoxStore boxStore) {
      super(tx, cursor, TicketsBusTicketInfo.INSTANCE, boxStore);
   }

   @Override
   public final long getId(TicketsBusTicket entity) {
      return idGetter.getId(entity);
   }

   @Override
   public final long put(TicketsBusTicket entity) {
      String departureName = entity.getDepartureName();
      // Null strings and dates map to id 0, which keeps absent values out of the record instead of
      // storing empty ones.
      int __id2 = departureName != null ? departureNameColumn : 0;
      String destinationName = entity.getDestinationName();
      int __id3 = destinationName != null ? destinationNameColumn : 0;
      String currency = entity.getCurrency();
      int __id4 = currency != null ? currencyColumn : 0;
      String coachClass = entity.getCoachClass();
      int __id5 = coachClass != null ? coachClassColumn : 0;
      // Flag 1 opens the write with key 0, since the id is supplied only on the final call. This
      // batch carries the route names, currency and coach class.
      collect400000(cursor, 0, 1, __id2, __id2 != 0 ? departureName : null, __id3, __id3 != 0 ? destinationName : null, __id4, __id4 != 0 ? currency : null, __id5, __id5 != 0 ? coachClass : null);
      String seatClass = entity.getSeatClass();
      int __id6 = seatClass != null ? seatClassColumn : 0;
      String personNameFull = entity.getPersonNameFull();
      int __id7 = personNameFull != null ? personNameFullColumn : 0;
      String personIdAndNumber = entity.getPersonIdAndNumber();
      int __id8 = personIdAndNumber != null ? personIdAndNumberColumn : 0;
      String ticketNumber = entity.getTicketNumber();
      int __id9 = ticketNumber != null ? ticketNumberColumn : 0;
      // Flag 0 marks a middle batch: seat class, passenger name, passenger id and ticket number.
      collect400000(cursor, 0, 0, __id6, __id6 != 0 ? seatClass : null, __id7, __id7 != 0 ? personNameFull : null, __id8, __id8 != 0 ? personIdAndNumber : null, __id9, __id9 != 0 ? ticketNumber : null);
      String busNumber = entity.getBusNumber();
      int __id10 = busNumber != null ? busNumberColumn : 0;
      String seatNumber = entity.getSeatNumber();
      int __id11 = seatNumber != null ? seatNumberColumn : 0;
      // Dates go into the long slots as milliseconds since the epoch. When a date is null, its id
      // is 0 and the value passed is 0.
      Date departureDate = entity.getDepartureDate();
      int __id12 = departureDate != null ? departureDateColumn : 0;
      Date destinationDate = entity.getDestinationDate();
      int __id13 = destinationDate != null ? destinationDateColumn : 0;
      Date purchaseDate = entity.getPurchaseDate();
      int __id14 = purchaseDate != null ? purchaseDateColumn : 0;
      // Final call, flag 2, keyed by the entity id. It carries two strings, the three date longs,
      // the delays and returned (1 or 0) as ints, zeros in the unused float slot and amount in the
      // double slot. The returned id is written back, so a new ticket gets the id the store
      // assigned.
      long id = collect313311(cursor, entity.getId(), 2, __id10, __id10 != 0 ? busNumber : null, __id11, __id11 != 0 ? seatNumber : null, 0, null, 0, null, __id12, __id12 != 0 ? departureDate.getTime() : 0, __id13, __id13 != 0 ? destinationDate.getTime() : 0, __id14, __id14 != 0 ? purchaseDate.getTime() : 0, departureDelayColumn, entity.getDepartureDelay(), arrivalDelayColumn, entity.getArrivalDelay(), returnedColumn, entity.isReturned() ? 1 : 0, 0, 0, amountColumn, entity.getAmount());
      entity.setId(id);
      return id;
   }

   static final class TicketsBusTicketCursorFactory implements CursorFactory<TicketsBusTicket> {
      @Override
      public Cursor<TicketsBusTicket> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
         return new TicketsBusTicketCursor(tx, cursor, boxStore);
      }
   }
}
