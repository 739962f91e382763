package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

// ObjectBox entity metadata for RoutePoint.
public final class RoutePointInfo implements c_2<RoutePoint> {
  public static final Class<RoutePoint> entityClass = RoutePoint.class;

  public static final b_2<RoutePoint> cursorFactory = new RoutePointCursor.Factory();

  static final RoutePointIdGetter idGetter = new RoutePointIdGetter();

  public final static RoutePointInfo INSTANCE = new RoutePointInfo();

  public static final h_2<RoutePoint> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final h_2<RoutePoint> routeIdProperty = new h_2<>(INSTANCE, 1, 2, long.class, "routeId");

  public static final h_2<RoutePoint> seqnoProperty = new h_2<>(INSTANCE, 2, 3, int.class, "seqno");

  public static final h_2<RoutePoint> latProperty = new h_2<>(INSTANCE, 3, 8, double.class, "lat");

  public static final h_2<RoutePoint> lngProperty = new h_2<>(INSTANCE, 4, 9, double.class, "lng");

  public static final h_2<RoutePoint> distanceToNextProperty = new h_2<>(INSTANCE, 5, 10, float.class, "distanceToNext");

  public static final h_2<RoutePoint> stopServerIdProperty = new h_2<>(INSTANCE, 6, 11, long.class, "stopServerId");

  @SuppressWarnings("unchecked")
  public static final h_2<RoutePoint>[] allProperties = new h_2[] {
      idProperty,
      routeIdProperty,
      seqnoProperty,
      latProperty,
      lngProperty,
      distanceToNextProperty,
      stopServerIdProperty
  };

  public static final h_2<RoutePoint> primaryProperty = idProperty;

  @Override
  public String l() {
    return "RoutePoint";
  }

  @Override
  public Class<RoutePoint> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "RoutePoint";
  }

  @Override
  public b_2<RoutePoint> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<RoutePoint> n() {
    return idGetter;
  }

  @Override
  public h_2<RoutePoint>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 21;
  }

  static final class RoutePointIdGetter implements io.objectbox.j.c_2<RoutePoint> {
    @Override
    public long a(RoutePoint object) {
      return object.id;
    }
  }
}
