/*
 * Describes BeaconDto to ObjectBox: four properties keyed by a long id, plus a cursor factory and
 * an id getter. All of these are held in static fields that the overridden methods return
 * unchanged.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class BeaconDtoEntityInfo implements EntityInfo<BeaconDto> {

    /**
     * Must stay above the Property constants, because they read instance while the class
     * initializes.
     */
    public static final BeaconDtoEntityInfo instance = new BeaconDtoEntityInfo();
    public static final Property<BeaconDto> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<BeaconDto> uniqueIdProperty = new Property<>(instance, 1, 2, String.class, "uniqueId");
    /**
     * lastVisible and lastPayed are declared with Long.TYPE, so they map to primitive long fields
     * rather than boxed Long fields.
     */
    public static final Property<BeaconDto> lastVisibleProperty = new Property<>(instance, 2, 3, Long.TYPE, "lastVisible");
    public static final Property<BeaconDto> lastPayedProperty = new Property<>(instance, 3, 4, Long.TYPE, "lastPayed");
    /**
     * The array order must match the first constructor argument of each property, which here runs
     * 0 to 3.
     */
    public static final Property<BeaconDto>[] allProperties = new Property[]{
            idProperty,
            uniqueIdProperty,
            lastVisibleProperty,
            lastPayedProperty
    };
    public static final Property<BeaconDto> primaryKeyProperty = idProperty;
    public static final Class<BeaconDto> entityClass = BeaconDto.class;
    public static final CursorFactory<BeaconDto> cursorFactory = new BeaconDtoCursor.Factory();
    static final BeaconDtoIdGetter idGetter = new BeaconDtoIdGetter();

    @Override
    public String getEntityName() {
        // The entity name and the name from getDbName are the same string for this entity.
        return "BeaconDto";
    }

    @Override
    public CursorFactory<BeaconDto> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<BeaconDto> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "BeaconDto";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        return 34;
    }

    static final class BeaconDtoIdGetter implements IdGetter<BeaconDto> {
        BeaconDtoIdGetter() {
        }

        @Override
        public long getId(BeaconDto entity) {
            // Reads the key through getId(), so passing a null entity throws NullPointerException.
            return entity.getId();
        }
    }

    @Override
    public Property<BeaconDto>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<BeaconDto> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<BeaconDto> getIdProperty() {
        return primaryKeyProperty;
    }
}
