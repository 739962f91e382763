/*
 * Describes the RouteDtoFav entity to ObjectBox: just an id and a long routeId. The store reads
 * the class, stored name, entity id, cursor factory and id getter through the EntityInfo getters.
 * Query code can use routeIdProperty to look rows up by route.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "RouteDtoFav".
 */
public final class RouteDtoFavEntityInfo implements EntityInfo<RouteDtoFav> {
    public static final Class<RouteDtoFav> entityClass = RouteDtoFav.class;

    public static final CursorFactory<RouteDtoFav> cursorFactory = new RouteDtoFavCursor.RouteDtoFavCursorFactory();

    static final RouteDtoFavIdGetter idGetter = new RouteDtoFavIdGetter();

    /**
     * Initialized ahead of the two Property fields, which capture it; static fields are assigned
     * in declaration order, so moving it down would leave them holding null.
     */
    public static final RouteDtoFavEntityInfo instance = new RouteDtoFavEntityInfo();

    public static final Property<RouteDtoFav> idProperty = new Property(instance, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1 and id 2 must stay aligned with this property's position in __ALL_PROPERTIES and
     * with the store's model.
     */
    public static final Property<RouteDtoFav> routeIdProperty = new Property(instance, 1, 2, long.class, "routeId");

    public static final Property<RouteDtoFav>[] __ALL_PROPERTIES = (Property<RouteDtoFav>[]) new Property[] { idProperty, routeIdProperty };

    public static final Property<RouteDtoFav> __ID_PROPERTY = idProperty;

    static final class RouteDtoFavIdGetter implements IdGetter<RouteDtoFav> {
        @Override
        public long getId(RouteDtoFav object) {
            // Returns the public id field directly.
            return object.id;
        }
    }

    @Override
    public String getEntityName() {
        return "RouteDtoFav";
    }

    @Override
    public CursorFactory<RouteDtoFav> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<RouteDtoFav> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "RouteDtoFav";
    }

    @Override
    public Property<RouteDtoFav>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<RouteDtoFav> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // The store uses this value to find RouteDtoFav in its model, so it must not change while
        // stored data exists.
        return 42;
    }

    @Override
    public Property<RouteDtoFav> getIdProperty() {
        return __ID_PROPERTY;
    }
}
