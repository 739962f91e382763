/*
 * Describes the RoutePoint entity to ObjectBox. It holds a route id, a sequence number,
 * coordinates, a distance to the next point and a stop server id, keyed by id. The store reads the
 * class, names, cursor factory and id getter through the EntityInfo methods. Queries use the
 * public Property constants. INSTANCE precedes those constants so each one receives a non-null
 * owner when the static fields initialize in order.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

// ObjectBox entity metadata for RoutePoint.
public final class RoutePointInfo implements EntityInfo<RoutePoint> {
  public static final Class<RoutePoint> entityClass = RoutePoint.class;

  public static final CursorFactory<RoutePoint> cursorFactory = new RoutePointCursor.Factory();

  static final RoutePointIdGetter idGetter = new RoutePointIdGetter();

  public final static RoutePointInfo INSTANCE = new RoutePointInfo();

  public static final Property<RoutePoint> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<RoutePoint> routeIdProperty = new Property<>(INSTANCE, 1, 2, long.class, "routeId");

  /**
   * seqno is an int that code can sort or filter on to order points within a route.
   */
  public static final Property<RoutePoint> seqnoProperty = new Property<>(INSTANCE, 2, 3, int.class, "seqno");

  /**
   * From here the model ids run ahead of the ordinals: lat is ordinal 3 but id 8, and lng,
   * distanceToNext and stopServerId follow as 4 and 9, 5 and 10, and 6 and 11. Ids 4 to 7 belong
   * to none of the properties listed here.
   */
  public static final Property<RoutePoint> latProperty = new Property<>(INSTANCE, 3, 8, double.class, "lat");

  public static final Property<RoutePoint> lngProperty = new Property<>(INSTANCE, 4, 9, double.class, "lng");

  public static final Property<RoutePoint> distanceToNextProperty = new Property<>(INSTANCE, 5, 10, float.class, "distanceToNext");

  public static final Property<RoutePoint> stopServerIdProperty = new Property<>(INSTANCE, 6, 11, long.class, "stopServerId");

  /**
   * Listed by ordinal, 0 through 6, so each entry sits at the index its constructor names.
   */
  @SuppressWarnings("unchecked")
  public static final Property<RoutePoint>[] allProperties = new Property[] {
      idProperty,
      routeIdProperty,
      seqnoProperty,
      latProperty,
      lngProperty,
      distanceToNextProperty,
      stopServerIdProperty
  };

  public static final Property<RoutePoint> primaryProperty = idProperty;

  @Override
  public String getEntityName() {
    return "RoutePoint";
  }

  @Override
  public Class<RoutePoint> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "RoutePoint";
  }

  @Override
  public CursorFactory<RoutePoint> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<RoutePoint> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<RoutePoint>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 21;
  }

  static final class RoutePointIdGetter implements io.objectbox.internal.IdGetter<RoutePoint> {
    @Override
    public long getId(RoutePoint object) {
      // Reads the public id field.
      return object.id;
    }
  }

  @Override
  public Property<RoutePoint> getIdProperty() {
    return primaryProperty;
  }
}
