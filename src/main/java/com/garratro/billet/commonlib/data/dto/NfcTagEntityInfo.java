/*
 * Describes the NfcTag entity to ObjectBox: eleven stored properties, with an id, text fields such
 * as uid, name, type, alias, code, data and keyHash, two blocked flags and an accountId. The store
 * reads the class, stored name, entity id, cursor factory and id getter through the EntityInfo
 * getters. The public Property constants let query code name fields. Three extra constants are
 * aliases of existing properties for callers that use other names.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "NfcTag".
 */
public final class NfcTagEntityInfo implements EntityInfo<NfcTag> {
    public static final Class<NfcTag> entityClass = NfcTag.class;

    public static final CursorFactory<NfcTag> cursorFactory = new NfcTagCursor.NfcTagCursorFactory();

    static final NfcTagIdGetter idGetter = new NfcTagIdGetter();

    /**
     * Must come before every Property field, since each one receives this instance during static
     * initialization in source order.
     */
    public static final NfcTagEntityInfo instance = new NfcTagEntityInfo();

    public static final Property<NfcTag> idProperty = new Property(instance, 0, 1, long.class, "id", true, "id");

    /**
     * The ordinal follows the array position, but the property id does not: uid sits at ordinal 1
     * with id 15. The ids must match the store's model for this entity and must not be renumbered
     * to be consecutive.
     */
    public static final Property<NfcTag> uidProperty = new Property(instance, 1, 15, String.class, "uid");

    public static final Property<NfcTag> nameProperty = new Property(instance, 2, 3, String.class, "name");

    public static final Property<NfcTag> accountIdProperty = new Property(instance, 3, 6, long.class, "accountId");

    public static final Property<NfcTag> typeProperty = new Property(instance, 4, 7, String.class, "type");

    /**
     * nfcType, nfcName and accountId are the same Property objects as typeProperty, nameProperty
     * and accountIdProperty. They add no columns and are left out of __ALL_PROPERTIES.
     */
    public static final Property<NfcTag> nfcType = typeProperty;

    public static final Property<NfcTag> nfcName = nameProperty;

    public static final Property<NfcTag> accountId = accountIdProperty;

    public static final Property<NfcTag> aliasProperty = new Property(instance, 5, 11, String.class, "alias");

    public static final Property<NfcTag> codeProperty = new Property(instance, 6, 13, String.class, "code");

    public static final Property<NfcTag> systemBlockedProperty = new Property(instance, 7, 14, boolean.class, "systemBlocked");

    public static final Property<NfcTag> userBlockedProperty = new Property(instance, 8, 16, boolean.class, "userBlocked");

    public static final Property<NfcTag> dataProperty = new Property(instance, 9, 17, String.class, "data");

    public static final Property<NfcTag> keyHashProperty = new Property(instance, 10, 18, String.class, "keyHash");

    /**
     * Lists each stored property once, in ordinal order 0 to 10; an added property needs both a
     * matching ordinal and a place here.
     */
    public static final Property<NfcTag>[] __ALL_PROPERTIES = (Property<NfcTag>[]) new Property[] { idProperty, uidProperty, nameProperty, accountIdProperty, typeProperty, aliasProperty, codeProperty, systemBlockedProperty, userBlockedProperty, dataProperty, keyHashProperty };

    public static final Property<NfcTag> __ID_PROPERTY = idProperty;

    static final class NfcTagIdGetter implements IdGetter<NfcTag> {
        @Override
        public long getId(NfcTag object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "NfcTag";
    }

    @Override
    public CursorFactory<NfcTag> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<NfcTag> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "NfcTag";
    }

    @Override
    public Property<NfcTag>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<NfcTag> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        return 4;
    }

    @Override
    public Property<NfcTag> getIdProperty() {
        return __ID_PROPERTY;
    }
}
