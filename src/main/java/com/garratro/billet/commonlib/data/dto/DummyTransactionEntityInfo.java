/*
 * Describes the DummyTransaction entity to ObjectBox. It has an ID, a date, a cash flag, an amount
 * and a currency, plus four long columns holding the ids of a linked DummyClippie, DummyBus,
 * DummyMerchant and DummyRoute. Each of the four RelationInfo fields pairs one of those columns
 * with the matching ToOne field on the entity. Static fields initialise in order, so each relation
 * finds instance and its id property already set.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.Date;

public final class DummyTransactionEntityInfo implements EntityInfo<DummyTransaction> {

  public static final Class<DummyTransaction> entityClass =
      DummyTransaction.class;

  public static final CursorFactory<DummyTransaction> cursorFactory =
      new DummyTransactionCursor.CursorFactory();
  static final DummyTransactionIdGetter idGetter = new DummyTransactionIdGetter();

  public static final DummyTransactionEntityInfo instance = new DummyTransactionEntityInfo();

  public static final Property<DummyTransaction> idProperty =
      new Property<>(instance, 0, 1, long.class, "id", true, "id");

  /**
   * ObjectBox stores Date values as milliseconds since the epoch.
   */
  public static final Property<DummyTransaction> dateProperty =
      new Property<>(instance, 1, 2, Date.class, "date");

  public static final Property<DummyTransaction> cashProperty =
      new Property<>(instance, 2, 3, boolean.class, "cash");

  /**
   * A plain double paired with the currency string below; this class holds no rounding or currency
   * logic.
   */
  public static final Property<DummyTransaction> amountProperty =
      new Property<>(instance, 3, 4, double.class, "amount");

  public static final Property<DummyTransaction> currencyProperty =
      new Property<>(instance, 4, 5, String.class, "currency");

  /**
   * The first of four relation id columns, at positions 5 to 8 with model ids 6 to 9. Each is
   * named by exactly one relation below.
   */
  public static final Property<DummyTransaction> clippieIdProperty =
      new Property<>(instance, 5, 6, long.class, "clippieId", true);

  public static final Property<DummyTransaction> busIdProperty =
      new Property<>(instance, 6, 7, long.class, "busId", true);

  public static final Property<DummyTransaction> merchantIdProperty =
      new Property<>(instance, 7, 8, long.class, "merchantId", true);

  public static final Property<DummyTransaction> routeIdProperty =
      new Property<>(instance, 8, 9, long.class, "routeId", true);

  @SuppressWarnings("unchecked")
  public static final Property<DummyTransaction>[] allProperties = new Property[]{
    idProperty,
    dateProperty,
    cashProperty,
    amountProperty,
    currencyProperty,
    clippieIdProperty,
    busIdProperty,
    merchantIdProperty,
    routeIdProperty
  };

  public static final Property<DummyTransaction> primaryKey = idProperty;
  static final class DummyTransactionIdGetter implements IdGetter<DummyTransaction> {
    @Override
    public long getId(DummyTransaction object) {
      return object.id;
    }
  }

  /**
   * Links through clippieIdProperty, so the clippie ToOne and that column refer to the same
   * target.
   */
  public static final RelationInfo<DummyTransaction, DummyClippie> clippieRelation =
      new RelationInfo<>(instance, DummyClippieEntityInfo.instance, clippieIdProperty,
      new ToOneGetter<DummyTransaction, DummyClippie>() {
    @Override
    public ToOne<DummyClippie> getToOne(DummyTransaction entity) {
      return entity.clippie;
    }
  });

  /**
   * Links through busIdProperty to DummyBus, the same way as the clippie relation above.
   */
  public static final RelationInfo<DummyTransaction, DummyBus> busRelation =
      new RelationInfo<>(instance, DummyBusEntityInfo.instance, busIdProperty,
      new ToOneGetter<DummyTransaction, DummyBus>() {
    @Override
    public ToOne<DummyBus> getToOne(DummyTransaction entity) {
      return entity.bus;
    }
  });

  /**
   * Links through merchantIdProperty to DummyMerchant.
   */
  public static final RelationInfo<DummyTransaction, DummyMerchant> merchantRelation =
      new RelationInfo<>(instance, DummyMerchantEntityInfo.instance, merchantIdProperty,
      new ToOneGetter<DummyTransaction, DummyMerchant>() {
    @Override
    public ToOne<DummyMerchant> getToOne(DummyTransaction entity) {
      return entity.merchant;
    }
  });

  /**
   * Links through routeIdProperty to DummyRoute, the last of the four relations.
   */
  public static final RelationInfo<DummyTransaction, DummyRoute> routeRelation =
      new RelationInfo<>(instance, DummyRouteEntityInfo.instance, routeIdProperty,
      new ToOneGetter<DummyTransaction, DummyRoute>() {
    @Override
    public ToOne<DummyRoute> getToOne(DummyTransaction entity) {
      return entity.route;
    }
  });

  @Override public String getEntityName() {  return "DummyTransaction"; }

  /**
   * The model entity id.
   */
  @Override public int getEntityId() {  return 45;  }

  @Override
  public Class<DummyTransaction> getEntityClass() {
    return entityClass;
  }

  @Override public String getDbName() {  return "DummyTransaction"; }

  @Override
  public Property<DummyTransaction>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public CursorFactory<DummyTransaction> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public IdGetter<DummyTransaction> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<DummyTransaction> getIdProperty() {
    return primaryKey;
  }
}
