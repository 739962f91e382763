/*
 * Describes the RouteDto entity to ObjectBox: an id and two strings, name and transportType. The
 * store reads the class, stored name, entity id, cursor factory and id getter through the
 * EntityInfo getters. Query code uses the static Property constants as typed field references.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "RouteDto".
 */
public final class RouteDtoEntityInfo implements EntityInfo<RouteDto> {
    public static final Class<RouteDto> entityClass = RouteDto.class;

    public static final CursorFactory<RouteDto> cursorFactory = new RouteDtoCursor.RouteDtoCursorFactory();

    static final RouteDtoIdGetter idGetter = new RouteDtoIdGetter();

    /**
     * Placed before the Property fields so they receive a non-null instance; Java runs these
     * static initializers in source order.
     */
    public static final RouteDtoEntityInfo instance = new RouteDtoEntityInfo();

    /**
     * The true flag marks this as the id property, the same object that __ID_PROPERTY and
     * getIdProperty return.
     */
    public static final Property<RouteDto> idProperty = new Property(instance, 0, 1, long.class, "id", true, "id");

    public static final Property<RouteDto> nameProperty = new Property(instance, 1, 2, String.class, "name");

    public static final Property<RouteDto> transportTypeProperty = new Property(instance, 2, 3, String.class, "transportType");

    public static final Property<RouteDto>[] __ALL_PROPERTIES = (Property<RouteDto>[]) new Property[] { idProperty, nameProperty, transportTypeProperty };

    public static final Property<RouteDto> __ID_PROPERTY = idProperty;

    static final class RouteDtoIdGetter implements IdGetter<RouteDto> {
        @Override
        public long getId(RouteDto object) {
            // Takes the id from the public field rather than a getter.
            return object.id;
        }
    }

    @Override
    public String getEntityName() {
        return "RouteDto";
    }

    @Override
    public CursorFactory<RouteDto> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<RouteDto> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "RouteDto";
    }

    @Override
    public Property<RouteDto>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<RouteDto> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // Has to match the store's model entry for RouteDto, otherwise the store would not map
        // this class to its stored data.
        return 20;
    }

    @Override
    public Property<RouteDto> getIdProperty() {
        return __ID_PROPERTY;
    }
}
