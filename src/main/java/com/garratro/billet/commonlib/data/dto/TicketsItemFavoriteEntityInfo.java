/*
 * Describes the TicketsItemFavorite entity to ObjectBox: route names, coach, train, profile and
 * seat class strings, and a useCount int, all keyed by a long id. The static constants, the cursor
 * factory and the id getter are created once and returned by the overridden EntityInfo methods.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class TicketsItemFavoriteEntityInfo implements EntityInfo<TicketsItemFavorite> {

    /**
     * Declared before the Property constants, which receive instance as their owner during static
     * initialization.
     */
    public static final TicketsItemFavoriteEntityInfo instance = new TicketsItemFavoriteEntityInfo();
    public static final Property<TicketsItemFavorite> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * Property ids here run as position plus one. For example, position 1 has id 2, and useCount
     * at position 7 has id 8.
     */
    public static final Property<TicketsItemFavorite> departureNameProperty = new Property(instance, 1, 2, String.class, "departureName");
    public static final Property<TicketsItemFavorite> destinationNameProperty = new Property(instance, 2, 3, String.class, "destinationName");
    public static final Property<TicketsItemFavorite> coachClassProperty = new Property(instance, 3, 4, String.class, "coachClass");
    public static final Property<TicketsItemFavorite> trainTypeProperty = new Property(instance, 4, 5, String.class, "trainType");
    public static final Property<TicketsItemFavorite> profileProperty = new Property(instance, 5, 6, String.class, "profile");
    public static final Property<TicketsItemFavorite> seatClassProperty = new Property(instance, 6, 7, String.class, "seatClass");
    /**
     * Declared with Integer.TYPE, so useCount is a primitive int field rather than a boxed
     * Integer.
     */
    public static final Property<TicketsItemFavorite> useCountProperty = new Property(instance, 7, 8, Integer.TYPE, "useCount");
    /**
     * Holds eight entries, and each entry's index must equal the first constructor argument of
     * that property.
     */
    public static final Property<TicketsItemFavorite>[] allProperties = new Property[]{
            idProperty,
            departureNameProperty,
            destinationNameProperty,
            coachClassProperty,
            trainTypeProperty,
            profileProperty,
            seatClassProperty,
            useCountProperty
    };
    public static final Property<TicketsItemFavorite> primaryKeyProperty = idProperty;
    public static final Class<TicketsItemFavorite> entityClass = TicketsItemFavorite.class;
    public static final CursorFactory<TicketsItemFavorite> cursorFactory = new TicketsItemFavoriteCursor.Factory();
    static final TicketsItemFavoriteIdGetter idGetter = new TicketsItemFavoriteIdGetter();

    @Override
    public String getEntityName() {
        // The entity name and the name from getDbName are the same string for this entity.
        return "TicketsItemFavorite";
    }

    @Override
    public CursorFactory<TicketsItemFavorite> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<TicketsItemFavorite> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "TicketsItemFavorite";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        return 31;
    }

    static final class TicketsItemFavoriteIdGetter implements IdGetter<TicketsItemFavorite> {
        TicketsItemFavoriteIdGetter() {
        }

        @Override
        public long getId(TicketsItemFavorite entity) {
            // Reads the key through getId(), so passing a null entity throws NullPointerException.
            return entity.getId();
        }
    }

    @Override
    public Property<TicketsItemFavorite>[] getAllProperties() {
        // Returns the shared static array rather than a copy, so changing its contents affects
        // every caller.
        return allProperties;
    }

    @Override
    public Class<TicketsItemFavorite> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<TicketsItemFavorite> getIdProperty() {
        return primaryKeyProperty;
    }
}
