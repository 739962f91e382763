package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

// ObjectBox entity metadata for TicketsBusFavorite.
public final class TicketsBusFavoriteInfo implements c_2<TicketsBusFavorite> {
  public static final Class<TicketsBusFavorite> entityClass = TicketsBusFavorite.class;

  public static final b_2<TicketsBusFavorite> cursorFactory = new TicketsBusFavoriteCursor.TicketsBusFavoriteCursorFactory();

  static final TicketsBusFavoriteIdGetter idGetter = new TicketsBusFavoriteIdGetter();

  public final static TicketsBusFavoriteInfo INSTANCE = new TicketsBusFavoriteInfo();

  public static final h_2<TicketsBusFavorite> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final h_2<TicketsBusFavorite> departureNameProperty = new h_2<>(INSTANCE, 1, 2, String.class, "departureName");

  public static final h_2<TicketsBusFavorite> destinationNameProperty = new h_2<>(INSTANCE, 2, 3, String.class, "destinationName");

  public static final h_2<TicketsBusFavorite> coachClassProperty = new h_2<>(INSTANCE, 3, 4, String.class, "coachClass");

  public static final h_2<TicketsBusFavorite> useCountProperty = new h_2<>(INSTANCE, 4, 6, int.class, "useCount");

  @SuppressWarnings("unchecked")
  public static final h_2<TicketsBusFavorite>[] allProperties = new h_2[] {
      idProperty,
      departureNameProperty,
      destinationNameProperty,
      coachClassProperty,
      useCountProperty
  };

  public static final h_2<TicketsBusFavorite> primaryProperty = idProperty;

  @Override
  public String l() {
    return "TicketsBusFavorite";
  }

  @Override
  public Class<TicketsBusFavorite> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "TicketsBusFavorite";
  }

  @Override
  public b_2<TicketsBusFavorite> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<TicketsBusFavorite> n() {
    return idGetter;
  }

  @Override
  public h_2<TicketsBusFavorite>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 38;
  }

  static final class TicketsBusFavoriteIdGetter implements io.objectbox.j.c_2<TicketsBusFavorite> {
    @Override
    public long a(TicketsBusFavorite object) {
      return object.getId();
    }
  }
}
