package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

// ObjectBox entity metadata for Stop.
public final class StopInfo implements c_2<Stop> {
  public static final Class<Stop> entityClass = Stop.class;

  public static final b_2<Stop> cursorFactory = new StopCursor.Factory();

  static final StopIdGetter idGetter = new StopIdGetter();

  public final static StopInfo INSTANCE = new StopInfo();

  public static final h_2<Stop> internalIdProperty = new h_2<>(INSTANCE, 0, 4, long.class, "internalId", true, "internalId");

  public static final h_2<Stop> routeIdProperty = new h_2<>(INSTANCE, 1, 1, long.class, "routeId");

  public static final h_2<Stop> latProperty = new h_2<>(INSTANCE, 2, 2, double.class, "lat");

  public static final h_2<Stop> lngProperty = new h_2<>(INSTANCE, 3, 3, double.class, "lng");

  public static final h_2<Stop> serverIdProperty = new h_2<>(INSTANCE, 4, 5, long.class, "serverId");

  public static final h_2<Stop> descriptionProperty = new h_2<>(INSTANCE, 5, 6, String.class, "description");

  public static final h_2<Stop> routePointIdProperty = new h_2<>(INSTANCE, 6, 7, long.class, "routePointId");

  public static final h_2<Stop> seqnoProperty = new h_2<>(INSTANCE, 7, 8, int.class, "seqno");

  public static final h_2<Stop> distanceToNextProperty = new h_2<>(INSTANCE, 8, 9, float.class, "distanceToNext");

  @SuppressWarnings("unchecked")
  public static final h_2<Stop>[] allProperties = new h_2[] {
      internalIdProperty,
      routeIdProperty,
      latProperty,
      lngProperty,
      serverIdProperty,
      descriptionProperty,
      routePointIdProperty,
      seqnoProperty,
      distanceToNextProperty
  };

  public static final h_2<Stop> primaryProperty = internalIdProperty;

  @Override
  public String l() {
    return "Stop";
  }

  @Override
  public Class<Stop> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "Stop";
  }

  @Override
  public b_2<Stop> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<Stop> n() {
    return idGetter;
  }

  @Override
  public h_2<Stop>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 23;
  }

  static final class StopIdGetter implements io.objectbox.j.c_2<Stop> {
    @Override
    public long a(Stop object) {
      return object.internalId;
    }
  }
}
