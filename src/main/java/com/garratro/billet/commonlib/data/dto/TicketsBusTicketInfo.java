package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

import java.util.Date;

// ObjectBox entity metadata for TicketsBusTicket.
public final class TicketsBusTicketInfo implements c_2<TicketsBusTicket> {
  public static final Class<TicketsBusTicket> entityClass = TicketsBusTicket.class;

  public static final b_2<TicketsBusTicket> cursorFactory = new TicketsBusTicketCursor.TicketsBusTicketCursorFactory();

  static final TicketsBusTicketIdGetter idGetter = new TicketsBusTicketIdGetter();

  public final static TicketsBusTicketInfo INSTANCE = new TicketsBusTicketInfo();

  public static final h_2<TicketsBusTicket> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final h_2<TicketsBusTicket> departureNameProperty = new h_2<>(INSTANCE, 1, 2, String.class, "departureName");

  public static final h_2<TicketsBusTicket> destinationNameProperty = new h_2<>(INSTANCE, 2, 3, String.class, "destinationName");

  public static final h_2<TicketsBusTicket> amountProperty = new h_2<>(INSTANCE, 3, 4, double.class, "amount");

  public static final h_2<TicketsBusTicket> currencyProperty = new h_2<>(INSTANCE, 4, 5, String.class, "currency");

  public static final h_2<TicketsBusTicket> departureDateProperty = new h_2<>(INSTANCE, 5, 6, Date.class, "departureDate");

  public static final h_2<TicketsBusTicket> destinationDateProperty = new h_2<>(INSTANCE, 6, 7, Date.class, "destinationDate");

  public static final h_2<TicketsBusTicket> coachClassProperty = new h_2<>(INSTANCE, 7, 8, String.class, "coachClass");

  public static final h_2<TicketsBusTicket> seatClassProperty = new h_2<>(INSTANCE, 8, 9, String.class, "seatClass");

  public static final h_2<TicketsBusTicket> purchaseDateProperty = new h_2<>(INSTANCE, 9, 10, Date.class, "purchaseDate");

  public static final h_2<TicketsBusTicket> returnedProperty = new h_2<>(INSTANCE, 10, 11, boolean.class, "returned");

  public static final h_2<TicketsBusTicket> personNameFullProperty = new h_2<>(INSTANCE, 11, 12, String.class, "personNameFull");

  public static final h_2<TicketsBusTicket> personIdAndNumberProperty = new h_2<>(INSTANCE, 12, 13, String.class, "personIdAndNumber");

  public static final h_2<TicketsBusTicket> ticketNumberProperty = new h_2<>(INSTANCE, 13, 14, String.class, "ticketNumber");

  public static final h_2<TicketsBusTicket> busNumberProperty = new h_2<>(INSTANCE, 14, 15, String.class, "busNumber");

  public static final h_2<TicketsBusTicket> seatNumberProperty = new h_2<>(INSTANCE, 15, 16, String.class, "seatNumber");

  public static final h_2<TicketsBusTicket> departureDelayProperty = new h_2<>(INSTANCE, 16, 17, int.class, "departureDelay");

  public static final h_2<TicketsBusTicket> arrivalDelayProperty = new h_2<>(INSTANCE, 17, 18, int.class, "arrivalDelay");

  @SuppressWarnings("unchecked")
  public static final h_2<TicketsBusTicket>[] allProperties = new h_2[] {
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

  public static final h_2<TicketsBusTicket> primaryProperty = idProperty;

  @Override
  public String l() {
    return "TicketsBusTicket";
  }

  @Override
  public Class<TicketsBusTicket> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "TicketsBusTicket";
  }

  @Override
  public b_2<TicketsBusTicket> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<TicketsBusTicket> n() {
    return idGetter;
  }

  @Override
  public h_2<TicketsBusTicket>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 40;
  }

  static final class TicketsBusTicketIdGetter implements io.objectbox.j.c_2<TicketsBusTicket> {
    @Override
    public long a(TicketsBusTicket object) {
      return object.getId();
    }
  }
}
