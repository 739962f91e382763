/*
 * Describes the DummyRoute entity to ObjectBox with ID and name columns plus a to-many list of
 * DummyBus. Unlike the other relations in this package, that list is keyed by neither entity's
 * columns.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

public final class DummyRouteEntityInfo implements EntityInfo<DummyRoute> {

  public static final Class<DummyRoute> entityClass = DummyRoute.class;

  public static final CursorFactory<DummyRoute> cursorFactory =
      new DummyRouteCursor.CursorFactory();
  static final DummyRouteIdGetter idGetter = new DummyRouteIdGetter();

  public static final DummyRouteEntityInfo instance = new DummyRouteEntityInfo();

  /**
   * Position 0 and model id 1, flagged as the ID.
   */
  public static final Property<DummyRoute> idProperty =
      new Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final Property<DummyRoute> nameProperty =
      new Property<>(instance, 1, 2, String.class, "name");

  @SuppressWarnings("unchecked")
  public static final Property<DummyRoute>[] allProperties = new Property[]{
    idProperty,
    nameProperty
  };

  public static final Property<DummyRoute> primaryKey = idProperty;
  static final class DummyRouteIdGetter implements IdGetter<DummyRoute> {
    @Override
    public long getId(DummyRoute object) {
      return object.id;
    }
  }

  /**
   * Built from the list getter and a trailing number rather than a target id property, so no
   * DummyBus column stores this link. DummyBusEntityInfo.routeIdProperty belongs to a separate
   * to-one relation and is not read here.
   */
  public static final RelationInfo<DummyRoute, DummyBus> busesRelation =
      new RelationInfo<>(instance, DummyBusEntityInfo.instance,
      new ToManyGetter<DummyRoute, DummyBus>() {
    @Override
    public List<DummyBus> getToMany(DummyRoute entity) {
      // The list ObjectBox works with is the entity's own buses field.
      return entity.buses;
    }
  },
      4);

  @Override public String getEntityName() {  return "DummyRoute"; }

  /**
   * The model entity id.
   */
  @Override public int getEntityId() {  return 27;  }

  @Override
  public Class<DummyRoute> getEntityClass() {
    return entityClass;
  }

  @Override public String getDbName() {  return "DummyRoute"; }

  @Override
  public Property<DummyRoute>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public CursorFactory<DummyRoute> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public IdGetter<DummyRoute> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<DummyRoute> getIdProperty() {
    return primaryKey;
  }
}
