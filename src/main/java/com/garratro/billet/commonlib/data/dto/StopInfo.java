/*
 * Describes the Stop entity to ObjectBox. Its key is internalId, and serverId is kept as a
 * separate ordinary long. The store reads the class, names, cursor factory and id getter through
 * the EntityInfo methods. Queries on stops by route, route point or sequence go through the public
 * Property constants. INSTANCE is declared first so every constant is built with a non-null owner.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

// ObjectBox entity metadata for Stop.
public final class StopInfo implements EntityInfo<Stop> {
  public static final Class<Stop> entityClass = Stop.class;

  public static final CursorFactory<Stop> cursorFactory = new StopCursor.Factory();

  static final StopIdGetter idGetter = new StopIdGetter();

  public final static StopInfo INSTANCE = new StopInfo();

  /**
   * The key is internalId, with ordinal 0 but model property id 4 and the id flag set. routeId,
   * lat and lng hold ids 1 to 3 at ordinals 1 to 3.
   */
  public static final Property<Stop> internalIdProperty = new Property<>(INSTANCE, 0, 4, long.class, "internalId", true, "internalId");

  public static final Property<Stop> routeIdProperty = new Property<>(INSTANCE, 1, 1, long.class, "routeId");

  public static final Property<Stop> latProperty = new Property<>(INSTANCE, 2, 2, double.class, "lat");

  public static final Property<Stop> lngProperty = new Property<>(INSTANCE, 3, 3, double.class, "lng");

  /**
   * serverId is a plain long with no id flag, so the store does not treat it as the key.
   */
  public static final Property<Stop> serverIdProperty = new Property<>(INSTANCE, 4, 5, long.class, "serverId");

  public static final Property<Stop> descriptionProperty = new Property<>(INSTANCE, 5, 6, String.class, "description");

  /**
   * routePointId is a plain long field, not an ObjectBox relation.
   */
  public static final Property<Stop> routePointIdProperty = new Property<>(INSTANCE, 6, 7, long.class, "routePointId");

  public static final Property<Stop> seqnoProperty = new Property<>(INSTANCE, 7, 8, int.class, "seqno");

  public static final Property<Stop> distanceToNextProperty = new Property<>(INSTANCE, 8, 9, float.class, "distanceToNext");

  @SuppressWarnings("unchecked")
  public static final Property<Stop>[] allProperties = new Property[] {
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

  /**
   * getIdProperty returns this, so anything that looks up the key gets internalId.
   */
  public static final Property<Stop> primaryProperty = internalIdProperty;

  @Override
  public String getEntityName() {
    return "Stop";
  }

  @Override
  public Class<Stop> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "Stop";
  }

  @Override
  public CursorFactory<Stop> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<Stop> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<Stop>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 23;
  }

  static final class StopIdGetter implements io.objectbox.internal.IdGetter<Stop> {
    @Override
    public long getId(Stop object) {
      // Returns the public internalId field, which agrees with primaryProperty.
      return object.internalId;
    }
  }

  @Override
  public Property<Stop> getIdProperty() {
    return primaryProperty;
  }
}
