/*
 * Describes the UserProfile entity to ObjectBox: email, first name, gender and last name, keyed by
 * a long localId rather than by a field called id. Static Property constants, built after
 * instance, feed the EntityInfo methods. The cursor factory and id getter supply reading, writing
 * and key lookup for the store.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class UserProfileEntityInfo implements EntityInfo<UserProfile> {

    /**
     * Declared before the Property constants, because each one receives instance as its owner
     * during static initialization.
     */
    public static final UserProfileEntityInfo instance = new UserProfileEntityInfo();
    /**
     * localId takes position 0 but property id 6, while the other properties have ids 2 to 5.
     * Positions follow the array order, and ids must equal the model's ids.
     */
    public static final Property<UserProfile> localIdProperty = new Property<>(instance, 0, 6, Long.TYPE, "localId", true, "localId");
    public static final Property<UserProfile> emailProperty = new Property<>(instance, 1, 2, String.class, "email");
    public static final Property<UserProfile> firstNameProperty = new Property<>(instance, 2, 3, String.class, "firstName");
    /**
     * Declared with Integer.TYPE, so gender is a primitive int field.
     */
    public static final Property<UserProfile> genderProperty = new Property<>(instance, 3, 4, Integer.TYPE, "gender");
    public static final Property<UserProfile> lastNameProperty = new Property<>(instance, 4, 5, String.class, "lastName");
    public static final Property<UserProfile>[] allProperties = new Property[]{
            localIdProperty,
            emailProperty,
            firstNameProperty,
            genderProperty,
            lastNameProperty
    };
    /**
     * The primary key is localIdProperty, so key-based lookups use localId.
     */
    public static final Property<UserProfile> primaryKeyProperty = localIdProperty;
    public static final Class<UserProfile> entityClass = UserProfile.class;
    /**
     * The factory is the nested class UserProfileCursorFactory, rather than a class named Factory.
     */
    public static final CursorFactory<UserProfile> cursorFactory = new UserProfileCursor.UserProfileCursorFactory();
    static final UserProfileIdGetter idGetter = new UserProfileIdGetter();

    @Override
    public String getEntityName() {
        return "UserProfile";
    }

    @Override
    public CursorFactory<UserProfile> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<UserProfile> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "UserProfile";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        return 49;
    }

    static final class UserProfileIdGetter implements IdGetter<UserProfile> {
        UserProfileIdGetter() {
        }

        @Override
        public long getId(UserProfile entity) {
            // Reads the localId field directly as the key, so passing a null entity throws
            // NullPointerException.
            return entity.localId;
        }
    }

    @Override
    public Property<UserProfile>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<UserProfile> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<UserProfile> getIdProperty() {
        return primaryKeyProperty;
    }
}
