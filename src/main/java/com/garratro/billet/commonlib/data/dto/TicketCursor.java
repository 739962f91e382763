/*
 * Writes a Ticket into the ObjectBox store column by column, using the column ids from TicketInfo.
 * put splits the work across two collect calls. The first carries the strings and most numbers;
 * the second carries the remaining two dates and the entity id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class TicketCursor extends Cursor<Ticket> {
   private final static TicketInfo.TicketIdGetter idGetter = TicketInfo.idGetter;

   /**
    * Property ids from TicketInfo. put passes 0 instead of one of these to skip a null value.
    */
   private final static int fareIdColumn = TicketInfo.fareIdProperty.id;
   private final static int tagIdColumn = TicketInfo.tagIdProperty.id;
   private final static int unitsColumn = TicketInfo.unitsProperty.id;
   private final static int startDateColumn = TicketInfo.startDateProperty.id;
   private final static int expiryDateColumn = TicketInfo.expiryDateProperty.id;
   private final static int nameLocalColumn = TicketInfo.nameLocalProperty.id;
   private final static int tagNameColumn = TicketInfo.tagNameProperty.id;
   private final static int statusColumn = TicketInfo.statusProperty.id;
   private final static int purchaseDateColumn = TicketInfo.purchaseDateProperty.id;

   public TicketCursor(Transaction tx, long cursor, BoxStore boxStore) {
      super(tx, cursor, TicketInfo.INSTANCE, boxStore);
   }

   @Override
   public final long getId(Ticket entity) {
      return idGetter.getId(entity);
   }

   @Override
   public final long put(Ticket entity) {
      String nameLocal = entity.getNameLocal();
      // A null string or date gets id 0, so that slot is skipped rather than written.
      int __id3 = nameLocal != null ? nameLocalColumn : 0;
      String tagName = entity.getTagName();
      int __id4 = tagName != null ? tagNameColumn : 0;
      Date startDate = entity.getStartDate();
      int __id8 = startDate != null ? startDateColumn : 0;
      // First call, flag 1, with key 0. It carries the names, the fare and tag ids, the start date
      // in milliseconds, units and status; unused slots are zeros.
      collect313311(cursor, 0, 1, __id3, __id3 != 0 ? nameLocal : null, __id4, __id4 != 0 ? tagName : null, 0, null, 0, null, fareIdColumn, entity.getFareId(), tagIdColumn, entity.getTagId(), __id8, __id8 != 0 ? startDate.getTime() : 0L, unitsColumn, entity.getUnits(), statusColumn, entity.getStatus(), 0, 0, 0, 0, 0, 0);
      Date expiryDate = entity.getExpiryDate();
      int __id9 = expiryDate != null ? expiryDateColumn : 0;
      Date purchaseDate = entity.getPurchaseDate();
      int __id10 = purchaseDate != null ? purchaseDateColumn : 0;
      // Final call, flag 2, passes the entity's id with the expiry and purchase dates. The id it
      // returns is written back, so a newly inserted ticket learns its assigned id.
      long id = collect004000(cursor, entity.getId(), 2, __id9, __id9 != 0 ? expiryDate.getTime() : 0L, __id10, __id10 != 0 ? purchaseDate.getTime() : 0L, 0, 0L, 0, 0L);
      entity.setId(id);
      return id;
   }

   static final class TicketCursorFactory implements CursorFactory<Ticket> {
      @Override
      public Cursor<Ticket> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
         return new TicketCursor(tx, cursor, boxStore);
      }
   }
}
