package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

import java.util.Date;

// ObjectBox entity metadata for Ticket.
public final class TicketInfo implements c_2<Ticket> {
  public static final Class<Ticket> entityClass = Ticket.class;

  public static final b_2<Ticket> cursorFactory = new TicketCursor.TicketCursorFactory();

  static final TicketIdGetter idGetter = new TicketIdGetter();

  public final static TicketInfo INSTANCE = new TicketInfo();

  public static final h_2<Ticket> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final h_2<Ticket> fareIdProperty = new h_2<>(INSTANCE, 1, 2, long.class, "fareId");

  public static final h_2<Ticket> tagIdProperty = new h_2<>(INSTANCE, 2, 3, long.class, "tagId");

  public static final h_2<Ticket> unitsProperty = new h_2<>(INSTANCE, 3, 8, int.class, "units");

  public static final h_2<Ticket> startDateProperty = new h_2<>(INSTANCE, 4, 6, Date.class, "startDate");

  public static final h_2<Ticket> expiryDateProperty = new h_2<>(INSTANCE, 5, 7, Date.class, "expiryDate");

  public static final h_2<Ticket> nameLocalProperty = new h_2<>(INSTANCE, 6, 10, String.class, "nameLocal");

  public static final h_2<Ticket> tagNameProperty = new h_2<>(INSTANCE, 7, 11, String.class, "tagName");

  public static final h_2<Ticket> statusProperty = new h_2<>(INSTANCE, 8, 12, int.class, "status");

  public static final h_2<Ticket> purchaseDateProperty = new h_2<>(INSTANCE, 9, 13, Date.class, "purchaseDate");

  @SuppressWarnings("unchecked")
  public static final h_2<Ticket>[] allProperties = new h_2[] {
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

  public static final h_2<Ticket> primaryProperty = idProperty;

  @Override
  public String l() {
    return "Ticket";
  }

  @Override
  public Class<Ticket> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "Ticket";
  }

  @Override
  public b_2<Ticket> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<Ticket> n() {
    return idGetter;
  }

  @Override
  public h_2<Ticket>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 14;
  }

  static final class TicketIdGetter implements io.objectbox.j.c_2<Ticket> {
    @Override
    public long a(Ticket object) {
      return object.getId();
    }
  }
}
