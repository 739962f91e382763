/*
 * An ObjectBox cursor that writes a TrainPerson into the store. put passes the string properties
 * in two collect batches, then the JSON document list and gender in a final batch, and writes the
 * id the store returns back to the entity. Property ids are cached from TrainPersonEntityInfo;
 * passing 0 as a property id makes the collect call skip that slot, which is how null values are
 * left out. The factory lets ObjectBox build a cursor for a given transaction.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

/** Used internally to write and read entity properties. */
public final class TrainPersonCursor extends Cursor<TrainPerson> {
    /**
     * Id lookup is delegated to the getter provided by TrainPersonEntityInfo.
     */
    private static final TrainPersonEntityInfo.TrainPersonIdGetter idGetter = TrainPersonEntityInfo.idGetter;
    /**
     * Each cursor has its own converter instance, used to turn personDatas into a JSON string.
     */
    private final TrainPerson.PersonDatas.PersonDatasConverter personDatasConverter = new TrainPerson.PersonDatas.PersonDatasConverter();

    public TrainPersonCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TrainPersonEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(TrainPerson entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(TrainPerson entity) {
        String id = entity.id;
        // A null value gets property id 0, so its slot is ignored and the property is not written.
        int idIndex = id != null ? idPropertyId : 0;
        String firstName = entity.firstName;
        int firstNameIndex = firstName != null ? firstNameId : 0;
        String patronymicName = entity.patronymicName;
        int patronymicNameIndex = patronymicName != null ? patronymicNameId : 0;
        String lastName = entity.lastName;
        int lastNameIndex = lastName != null ? lastNameId : 0;
        // PUT_FLAG_FIRST opens the put, the middle call passes 0 to continue it, and
        // PUT_FLAG_COMPLETE ends it. The three calls must stay in this order as one write.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                idIndex, id, firstNameIndex, firstName, patronymicNameIndex, patronymicName,
                lastNameIndex, lastName);

        String birthday = entity.birthday;
        int birthdayIndex = birthday != null ? birthdayId : 0;
        String address = entity.address;
        int addressIndex = address != null ? addressId : 0;
        String email = entity.email;
        int emailIndex = email != null ? emailId : 0;
        String phone = entity.phone;
        int phoneIndex = phone != null ? phoneId : 0;
        collect400000(cursor, 0, 0,
                birthdayIndex, birthday, addressIndex, address, emailIndex, email, phoneIndex, phone);

        ArrayList<TrainPerson.PersonDatas> personDatas = entity.personDatas;
        int personDatasIndex = personDatas != null ? personDatasId : 0;
        // The converter runs only for a non-null list. An empty list still stores a default
        // document entry, since the converter substitutes one.
        String personDatasProperty = personDatasIndex != 0 ? personDatasConverter.convertToDatabaseValue(personDatas) : null;
        // Passing entity.internalId follows the ObjectBox rule that 0 means a new object. Gender
        // is an int, so it is always written, with no null check.
        long internalId = collect313311(cursor, entity.internalId, PUT_FLAG_COMPLETE,
                personDatasIndex, personDatasProperty,
                0, null, 0, null, 0, null,
                genderId, entity.gender,
                0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // Storing the returned id back means a later put of the same object updates this row
        // instead of inserting a new one.
        entity.internalId = internalId;
        return internalId;
    }

    static final class TrainPersonCursorFactory implements CursorFactory<TrainPerson> {
        @Override
        public Cursor<TrainPerson> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new TrainPersonCursor(tx, cursor, boxStore);
        }
    }

    /**
     * Property ids are read once from the entity info and reused by every put.
     */
    private static final int idPropertyId = TrainPersonEntityInfo.id.id;

    private static final int firstNameId = TrainPersonEntityInfo.firstName.id;

    private static final int patronymicNameId = TrainPersonEntityInfo.patronymicName.id;

    private static final int lastNameId = TrainPersonEntityInfo.lastName.id;

    private static final int birthdayId = TrainPersonEntityInfo.birthday.id;

    private static final int genderId = TrainPersonEntityInfo.gender.id;

    private static final int addressId = TrainPersonEntityInfo.address.id;

    private static final int emailId = TrainPersonEntityInfo.email.id;

    private static final int phoneId = TrainPersonEntityInfo.phone.id;

    private static final int personDatasId = TrainPersonEntityInfo.personDatas.id;
}
