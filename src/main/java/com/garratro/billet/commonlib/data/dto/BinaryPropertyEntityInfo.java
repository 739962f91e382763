/*
 * Describes the BinaryProperty entity to ObjectBox: a long id, a long entityId, an int
 * entitySubclass and a byte-array payload. The static Property constants, the cursor factory and
 * the id getter are what the EntityInfo methods hand back.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class BinaryPropertyEntityInfo implements EntityInfo<BinaryProperty> {

    /**
     * Declared first, because every Property below takes instance as its owning entity during
     * static initialization.
     */
    public static final BinaryPropertyEntityInfo instance = new BinaryPropertyEntityInfo();
    public static final Property<BinaryProperty> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * entityId and entitySubclass are plain numeric columns in this metadata; nothing here
     * declares them as a relation to another entity.
     */
    public static final Property<BinaryProperty> entityIdProperty = new Property<>(instance, 1, 2, Long.TYPE, "entityId");
    public static final Property<BinaryProperty> entitySubclassProperty = new Property<>(instance, 2, 3, Integer.TYPE, "entitySubclass");
    /**
     * Declared with byte[].class, so the raw bytes are stored as a single property value.
     */
    public static final Property<BinaryProperty> bytesProperty = new Property<>(instance, 3, 4, byte[].class, "bytes");
    /**
     * The positions 0 to 3 passed to the constructors must equal each property's index in this
     * array.
     */
    public static final Property<BinaryProperty>[] allProperties = new Property[]{
            idProperty,
            entityIdProperty,
            entitySubclassProperty,
            bytesProperty
    };
    public static final Property<BinaryProperty> primaryKeyProperty = idProperty;
    public static final Class<BinaryProperty> entityClass = BinaryProperty.class;
    public static final CursorFactory<BinaryProperty> cursorFactory = new BinaryPropertyCursor.Factory();
    static final BinaryPropertyIdGetter idGetter = new BinaryPropertyIdGetter();

    @Override
    public String getEntityName() {
        return "BinaryProperty";
    }

    @Override
    public CursorFactory<BinaryProperty> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<BinaryProperty> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "BinaryProperty";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        return 35;
    }

    static final class BinaryPropertyIdGetter implements IdGetter<BinaryProperty> {
        BinaryPropertyIdGetter() {
        }

        @Override
        public long getId(BinaryProperty entity) {
            // Reads the entity's id field directly rather than through a getter, so that field
            // must stay accessible from this package.
            return entity.id;
        }
    }

    @Override
    public Property<BinaryProperty>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<BinaryProperty> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<BinaryProperty> getIdProperty() {
        return primaryKeyProperty;
    }
}
