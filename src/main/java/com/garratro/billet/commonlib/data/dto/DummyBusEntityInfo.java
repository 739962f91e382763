/*
 * Describes the DummyBus entity to ObjectBox. It has an ID, a number, and two long columns that
 * hold target ids for to-one links to DummyMerchant and DummyRoute, plus a to-many list of
 * DummyClippie. Static fields initialise in order, so instance and every property are set before
 * the RelationInfo fields that use them.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.List;

public final class DummyBusEntityInfo implements EntityInfo<DummyBus> {

  public static final Class<DummyBus> entityClass = DummyBus.class;

  public static final CursorFactory<DummyBus> cursorFactory =
      new DummyBusCursor.CursorFactory();
  static final DummyBusIdGetter idGetter = new DummyBusIdGetter();

  public static final DummyBusEntityInfo instance = new DummyBusEntityInfo();

  public static final Property<DummyBus> idProperty =
      new Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final Property<DummyBus> numberProperty =
      new Property<>(instance, 1, 2, String.class, "number");

  /**
   * Holds the DummyMerchant id behind the merchant ToOne. merchantRelation names this column as
   * its target id property.
   */
  public static final Property<DummyBus> merchantIdProperty =
      new Property<>(instance, 2, 3, long.class, "merchantId", true);

  public static final Property<DummyBus> routeIdProperty =
      new Property<>(instance, 3, 4, long.class, "routeId", true);

  @SuppressWarnings("unchecked")
  public static final Property<DummyBus>[] allProperties = new Property[]{
    idProperty,
    numberProperty,
    merchantIdProperty,
    routeIdProperty
  };

  public static final Property<DummyBus> primaryKey = idProperty;
  static final class DummyBusIdGetter implements IdGetter<DummyBus> {
    @Override
    public long getId(DummyBus object) {
      return object.id;
    }
  }

  /**
   * Each to-one relation joins a ToOne field, read through its getter, to the column holding the
   * target's id. Reading another EntityInfo's instance here can start that class's initialisation,
   * and DummyRoute and DummyClippie read back into this class. This works only because instance
   * and the properties are declared above the relations.
   */
  public static final RelationInfo<DummyBus, DummyMerchant> merchantRelation =
      new RelationInfo<>(instance, DummyMerchantEntityInfo.instance, merchantIdProperty,
      new ToOneGetter<DummyBus, DummyMerchant>() {
    @Override
    public ToOne<DummyMerchant> getToOne(DummyBus entity) {
      return entity.merchant;
    }
  });

  public static final RelationInfo<DummyBus, DummyRoute> routeRelation =
      new RelationInfo<>(instance, DummyRouteEntityInfo.instance, routeIdProperty,
      new ToOneGetter<DummyBus, DummyRoute>() {
    @Override
    public ToOne<DummyRoute> getToOne(DummyBus entity) {
      return entity.route;
    }
  });

  /**
   * The list is not a column on DummyBus. It is a backlink that gathers the DummyClippie rows
   * whose busId equals this bus's id; for example, bus 3 lists every clippie with busId 3. The
   * second getter returns the clippie-side ToOne that the backlink is built on.
   */
  public static final RelationInfo<DummyBus, DummyClippie> clippiesRelation =
      new RelationInfo<>(instance, DummyClippieEntityInfo.instance, new ToManyGetter<DummyBus, DummyClippie>() {
    @Override
    public List<DummyClippie> getToMany(DummyBus entity) {
      return entity.clippies;
    }
  }, DummyClippieEntityInfo.busIdProperty, new ToOneGetter<DummyClippie, DummyBus>() {
    @Override
    public ToOne<DummyBus> getToOne(DummyClippie entity) {
      return entity.bus;
    }
  });

  @Override public String getEntityName() {  return "DummyBus"; }

  /**
   * The model entity id, distinct from the other entities here.
   */
  @Override public int getEntityId() {  return 24;  }

  @Override
  public Class<DummyBus> getEntityClass() {
    return entityClass;
  }

  @Override public String getDbName() {  return "DummyBus"; }

  @Override
  public Property<DummyBus>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public CursorFactory<DummyBus> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public IdGetter<DummyBus> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<DummyBus> getIdProperty() {
    return primaryKey;
  }
}
