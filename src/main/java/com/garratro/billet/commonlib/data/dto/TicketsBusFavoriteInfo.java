/*
 * Describes the TicketsBusFavorite entity to ObjectBox. It holds departure and destination names,
 * a coach class and a use count, keyed by id. The store reads the class, names, cursor factory and
 * id getter through the EntityInfo methods. Callers query or sort favorites through the public
 * Property constants. INSTANCE precedes the constants so each is built with a non-null owner
 * during static initialization.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

// ObjectBox entity metadata for TicketsBusFavorite.
public final class TicketsBusFavoriteInfo implements EntityInfo<TicketsBusFavorite> {
  public static final Class<TicketsBusFavorite> entityClass = TicketsBusFavorite.class;

  /**
   * The factory is TicketsBusFavoriteCursor's nested TicketsBusFavoriteCursorFactory.
   */
  public static final CursorFactory<TicketsBusFavorite> cursorFactory = new TicketsBusFavoriteCursor.TicketsBusFavoriteCursorFactory();

  static final TicketsBusFavoriteIdGetter idGetter = new TicketsBusFavoriteIdGetter();

  public final static TicketsBusFavoriteInfo INSTANCE = new TicketsBusFavoriteInfo();

  public static final Property<TicketsBusFavorite> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<TicketsBusFavorite> departureNameProperty = new Property<>(INSTANCE, 1, 2, String.class, "departureName");

  public static final Property<TicketsBusFavorite> destinationNameProperty = new Property<>(INSTANCE, 2, 3, String.class, "destinationName");

  public static final Property<TicketsBusFavorite> coachClassProperty = new Property<>(INSTANCE, 3, 4, String.class, "coachClass");

  /**
   * useCount is ordinal 4 but model property id 6, and id 5 belongs to none of the properties
   * listed here. The ordinal and the id are separate values, and only the ordinal has to match the
   * array position.
   */
  public static final Property<TicketsBusFavorite> useCountProperty = new Property<>(INSTANCE, 4, 6, int.class, "useCount");

  /**
   * Ordinals 0 through 4 in order. The store reads this array through getAllProperties.
   */
  @SuppressWarnings("unchecked")
  public static final Property<TicketsBusFavorite>[] allProperties = new Property[] {
      idProperty,
      departureNameProperty,
      destinationNameProperty,
      coachClassProperty,
      useCountProperty
  };

  public static final Property<TicketsBusFavorite> primaryProperty = idProperty;

  @Override
  public String getEntityName() {
    return "TicketsBusFavorite";
  }

  @Override
  public Class<TicketsBusFavorite> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "TicketsBusFavorite";
  }

  @Override
  public CursorFactory<TicketsBusFavorite> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<TicketsBusFavorite> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<TicketsBusFavorite>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 38;
  }

  static final class TicketsBusFavoriteIdGetter implements io.objectbox.internal.IdGetter<TicketsBusFavorite> {
    @Override
    public long getId(TicketsBusFavorite object) {
      // Reads the key through getId().
      return object.getId();
    }
  }

  @Override
  public Property<TicketsBusFavorite> getIdProperty() {
    return primaryProperty;
  }
}
