/*
 * Writes a TicketsBusFavorite into the ObjectBox store, using column ids from
 * TicketsBusFavoriteInfo.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class TicketsBusFavoriteCursor extends Cursor<TicketsBusFavorite> {
   private final static TicketsBusFavoriteInfo.TicketsBusFavoriteIdGetter idGetter = TicketsBusFavoriteInfo.idGetter;

   private final static int departureNameColumn = TicketsBusFavoriteInfo.departureNameProperty.id;
   private final static int destinationNameColumn = TicketsBusFavoriteInfo.destinationNameProperty.id;
   private final static int coachClassColumn = TicketsBusFavoriteInfo.coachClassProperty.id;
   private final static int useCountColumn = TicketsBusFavoriteInfo.useCountProperty.id;

   public TicketsBusFavoriteCursor(Transaction tx, long cursor, BoxStore boxStore) {
      super(tx, cursor, TicketsBusFavoriteInfo.INSTANCE, boxStore);
   }

   @Override
   public final long getId(TicketsBusFavorite entity) {
      return idGetter.getId(entity);
   }

   @Override
   public final long put(TicketsBusFavorite entity) {
      String departureName = entity.getDepartureName();
      // A null string maps to column id 0, so the collect call skips that value.
      int __id2 = departureName != null ? departureNameColumn : 0;
      String destinationName = entity.getDestinationName();
      int __id3 = destinationName != null ? destinationNameColumn : 0;
      String coachClass = entity.getCoachClass();
      int __id4 = coachClass != null ? coachClassColumn : 0;
      // One call does the whole write, so its flag is 3, first and final at once. The three
      // strings and useCount go in, with the entity id as key. The returned id is stored back on
      // the entity, so a new favorite gets its assigned id.
      long id = collect313311(cursor, entity.getId(), 3, __id2, __id2 != 0 ? departureName : null, __id3, __id3 != 0 ? destinationName : null, __id4, __id4 != 0 ? coachClass : null, 0, null, useCountColumn, entity.getUseCount(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      entity.setId(id);
      return id;
   }

   static final class TicketsBusFavoriteCursorFactory implements CursorFactory<TicketsBusFavorite> {
      @Override
      public Cursor<TicketsBusFavorite> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
         return new TicketsBusFavoriteCursor(tx, cursor, boxStore);
      }
   }
}
