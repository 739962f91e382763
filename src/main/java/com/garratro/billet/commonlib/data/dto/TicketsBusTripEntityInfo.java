/*
 * Describes the TicketsBusTrip entity to ObjectBox: eleven properties for the trip's names, price,
 * dates, classes and bus number, keyed by a long id. Static constants built in declaration order
 * back the EntityInfo methods. The cursor factory and id getter are what the store uses to read
 * and write entities and to find their keys.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class TicketsBusTripEntityInfo implements EntityInfo<TicketsBusTrip> {

    /**
     * Must precede the Property constants, because static fields initialize in order and each
     * constant passes instance to its constructor.
     */
    public static final TicketsBusTripEntityInfo instance = new TicketsBusTripEntityInfo();
    public static final Property<TicketsBusTrip> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * Across this entity, each property id equals its position plus one. For example,
     * departureName is at position 1 with id 2, and busNumber is at position 10 with id 11.
     */
    public static final Property<TicketsBusTrip> departureNameProperty = new Property(instance, 1, 2, String.class, "departureName");
    public static final Property<TicketsBusTrip> destinationNameProperty = new Property(instance, 2, 3, String.class, "destinationName");
    /**
     * Declared with Double.TYPE, so amount is a primitive double, kept apart from the currency
     * string that follows.
     */
    public static final Property<TicketsBusTrip> amountProperty = new Property(instance, 3, 4, Double.TYPE, "amount");
    public static final Property<TicketsBusTrip> currencyProperty = new Property(instance, 4, 5, String.class, "currency");
    /**
     * Both departureDate and destinationDate are Date objects.
     */
    public static final Property<TicketsBusTrip> departureDateProperty = new Property(instance, 5, 6, Date.class, "departureDate");
    public static final Property<TicketsBusTrip> destinationDateProperty = new Property(instance, 6, 7, Date.class, "destinationDate");
    public static final Property<TicketsBusTrip> coachClassProperty = new Property(instance, 7, 8, String.class, "coachClass");
    public static final Property<TicketsBusTrip> seatClassProperty = new Property(instance, 8, 9, String.class, "seatClass");
    /**
     * departureDateOnly is a Date property of its own, stored separately from departureDate, so
     * the two can differ.
     */
    public static final Property<TicketsBusTrip> departureDateOnlyProperty = new Property(instance, 9, 10, Date.class, "departureDateOnly");
    public static final Property<TicketsBusTrip> busNumberProperty = new Property(instance, 10, 11, String.class, "busNumber");
    /**
     * The array order must match the positions 0 to 10 given to the constructors above.
     */
    public static final Property<TicketsBusTrip>[] allProperties = new Property[]{
            idProperty,
            departureNameProperty,
            destinationNameProperty,
            amountProperty,
            currencyProperty,
            departureDateProperty,
            destinationDateProperty,
            coachClassProperty,
            seatClassProperty,
            departureDateOnlyProperty,
            busNumberProperty
    };
    public static final Property<TicketsBusTrip> primaryKeyProperty = idProperty;
    public static final Class<TicketsBusTrip> entityClass = TicketsBusTrip.class;
    /**
     * Getter methods return this single shared factory instead of creating a new one for each
     * call.
     */
    public static final CursorFactory<TicketsBusTrip> cursorFactory = new TicketsBusTripCursor.Factory();
    static final TicketsBusTripIdGetter idGetter = new TicketsBusTripIdGetter();

    @Override
    public String getEntityName() {
        return "TicketsBusTrip";
    }

    @Override
    public CursorFactory<TicketsBusTrip> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<TicketsBusTrip> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "TicketsBusTrip";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        return 41;
    }

    static final class TicketsBusTripIdGetter implements IdGetter<TicketsBusTrip> {
        TicketsBusTripIdGetter() {
        }

        @Override
        public long getId(TicketsBusTrip entity) {
            // Reads the key through getId(), so passing a null entity throws NullPointerException.
            return entity.getId();
        }
    }

    @Override
    public Property<TicketsBusTrip>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<TicketsBusTrip> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<TicketsBusTrip> getIdProperty() {
        return primaryKeyProperty;
    }
}
