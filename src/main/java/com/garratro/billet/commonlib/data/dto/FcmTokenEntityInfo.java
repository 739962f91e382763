/*
 * Describes the FcmToken entity to ObjectBox: its Java class, stored name, fixed entity id, cursor
 * factory, id getter and its four properties in order. The store reads this description through
 * the EntityInfo getters when it opens the box. Query code uses the public Property constants as
 * typed references to fields. Each getter returns a static constant or a literal, so every caller
 * sees the same description.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "FcmToken".
 */
public final class FcmTokenEntityInfo implements EntityInfo<FcmToken> {
    public static final Class<FcmToken> entityClass = FcmToken.class;

    public static final CursorFactory<FcmToken> cursorFactory = new FcmTokenCursor.FcmTokenCursorFactory();

    static final FcmTokenIdGetter idGetter = new FcmTokenIdGetter();

    /**
     * Must stay after cursorFactory and idGetter and before the Property fields. Static fields
     * initialize in source order, so each Property below receives this instance rather than null.
     */
    public static final FcmTokenEntityInfo instance = new FcmTokenEntityInfo();

    /**
     * The arguments are ordinal, property id, Java type, name, an id flag and the stored name.
     * Each ordinal equals the property's position in __ALL_PROPERTIES.
     */
    public static final Property<FcmToken> idProperty = new Property(instance, 0, 1, long.class, "id", true, "id");

    public static final Property<FcmToken> tokenProperty = new Property(instance, 1, 2, String.class, "token");

    public static final Property<FcmToken> deviceIdProperty = new Property(instance, 2, 3, String.class, "deviceId");

    public static final Property<FcmToken> serverIdProperty = new Property(instance, 3, 4, long.class, "serverId");

    public static final Property<FcmToken>[] __ALL_PROPERTIES = (Property<FcmToken>[]) new Property[] { idProperty, tokenProperty, deviceIdProperty, serverIdProperty };

    public static final Property<FcmToken> __ID_PROPERTY = idProperty;

    static final class FcmTokenIdGetter implements IdGetter<FcmToken> {
        @Override
        public long getId(FcmToken object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "FcmToken";
    }

    @Override
    public CursorFactory<FcmToken> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<FcmToken> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "FcmToken";
    }

    @Override
    public Property<FcmToken>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<FcmToken> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // Must match the entity id in the store's model; changing it makes the store treat
        // FcmToken as a different entity.
        return 9;
    }

    @Override
    public Property<FcmToken> getIdProperty() {
        return __ID_PROPERTY;
    }
}
