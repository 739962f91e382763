/*
 * Describes the DummyClippie entity to ObjectBox. It has an ID, a name and a busId column, plus a
 * to-one link to DummyBus that forms the other end of DummyBusEntityInfo's clippies backlink.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

public final class DummyClippieEntityInfo implements EntityInfo<DummyClippie> {

  public static final Class<DummyClippie> entityClass = DummyClippie.class;

  public static final CursorFactory<DummyClippie> cursorFactory =
      new DummyClippieCursor.CursorFactory();
  static final DummyClippieIdGetter idGetter = new DummyClippieIdGetter();

  public static final DummyClippieEntityInfo instance = new DummyClippieEntityInfo();

  public static final Property<DummyClippie> idProperty =
      new Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final Property<DummyClippie> nameProperty =
      new Property<>(instance, 1, 2, String.class, "name");

  /**
   * Stores the id of the clippie's DummyBus. DummyBusEntityInfo.clippiesRelation also matches on
   * this column, so changing it affects both relations.
   */
  public static final Property<DummyClippie> busIdProperty =
      new Property<>(instance, 2, 3, long.class, "busId", true);

  @SuppressWarnings("unchecked")
  public static final Property<DummyClippie>[] allProperties = new Property[]{
    idProperty,
    nameProperty,
    busIdProperty
  };

  public static final Property<DummyClippie> primaryKey = idProperty;
  static final class DummyClippieIdGetter implements IdGetter<DummyClippie> {
    @Override
    public long getId(DummyClippie object) {
      return object.id;
    }
  }

  /**
   * Reading DummyBusEntityInfo.instance can start that class's initialisation, which reads this
   * class's instance and busIdProperty. Both are declared above this field, so they are already
   * set at that point.
   */
  public static final RelationInfo<DummyClippie, DummyBus> busRelation =
      new RelationInfo<>(instance, DummyBusEntityInfo.instance, busIdProperty,
      new ToOneGetter<DummyClippie, DummyBus>() {
    @Override
    public ToOne<DummyBus> getToOne(DummyClippie entity) {
      // This is the same ToOne that DummyBusEntityInfo returns as the to-one side of its backlink.
      return entity.bus;
    }
  });

  @Override public String getEntityName() {  return "DummyClippie"; }

  /**
   * The model entity id.
   */
  @Override public int getEntityId() {  return 25;  }

  @Override
  public Class<DummyClippie> getEntityClass() {
    return entityClass;
  }

  @Override public String getDbName() {  return "DummyClippie"; }

  @Override
  public Property<DummyClippie>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public CursorFactory<DummyClippie> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public IdGetter<DummyClippie> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<DummyClippie> getIdProperty() {
    return primaryKey;
  }
}
