/*
 * Describes the TicketsBusTicket entity to ObjectBox. It holds eighteen properties: route names
 * and dates, price and currency, coach and seat classes, purchase date, a returned flag, passenger
 * strings, ticket, bus and seat numbers, and two int delays. The store reads the class, names,
 * cursor factory and id getter through the EntityInfo methods. Queries on bus tickets filter and
 * sort on the public Property constants. Because static fields initialize in textual order,
 * INSTANCE must stay above the constants that pass it as owner.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

// ObjectBox entity metadata for TicketsBusTicket.
public final class TicketsBusTicketInfo implements EntityInfo<TicketsBusTicket> {
  public static final Class<TicketsBusTicket> entityClass = TicketsBusTicket.class;

  public static final CursorFactory<TicketsBusTicket> cursorFactory = new TicketsBusTicketCursor.TicketsBusTicketCursorFactory();

  static final TicketsBusTicketIdGetter idGetter = new TicketsBusTicketIdGetter();

  public final static TicketsBusTicketInfo INSTANCE = new TicketsBusTicketInfo();

  /**
   * Throughout this entity the model id is the ordinal plus one, so id is ordinal 0 and id 1.
   */
  public static final Property<TicketsBusTicket> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<TicketsBusTicket> departureNameProperty = new Property<>(INSTANCE, 1, 2, String.class, "departureName");

  public static final Property<TicketsBusTicket> destinationNameProperty = new Property<>(INSTANCE, 2, 3, String.class, "destinationName");

  /**
   * amount is a double, and its currency is kept as a separate String property.
   */
  public static final Property<TicketsBusTicket> amountProperty = new Property<>(INSTANCE, 3, 4, double.class, "amount");

  public static final Property<TicketsBusTicket> currencyProperty = new Property<>(INSTANCE, 4, 5, String.class, "currency");

  /**
   * departureDate, destinationDate and purchaseDate are stored as java.util.Date properties.
   */
  public static final Property<TicketsBusTicket> departureDateProperty = new Property<>(INSTANCE, 5, 6, Date.class, "departureDate");

  public static final Property<TicketsBusTicket> destinationDateProperty = new Property<>(INSTANCE, 6, 7, Date.class, "destinationDate");

  public static final Property<TicketsBusTicket> coachClassProperty = new Property<>(INSTANCE, 7, 8, String.class, "coachClass");

  public static final Property<TicketsBusTicket> seatClassProperty = new Property<>(INSTANCE, 8, 9, String.class, "seatClass");

  public static final Property<TicketsBusTicket> purchaseDateProperty = new Property<>(INSTANCE, 9, 10, Date.class, "purchaseDate");

  /**
   * returned is a boolean, so queries can separate returned tickets from the rest.
   */
  public static final Property<TicketsBusTicket> returnedProperty = new Property<>(INSTANCE, 10, 11, boolean.class, "returned");

  /**
   * The passenger is copied into two strings here instead of being linked to a person record.
   */
  public static final Property<TicketsBusTicket> personNameFullProperty = new Property<>(INSTANCE, 11, 12, String.class, "personNameFull");

  public static final Property<TicketsBusTicket> personIdAndNumberProperty = new Property<>(INSTANCE, 12, 13, String.class, "personIdAndNumber");

  /**
   * ticketNumber, busNumber and seatNumber are Strings, so they sort as text. For example, "10"
   * sorts before "9".
   */
  public static final Property<TicketsBusTicket> ticketNumberProperty = new Property<>(INSTANCE, 13, 14, String.class, "ticketNumber");

  public static final Property<TicketsBusTicket> busNumberProperty = new Property<>(INSTANCE, 14, 15, String.class, "busNumber");

  public static final Property<TicketsBusTicket> seatNumberProperty = new Property<>(INSTANCE, 15, 16, String.class, "seatNumber");

  /**
   * Both delays are ints, at ordinals 16 and 17 with ids 17 and 18.
   */
  public static final Property<TicketsBusTicket> departureDelayProperty = new Property<>(INSTANCE, 16, 17, int.class, "departureDelay");

  public static final Property<TicketsBusTicket> arrivalDelayProperty = new Property<>(INSTANCE, 17, 18, int.class, "arrivalDelay");

  /**
   * Eighteen entries in ordinal order. arrivalDelay at index 17 matches its ordinal argument, and
   * id 18 is its model id.
   */
  @SuppressWarnings("unchecked")
  public static final Property<TicketsBusTicket>[] allProperties = new Property[] {
      idProperty,
      departureNameProperty,
      destinationNameProperty,
      amountProperty,
      currencyProperty,
      departureDateProperty,
      destinationDateProperty,
      coachClassProperty,
      seatClassProperty,
      purchaseDateProperty,
      returnedProperty,
      personNameFullProperty,
      personIdAndNumberProperty,
      ticketNumberProperty,
      busNumberProperty,
      seatNumberProperty,
      departureDelayProperty,
      arrivalDelayProperty
  };

  /**
   * Returned by getIdProperty.
   */
  public static final Property<TicketsBusTicket> primaryProperty = idProperty;

  @Override
  public String getEntityName() {
    return "TicketsBusTicket";
  }

  @Override
  public Class<TicketsBusTicket> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "TicketsBusTicket";
  }

  @Override
  public CursorFactory<TicketsBusTicket> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<TicketsBusTicket> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<TicketsBusTicket>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 40;
  }

  static final class TicketsBusTicketIdGetter implements io.objectbox.internal.IdGetter<TicketsBusTicket> {
    @Override
    public long getId(TicketsBusTicket object) {
      // Reads the key through getId().
      return object.getId();
    }
  }

  @Override
  public Property<TicketsBusTicket> getIdProperty() {
    return primaryProperty;
  }
}
