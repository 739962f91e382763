/*
 * Describes the EventEntry entity to ObjectBox with thirty properties. They cover ids, several
 * dates, an amount and its currency, action and status strings, service, fare, transport and tag
 * details, card fields and two map positions. Both positions are held on the entity as LatLng but
 * stored as strings through EventEntry.LocationConverter. There are no relations: accountId,
 * serviceId and the other longs are plain columns. Static fields initialise in order, so instance
 * exists before each Property is built, and every property exists before allProperties gathers
 * them.
 */
package com.garratro.billet.commonlib.data.dto;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class EventEntryEntityInfo implements EntityInfo<com.garratro.billet.commonlib.data.dto.EventEntry> {

  public static final Class<com.garratro.billet.commonlib.data.dto.EventEntry> entityClass =
      com.garratro.billet.commonlib.data.dto.EventEntry.class;

  /**
   * Uses EventEntryCursor's factory class, EventEntryCursorFactory.
   */
  public static final CursorFactory<com.garratro.billet.commonlib.data.dto.EventEntry> cursorFactory =
      new com.garratro.billet.commonlib.data.dto.EventEntryCursor.EventEntryCursorFactory();
  static final EventEntryIdGetter idGetter = new EventEntryIdGetter();

  public static final EventEntryEntityInfo instance = new EventEntryEntityInfo();

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> idProperty =
      new Property<>(instance, 0, 1, long.class, "id", true, "id");

  /**
   * A plain long with no flag and no ToOne tied to it, unlike the relation id columns in
   * DummyTransactionEntityInfo.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> accountIdProperty =
      new Property<>(instance, 1, 2, long.class, "accountId");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> eventDateProperty =
      new Property<>(instance, 2, 3, Date.class, "eventDate");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> paymentDateProperty =
      new Property<>(instance, 3, 4, Date.class, "paymentDate");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> terminalDateProperty =
      new Property<>(instance, 4, 5, Date.class, "terminalDate");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> amountProperty =
      new Property<>(instance, 5, 6, double.class, "amount");

  /**
   * Model ids skip here: position 6 has id 19, then position 7 returns to id 8. No property in
   * this entity uses ids 7 or 20 to 23.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> amountCurrencyProperty =
      new Property<>(instance, 6, 19, String.class, "amountCurrency");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> actionProperty =
      new Property<>(instance, 7, 8, String.class, "action");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> statusProperty =
      new Property<>(instance, 8, 9, String.class, "status");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> serviceIdProperty =
      new Property<>(instance, 9, 10, long.class, "serviceId");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> serviceNameProperty =
      new Property<>(instance, 10, 11, String.class, "serviceName");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> fareNameProperty =
      new Property<>(instance, 11, 12, String.class, "fareName");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> transportTypeIdProperty =
      new Property<>(instance, 12, 13, long.class, "transportTypeId");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> transportNameProperty =
      new Property<>(instance, 13, 14, String.class, "transportName");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> idTagNameProperty =
      new Property<>(instance, 14, 15, String.class, "idTagName");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> idTagIdProperty =
      new Property<>(instance, 15, 16, long.class, "idTagId");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> panProperty =
      new Property<>(instance, 16, 17, String.class, "pan");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> ticketNumberProperty =
      new Property<>(instance, 17, 18, String.class, "ticketNumber");

  /**
   * From here the ids jump ahead. SortDate at position 18 has id 24, and the rest run up to 35
   * without following position order.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> sortDateProperty =
      new Property<>(instance, 18, 24, Date.class, "sortDate");

  /**
   * Params (id 25) and parameters (position 27, id 33) are two separate string columns.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> paramsProperty =
      new Property<>(instance, 19, 25, String.class, "params");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> actionTypeProperty =
      new Property<>(instance, 20, 26, int.class, "actionType");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> panHashProperty =
      new Property<>(instance, 21, 27, String.class, "panHash");

  /**
   * Uses the converter form of the constructor: the stored type is String, the entity type is
   * LatLng, and EventEntry.LocationConverter converts between them. False means it is not the ID,
   * and "position" is its stored name.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> positionProperty =
      new Property<>(instance, 22, 28, String.class, "position", false, "position",
      com.garratro.billet.commonlib.data.dto.EventEntry.LocationConverter.class, LatLng.class);

  /**
   * Same conversion as position. Its id of 31 is higher than those of the following orderNumber
   * (29) and deviceNumber (30).
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> position2Property =
      new Property<>(instance, 23, 31, String.class, "position2", false, "position2",
      com.garratro.billet.commonlib.data.dto.EventEntry.LocationConverter.class, LatLng.class);

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> orderNumberProperty =
      new Property<>(instance, 24, 29, String.class, "orderNumber");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> deviceNumberProperty =
      new Property<>(instance, 25, 30, String.class, "deviceNumber");

  /**
   * A plain long, not a relation to another EventEntry.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> parentIdProperty =
      new Property<>(instance, 26, 32, long.class, "parentId");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> parametersProperty =
      new Property<>(instance, 27, 33, String.class, "parameters");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> transportTypeProperty =
      new Property<>(instance, 28, 34, String.class, "transportType");

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> fareShortNameProperty =
      new Property<>(instance, 29, 35, String.class, "fareShortName");

  /**
   * Thirty entries in position order 0 to 29, so allProperties[22] is positionProperty.
   * getAllProperties returns this same array.
   */
  @SuppressWarnings("unchecked")
  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry>[] allProperties = new Property[]{
    idProperty,
    accountIdProperty,
    eventDateProperty,
    paymentDateProperty,
    terminalDateProperty,
    amountProperty,
    amountCurrencyProperty,
    actionProperty,
    statusProperty,
    serviceIdProperty,
    serviceNameProperty,
    fareNameProperty,
    transportTypeIdProperty,
    transportNameProperty,
    idTagNameProperty,
    idTagIdProperty,
    panProperty,
    ticketNumberProperty,
    sortDateProperty,
    paramsProperty,
    actionTypeProperty,
    panHashProperty,
    positionProperty,
    position2Property,
    orderNumberProperty,
    deviceNumberProperty,
    parentIdProperty,
    parametersProperty,
    transportTypeProperty,
    fareShortNameProperty
  };

  public static final Property<com.garratro.billet.commonlib.data.dto.EventEntry> primaryKey = idProperty;
  static final class EventEntryIdGetter implements IdGetter<com.garratro.billet.commonlib.data.dto.EventEntry> {
    @Override
    public long getId(com.garratro.billet.commonlib.data.dto.EventEntry object) {
      return object.id;
    }
  }

  @Override public String getEntityName() {  return "EventEntry"; }

  /**
   * The model entity id.
   */
  @Override public int getEntityId() {  return 1;  }

  @Override
  public Class<com.garratro.billet.commonlib.data.dto.EventEntry> getEntityClass() {
    return entityClass;
  }

  @Override public String getDbName() {  return "EventEntry"; }

  @Override
  public Property<com.garratro.billet.commonlib.data.dto.EventEntry>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public CursorFactory<com.garratro.billet.commonlib.data.dto.EventEntry> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public IdGetter<com.garratro.billet.commonlib.data.dto.EventEntry> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<com.garratro.billet.commonlib.data.dto.EventEntry> getIdProperty() {
    return primaryKey;
  }
}
