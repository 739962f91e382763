/*
 * Describes the Dash entity to ObjectBox through one shared static instance that supplies its
 * class, cursor factory, ID reader and nine typed property descriptors. Static fields initialise
 * from top to bottom. The cursor factory and ID getter therefore exist before instance, and
 * instance exists before any Property is built with it. The accessor methods only return these
 * shared objects, and queries can use the Property fields to set conditions on Dash columns.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DashEntityInfo implements EntityInfo<com.garratro.billet.commonlib.data.dto.Dash> {

  public static final Class<com.garratro.billet.commonlib.data.dto.Dash> entityClass =
      com.garratro.billet.commonlib.data.dto.Dash.class;

  public static final CursorFactory<com.garratro.billet.commonlib.data.dto.Dash> cursorFactory =
      new com.garratro.billet.commonlib.data.dto.DashCursor.CursorFactory();
  static final DashIdGetter idGetter = new DashIdGetter();

  /**
   * Must come before every Property below, since each constructor receives it. Placed after them,
   * the properties would be built while it is still null.
   */
  public static final DashEntityInfo instance = new DashEntityInfo();

  /**
   * The second argument is the position in allProperties and the third is the model property id.
   * True flags this long as the ID, stored under the name "id".
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> idProperty =
      new Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> descriptionProperty =
      new Property<>(instance, 1, 2, String.class, "description");

  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> diagramTypeProperty =
      new Property<>(instance, 2, 3, String.class, "diagramType");

  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> groupingProperty =
      new Property<>(instance, 3, 4, String.class, "grouping");

  /**
   * Position and model id stop matching here. Aggregation is at position 4 with id 7, lastPeriod
   * at 5 with id 9, and axisX at 6 with id 5, so neither number can be derived from the other.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> aggregationProperty =
      new Property<>(instance, 4, 7, String.class, "aggregation");

  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> lastPeriodProperty =
      new Property<>(instance, 5, 9, String.class, "lastPeriod");

  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> axisXProperty =
      new Property<>(instance, 6, 5, String.class, "axisX");

  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> axisYProperty =
      new Property<>(instance, 7, 6, String.class, "axisY");

  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> orderProperty =
      new Property<>(instance, 8, 10, int.class, "order");

  /**
   * Entries follow position order, so allProperties[k] is the property built with position k; for
   * example, allProperties[8] is orderProperty.
   */
  @SuppressWarnings("unchecked")
  public static final Property<com.garratro.billet.commonlib.data.dto.Dash>[] allProperties = new Property[]{
    idProperty,
    descriptionProperty,
    diagramTypeProperty,
    groupingProperty,
    aggregationProperty,
    lastPeriodProperty,
    axisXProperty,
    axisYProperty,
    orderProperty
  };

  /**
   * The same object as idProperty, and the one getIdProperty returns.
   */
  public static final Property<com.garratro.billet.commonlib.data.dto.Dash> primaryKey = idProperty;
  static final class DashIdGetter implements IdGetter<com.garratro.billet.commonlib.data.dto.Dash> {
    @Override
    public long getId(com.garratro.billet.commonlib.data.dto.Dash object) {
      // Reads the id field directly, which is the value idProperty describes.
      return object.id;
    }
  }

  @Override public String getEntityName() {  return "Dash"; }

  /**
   * The model entity id; the other entities in this package return 24, 25, 26, 27, 45, 1 and 10.
   */
  @Override public int getEntityId() {  return 29;  }

  @Override
  public Class<com.garratro.billet.commonlib.data.dto.Dash> getEntityClass() {
    return entityClass;
  }

  @Override public String getDbName() {  return "Dash"; }

  @Override
  public Property<com.garratro.billet.commonlib.data.dto.Dash>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public CursorFactory<com.garratro.billet.commonlib.data.dto.Dash> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public IdGetter<com.garratro.billet.commonlib.data.dto.Dash> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<com.garratro.billet.commonlib.data.dto.Dash> getIdProperty() {
    return primaryKey;
  }
}
