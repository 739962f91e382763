/*
 * Describes the LinkFareTag entity to ObjectBox: an id plus two long columns, fareId and tagId. It
 * also supplies the class, stored name, entity id, cursor factory and id getter, which the store
 * reads through the EntityInfo getters. Queries use the static Property constants to filter, for
 * example on fareId or tagId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "LinkFareTag".
 */
public final class LinkFareTagEntityInfo implements EntityInfo<LinkFareTag> {
    public static final Class<LinkFareTag> entityClass = LinkFareTag.class;

    public static final CursorFactory<LinkFareTag> cursorFactory = new LinkFareTagCursor.LinkFareTagCursorFactory();

    static final LinkFareTagIdGetter idGetter = new LinkFareTagIdGetter();

    /**
     * Declared before the Property fields because they pass it to their constructors; static
     * initialization runs top to bottom, so moving it lower would give them null.
     */
    public static final LinkFareTagEntityInfo instance = new LinkFareTagEntityInfo();

    public static final Property<LinkFareTag> idProperty = new Property(instance, 0, 1, long.class, "id", true, "id");

    public static final Property<LinkFareTag> fareIdProperty = new Property(instance, 1, 2, long.class, "fareId");

    public static final Property<LinkFareTag> tagIdProperty = new Property(instance, 2, 3, long.class, "tagId");

    /**
     * The array order must follow the ordinals 0, 1 and 2 given to the properties above.
     */
    public static final Property<LinkFareTag>[] __ALL_PROPERTIES = (Property<LinkFareTag>[]) new Property[] { idProperty, fareIdProperty, tagIdProperty };

    public static final Property<LinkFareTag> __ID_PROPERTY = idProperty;

    static final class LinkFareTagIdGetter implements IdGetter<LinkFareTag> {
        @Override
        public long getId(LinkFareTag object) {
            // The id getter reads the id through getId(), so the store and this entity agree on
            // the same value.
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "LinkFareTag";
    }

    @Override
    public CursorFactory<LinkFareTag> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<LinkFareTag> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "LinkFareTag";
    }

    @Override
    public Property<LinkFareTag>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<LinkFareTag> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        return 13;
    }

    @Override
    public Property<LinkFareTag> getIdProperty() {
        return __ID_PROPERTY;
    }
}
