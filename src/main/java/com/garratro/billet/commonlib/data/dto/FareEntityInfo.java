/*
 * Describes the Fare entity to ObjectBox with twenty-two properties. They cover naming, an active
 * flag, a fee rate, prepaid units, a price and display strings, and a validity period with its
 * rule. Model ids do not follow position order, so each property's position and id must be read
 * from its constructor arguments. Unlike the other entities here, the ID is read through getId()
 * rather than a field.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class FareEntityInfo implements EntityInfo<com.garratro.billet.commonlib.data.dto.Fare> {

  public static final Class<com.garratro.billet.commonlib.data.dto.Fare> entityClass =
      com.garratro.billet.commonlib.data.dto.Fare.class;

  /**
   * Uses FareCursor's factory class, FareCursorFactory.
   */
  public static final CursorFactory<com.garratro.billet.commonlib.data.dto.Fare> cursorFactory =
      new com.garratro.billet.commonlib.data.dto.FareCursor.FareCursorFactory();
  static final FareIdGetter idGetter = new FareIdGetter();

  public static final FareEntityInfo instance = new FareEntityInfo();

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> idProperty =
      new Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> nameProperty =
      new Property<>(instance, 1, 2, String.class, "name");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> shortNameProperty =
      new Property<>(instance, 2, 3, String.class, "shortName");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> descriptionProperty =
      new Property<>(instance, 3, 4, String.class, "description");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> activeProperty =
      new Property<>(instance, 4, 5, boolean.class, "active");

  /**
   * The fee rate is a double with its own currency string, and sortFeeRate is a separate int
   * column. Nothing in this class ties the two numbers together.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> feeRateCurrencyProperty =
      new Property<>(instance, 5, 6, String.class, "feeRateCurrency");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> feeRateProperty =
      new Property<>(instance, 6, 7, double.class, "feeRate");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> sortFeeRateProperty =
      new Property<>(instance, 7, 8, int.class, "sortFeeRate");

  /**
   * Position 8 but model id 35. The ids after it run 21, 22, 24, 25, 34 and 27, so position order
   * and id order differ.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> prepaidUnitsProperty =
      new Property<>(instance, 8, 35, long.class, "prepaidUnits");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> priceProperty =
      new Property<>(instance, 9, 21, double.class, "price");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> priceCurrencyProperty =
      new Property<>(instance, 10, 22, String.class, "priceCurrency");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> priceDisplayProperty =
      new Property<>(instance, 11, 24, String.class, "priceDisplay");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> itemDisplayProperty =
      new Property<>(instance, 12, 25, String.class, "itemDisplay");

  /**
   * PeriodType (id 34) sits between itemDisplay (id 25) and startDate (id 27).
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> periodTypeProperty =
      new Property<>(instance, 13, 34, String.class, "periodType");

  /**
   * Start and end dates are Date columns, stored as milliseconds since the epoch.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> startDateProperty =
      new Property<>(instance, 14, 27, Date.class, "startDate");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> endDateProperty =
      new Property<>(instance, 15, 28, Date.class, "endDate");

  /**
   * Two independent boolean columns; no rule here stops both from being true.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> currentPeriodProperty =
      new Property<>(instance, 16, 29, boolean.class, "currentPeriod");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> nextPeriodProperty =
      new Property<>(instance, 17, 30, boolean.class, "nextPeriod");

  /**
   * A plain long with its display name stored next to it, not a relation column.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> periodRuleIdProperty =
      new Property<>(instance, 18, 32, long.class, "periodRuleId");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> periodRuleIdNameProperty =
      new Property<>(instance, 19, 33, String.class, "periodRuleIdName");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> fareTypeProperty =
      new Property<>(instance, 20, 36, String.class, "fareType");

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> dateAmountValueProperty =
      new Property<>(instance, 21, 37, String.class, "dateAmountValue");

  /**
   * Listed in position order 0 to 21, so allProperties[9] is priceProperty even though its model
   * id is 21.
   */
  @SuppressWarnings("unchecked")
  public static final Property<com.garratro.billet.commonlib.data.dto.Fare>[] allProperties = new Property[]{
    idProperty,
    nameProperty,
    shortNameProperty,
    descriptionProperty,
    activeProperty,
    feeRateCurrencyProperty,
    feeRateProperty,
    sortFeeRateProperty,
    prepaidUnitsProperty,
    priceProperty,
    priceCurrencyProperty,
    priceDisplayProperty,
    itemDisplayProperty,
    periodTypeProperty,
    startDateProperty,
    endDateProperty,
    currentPeriodProperty,
    nextPeriodProperty,
    periodRuleIdProperty,
    periodRuleIdNameProperty,
    fareTypeProperty,
    dateAmountValueProperty
  };

  public static final Property<com.garratro.billet.commonlib.data.dto.Fare> primaryKey = idProperty;
  static final class FareIdGetter implements IdGetter<com.garratro.billet.commonlib.data.dto.Fare> {
    @Override
    public long getId(com.garratro.billet.commonlib.data.dto.Fare object) {
      // Calls getId() instead of reading a field, so whatever that method returns is the id
      // ObjectBox uses for this Fare.
      return object.getId();
    }
  }

  @Override public String getEntityName() {  return "Fare"; }

  /**
   * The model entity id.
   */
  @Override public int getEntityId() {  return 10;  }

  @Override
  public Class<com.garratro.billet.commonlib.data.dto.Fare> getEntityClass() {
    return entityClass;
  }

  @Override public String getDbName() {  return "Fare"; }

  @Override
  public Property<com.garratro.billet.commonlib.data.dto.Fare>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public CursorFactory<com.garratro.billet.commonlib.data.dto.Fare> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public IdGetter<com.garratro.billet.commonlib.data.dto.Fare> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<com.garratro.billet.commonlib.data.dto.Fare> getIdProperty() {
    return primaryKey;
  }
}
