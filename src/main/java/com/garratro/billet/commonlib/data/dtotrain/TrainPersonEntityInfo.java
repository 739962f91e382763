/*
 * Describes the TrainPerson entity to ObjectBox: its name, class, cursor factory, id getter and
 * one Property per stored field, which queries and cursors use to address columns. The id is the
 * long internalId, not the String id field. personDatas is stored as a String through
 * PersonDatasConverter and rebuilt as an ArrayList. ObjectBox reads everything through the
 * overridden getters, which hand back the shared static values.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

/**
 * Properties for entity "TrainPerson".
 */
public final class TrainPersonEntityInfo implements EntityInfo<TrainPerson> {

    public static final Class<TrainPerson> entityClass = TrainPerson.class;

    public static final String __DB_NAME = "TrainPerson";

    public static final CursorFactory<TrainPerson> cursorFactory = new TrainPersonCursor.TrainPersonCursorFactory();

    static final TrainPersonIdGetter idGetter = new TrainPersonIdGetter();

    /**
     * This must be created before the Property fields below, because static initialisers run in
     * textual order and each Property takes instance as its entity.
     */
    public final static TrainPersonEntityInfo instance = new TrainPersonEntityInfo();

    /**
     * The first number is the ordinal, equal to the property's index in __ALL_PROPERTIES; the
     * second is the property id ObjectBox pairs with its model. The true flag makes this the id
     * property.
     */
    public final static Property<TrainPerson> internalId = new Property<>(instance, 0, 20, long.class, "internalId", true, "internalId");

    public final static Property<TrainPerson> id = new Property<>(instance, 1, 1, String.class, "id");

    public final static Property<TrainPerson> firstName = new Property<>(instance, 2, 13, String.class, "firstName");

    public final static Property<TrainPerson> patronymicName = new Property<>(instance, 3, 14, String.class, "patronymicName");

    public final static Property<TrainPerson> lastName = new Property<>(instance, 4, 15, String.class, "lastName");

    public final static Property<TrainPerson> birthday = new Property<>(instance, 5, 11, String.class, "birthday");

    public final static Property<TrainPerson> gender = new Property<>(instance, 6, 5, int.class, "gender");

    public final static Property<TrainPerson> address = new Property<>(instance, 7, 18, String.class, "address");

    public final static Property<TrainPerson> email = new Property<>(instance, 8, 19, String.class, "email");

    public final static Property<TrainPerson> phone = new Property<>(instance, 9, 21, String.class, "phone");

    /**
     * Stored as a String column, while the entity field is an ArrayList converted by
     * PersonDatasConverter in both directions.
     */
    public final static Property<TrainPerson> personDatas = new Property<>(instance, 10, 16, String.class, "personDatas", false, "personDatas", TrainPerson.PersonDatas.PersonDatasConverter.class, ArrayList.class);

    /**
     * The order must match the ordinals 0 to 10 given to the properties above.
     */
    @SuppressWarnings("unchecked")
    public final static Property<TrainPerson>[] __ALL_PROPERTIES = new Property[]{
            internalId,
            id,
            firstName,
            patronymicName,
            lastName,
            birthday,
            gender,
            address,
            email,
            phone,
            personDatas
    };

    public final static Property<TrainPerson> __ID_PROPERTY = internalId;

    @Override
    public Property<TrainPerson>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public String getEntityName() {
        return __DB_NAME;
    }

    @Override
    public Class<TrainPerson> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public CursorFactory<TrainPerson> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public int getEntityId() {
        return 47;
    }

    @Override
    public IdGetter<TrainPerson> getIdGetter() {
        return idGetter;
    }

    /**
     * Reads internalId straight from the field, the same value __ID_PROPERTY describes.
     */
    static final class TrainPersonIdGetter implements IdGetter<TrainPerson> {
        @Override
        public long getId(TrainPerson object) {
            return object.internalId;
        }
    }

    @Override
    public Property<TrainPerson> getIdProperty() {
        return __ID_PROPERTY;
    }
}
