/*
 * Writes a TicketsBusPerson into the ObjectBox store, using column ids from TicketsBusPersonInfo.
 * put feeds the ten text fields in through three collect calls: two collect400000 calls of four
 * strings each, then a final collect313311. That last call takes the remaining two strings,
 * ownerPerson and the entity id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class TicketsBusPersonCursor extends Cursor<TicketsBusPerson> {
   private final static TicketsBusPersonInfo.TicketsBusPersonIdGetter idGetter = TicketsBusPersonInfo.idGetter;

   /**
    * Column id for each stored property. Passing 0 in its place tells a collect call to skip the
    * slot.
    */
   private final static int nameFirstColumn = TicketsBusPersonInfo.nameFirstProperty.id;
   private final static int nameMiddleColumn = TicketsBusPersonInfo.nameMiddleProperty.id;
   private final static int nameLastColumn = TicketsBusPersonInfo.nameLastProperty.id;
   private final static int genderColumn = TicketsBusPersonInfo.genderProperty.id;
   private final static int idTypeColumn = TicketsBusPersonInfo.idTypeProperty.id;
   private final static int idNumberColumn = TicketsBusPersonInfo.idNumberProperty.id;
   private final static int phoneMobileColumn = TicketsBusPersonInfo.phoneMobileProperty.id;
   private final static int emailColumn = TicketsBusPersonInfo.emailProperty.id;
   private final static int addressColumn = TicketsBusPersonInfo.addressProperty.id;
   private final static int birthdayColumn = TicketsBusPersonInfo.birthdayProperty.id;
   private final static int ownerPersonColumn = TicketsBusPersonInfo.ownerPersonProperty.id;

   public TicketsBusPersonCursor(Transaction tx, long cursor, BoxStore boxStore) {
      super(tx, cursor, TicketsBusPersonInfo.INSTANCE, boxStore);
   }

   @Override
   public final long getId(TicketsBusPerson entity) {
      return idGetter.getId(entity);
   }

   @Override
   public final long put(TicketsBusPerson entity) {
      String nameFirst = entity.getNameFirst();
      // Each null string is replaced by column id 0, so it is left out of the write.
      int __id2 = nameFirst != null ? nameFirstColumn : 0;
      String nameMiddle = entity.getNameMiddle();
      int __id3 = nameMiddle != null ? nameMiddleColumn : 0;
      String nameLast = entity.getNameLast();
      int __id4 = nameLast != null ? nameLastColumn : 0;
      String gender = entity.getGender();
      int __id5 = gender != null ? genderColumn : 0;
      // First call, flag 1, opens the write with key 0 and carries the name parts and gender.
      collect400000(cursor, 0, 1, __id2, __id2 != 0 ? nameFirst : null, __id3, __id3 != 0 ? nameMiddle : null, __id4, __id4 != 0 ? nameLast : null, __id5, __id5 != 0 ? gender : null);
      String idType = entity.getIdType();
      int __id6 = idType != null ? idTypeColumn : 0;
      String idNumber = entity.getIdNumber();
      int __id7 = idNumber != null ? idNumberColumn : 0;
      String phoneMobile = entity.getPhoneMobile();
      int __id8 = phoneMobile != null ? phoneMobileColumn : 0;
      String email = entity.getEmail();
      int __id9 = email != null ? emailColumn : 0;
      // Middle call, flag 0, adds the identity-document and contact fields; it neither starts nor
      // completes the write.
      collect400000(cursor, 0, 0, __id6, __id6 != 0 ? idType : null, __id7, __id7 != 0 ? idNumber : null, __id8, __id8 != 0 ? phoneMobile : null, __id9, __id9 != 0 ? email : null);
      String address = entity.getAddress();
      int __id10 = address != null ? addressColumn : 0;
      String birthday = entity.getBirthday();
      int __id11 = birthday != null ? birthdayColumn : 0;
      // Final call, flag 2, adds address, birthday and ownerPerson as 1 or 0, keyed by the entity
      // id. The returned id is written back, so a newly inserted person learns its assigned id.
      long id = collect313311(cursor, entity.getId(), 2, __id10, __id10 != 0 ? address : null, __id11, __id11 != 0 ? birthday : null, 0, null, 0, null, ownerPersonColumn, entity.isOwnerPerson() ? 1L : 0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      entity.setId(id);
      return id;
   }

   static final class TicketsBusPersonCursorFactory implements CursorFactory<TicketsBusPerson> {
      @Override
      public Cursor<TicketsBusPerson> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
         return new TicketsBusPersonCursor(tx, cursor, boxStore);
      }
   }
}
