/*
 * Describes the Ticket entity to ObjectBox. It holds fare and tag ids, a unit count, start, expiry
 * and purchase dates, two strings and an int status. The store reads the class, names, cursor
 * factory and id getter through the EntityInfo methods, each of which returns a static field.
 * Queries on tickets filter and sort on the public Property constants. Because statics initialize
 * in textual order, INSTANCE must stay above the constants that take it as owner.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

// ObjectBox entity metadata for Ticket.
public final class TicketInfo implements EntityInfo<Ticket> {
  public static final Class<Ticket> entityClass = Ticket.class;

  /**
   * The cursor factory is TicketCursor's nested TicketCursorFactory.
   */
  public static final CursorFactory<Ticket> cursorFactory = new TicketCursor.TicketCursorFactory();

  static final TicketIdGetter idGetter = new TicketIdGetter();

  public final static TicketInfo INSTANCE = new TicketInfo();

  public static final Property<Ticket> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<Ticket> fareIdProperty = new Property<>(INSTANCE, 1, 2, long.class, "fareId");

  public static final Property<Ticket> tagIdProperty = new Property<>(INSTANCE, 2, 3, long.class, "tagId");

  /**
   * The ids no longer follow the ordinals from here. units is ordinal 3 with id 8, startDate and
   * expiryDate take ids 6 and 7, and the ids climb to 13 for purchaseDate at ordinal 9. Ids 4, 5
   * and 9 belong to none of the properties listed here.
   */
  public static final Property<Ticket> unitsProperty = new Property<>(INSTANCE, 3, 8, int.class, "units");

  public static final Property<Ticket> startDateProperty = new Property<>(INSTANCE, 4, 6, Date.class, "startDate");

  public static final Property<Ticket> expiryDateProperty = new Property<>(INSTANCE, 5, 7, Date.class, "expiryDate");

  public static final Property<Ticket> nameLocalProperty = new Property<>(INSTANCE, 6, 10, String.class, "nameLocal");

  public static final Property<Ticket> tagNameProperty = new Property<>(INSTANCE, 7, 11, String.class, "tagName");

  /**
   * status is stored as a raw int.
   */
  public static final Property<Ticket> statusProperty = new Property<>(INSTANCE, 8, 12, int.class, "status");

  public static final Property<Ticket> purchaseDateProperty = new Property<>(INSTANCE, 9, 13, Date.class, "purchaseDate");

  /**
   * The entries are in ordinal order, 0 through 9, no matter what their model ids are.
   */
  @SuppressWarnings("unchecked")
  public static final Property<Ticket>[] allProperties = new Property[] {
      idProperty,
      fareIdProperty,
      tagIdProperty,
      unitsProperty,
      startDateProperty,
      expiryDateProperty,
      nameLocalProperty,
      tagNameProperty,
      statusProperty,
      purchaseDateProperty
  };

  public static final Property<Ticket> primaryProperty = idProperty;

  @Override
  public String getEntityName() {
    return "Ticket";
  }

  @Override
  public Class<Ticket> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "Ticket";
  }

  @Override
  public CursorFactory<Ticket> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<Ticket> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<Ticket>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 14;
  }

  static final class TicketIdGetter implements io.objectbox.internal.IdGetter<Ticket> {
    @Override
    public long getId(Ticket object) {
      // Reads the key through getId().
      return object.getId();
    }
  }

  @Override
  public Property<Ticket> getIdProperty() {
    return primaryProperty;
  }
}
