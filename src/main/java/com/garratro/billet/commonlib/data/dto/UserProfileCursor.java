/*
 * Writes UserProfile objects into ObjectBox. The store creates this cursor inside a transaction
 * through the nested factory. put then copies the entity's fields into one native collect call,
 * keyed by the property ids taken from UserProfileEntityInfo.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class UserProfileCursor extends Cursor<UserProfile> {
    static final class UserProfileCursorFactory implements CursorFactory<UserProfile> {
        @Override
        public Cursor<UserProfile> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new UserProfileCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * These values are read once when the class loads, so put does not look them up on each call.
     */
    private static final UserProfileEntityInfo.UserProfileIdGetter idGetter = UserProfileEntityInfo.idGetter;

    private static final int emailPropertyId = UserProfileEntityInfo.emailProperty.id;

    private static final int firstNamePropertyId = UserProfileEntityInfo.firstNameProperty.id;

    private static final int genderPropertyId = UserProfileEntityInfo.genderProperty.id;

    private static final int lastNamePropertyId = UserProfileEntityInfo.lastNameProperty.id;

    public UserProfileCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, UserProfileEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(UserProfile entity) {
        return idGetter.getId(entity);
    }

    // Writes the entity and keeps the id assigned by the store
    @Override
    public final long put(UserProfile entity) {
        String email = entity.email;
        // A null string is passed with property id 0, which makes the store write no value for it
        // rather than an empty string.
        int email_index = (email != null) ? emailPropertyId : 0;
        String firstName = entity.firstName;
        int firstName_index = (firstName != null) ? firstNamePropertyId : 0;
        String lastName = entity.lastName;
        int lastName_index = (lastName != null) ? lastNamePropertyId : 0;
        // Unused string, byte-array, long, int, float and double slots get id 0, and gender
        // travels in a long slot. A localId of 0 makes the store assign a new id, which the cursor
        // then copies back into the entity.
        entity.localId = Cursor.collect313311(this.cursor, entity.localId, 3, email_index, email, firstName_index, firstName, lastName_index, lastName, 0, null, genderPropertyId, entity.gender, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);
        return entity.localId;
    }
}
