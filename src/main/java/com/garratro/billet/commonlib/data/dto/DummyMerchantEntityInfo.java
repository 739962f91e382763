/*
 * Describes the DummyMerchant entity to ObjectBox with only an ID and a name and no relations of
 * its own. DummyBusEntityInfo and DummyTransactionEntityInfo use its instance as a to-one target.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DummyMerchantEntityInfo implements EntityInfo<DummyMerchant> {

  public static final Class<DummyMerchant> entityClass = DummyMerchant.class;

  public static final CursorFactory<DummyMerchant> cursorFactory =
      new DummyMerchantCursor.CursorFactory();
  static final DummyMerchantIdGetter idGetter = new DummyMerchantIdGetter();

  public static final DummyMerchantEntityInfo instance = new DummyMerchantEntityInfo();

  /**
   * Position 0 and model id 1, flagged as the ID and stored as "id".
   */
  public static final Property<DummyMerchant> idProperty =
      new Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final Property<DummyMerchant> nameProperty =
      new Property<>(instance, 1, 2, String.class, "name");

  /**
   * Position order, so index 1 is nameProperty.
   */
  @SuppressWarnings("unchecked")
  public static final Property<DummyMerchant>[] allProperties = new Property[]{
    idProperty,
    nameProperty
  };

  public static final Property<DummyMerchant> primaryKey = idProperty;
  static final class DummyMerchantIdGetter implements IdGetter<DummyMerchant> {
    @Override
    public long getId(DummyMerchant object) {
      return object.id;
    }
  }

  @Override public String getEntityName() {  return "DummyMerchant"; }

  /**
   * The model entity id.
   */
  @Override public int getEntityId() {  return 26;  }

  @Override
  public Class<DummyMerchant> getEntityClass() {
    return entityClass;
  }

  /**
   * The stored name is the same as the entity name.
   */
  @Override public String getDbName() {  return "DummyMerchant"; }

  @Override
  public Property<DummyMerchant>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public CursorFactory<DummyMerchant> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public IdGetter<DummyMerchant> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<DummyMerchant> getIdProperty() {
    return primaryKey;
  }
}
