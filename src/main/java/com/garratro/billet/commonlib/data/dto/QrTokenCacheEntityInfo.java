/*
 * Describes the QrTokenCache entity to ObjectBox: an id, a long tagId, a String token and an
 * expire timestamp held as java.util.Date. The store reads the class, stored name, entity id,
 * cursor factory and id getter through the EntityInfo getters. The static Property constants give
 * query code typed access, for example to select rows by tagId or compare expire.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "QrTokenCache".
 */
public final class QrTokenCacheEntityInfo implements EntityInfo<QrTokenCache> {
    public static final Class<QrTokenCache> entityClass = QrTokenCache.class;

    public static final CursorFactory<QrTokenCache> cursorFactory = new QrTokenCacheCursor.QrTokenCacheCursorFactory();

    static final QrTokenCacheIdGetter idGetter = new QrTokenCacheIdGetter();

    /**
     * Has to be initialized before the four Property fields, which pass it to their constructors;
     * static fields are set in the order written.
     */
    public static final QrTokenCacheEntityInfo instance = new QrTokenCacheEntityInfo();

    public static final Property<QrTokenCache> idProperty = new Property(instance, 0, 1, long.class, "id", true, "id");

    public static final Property<QrTokenCache> tagIdProperty = new Property(instance, 1, 2, long.class, "tagId");

    public static final Property<QrTokenCache> tokenProperty = new Property(instance, 2, 3, String.class, "token");

    /**
     * Stored as a Date property, so queries on it compare timestamps.
     */
    public static final Property<QrTokenCache> expireProperty = new Property(instance, 3, 4, Date.class, "expire");

    /**
     * Element order follows the ordinals 0 to 3 used above.
     */
    public static final Property<QrTokenCache>[] __ALL_PROPERTIES = (Property<QrTokenCache>[]) new Property[] { idProperty, tagIdProperty, tokenProperty, expireProperty };

    public static final Property<QrTokenCache> __ID_PROPERTY = idProperty;

    static final class QrTokenCacheIdGetter implements IdGetter<QrTokenCache> {
        @Override
        public long getId(QrTokenCache object) {
            // Reads the public id field directly, whereas FcmToken, LinkFareTag and NfcTag go
            // through getId().
            return object.id;
        }
    }

    @Override
    public String getEntityName() {
        return "QrTokenCache";
    }

    @Override
    public CursorFactory<QrTokenCache> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<QrTokenCache> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "QrTokenCache";
    }

    @Override
    public Property<QrTokenCache>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<QrTokenCache> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        return 44;
    }

    @Override
    public Property<QrTokenCache> getIdProperty() {
        return __ID_PROPERTY;
    }
}
