/*
 * Describes the TicketsItemTravel entity to ObjectBox: thirteen properties for route, price,
 * dates, classes, profile and train number, keyed by a long id. Static Property constants are
 * built in declaration order and collected into allProperties. These constants, the cursor factory
 * and the id getter are returned unchanged by the EntityInfo methods.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class TicketsItemTravelEntityInfo implements EntityInfo<TicketsItemTravel> {

    /**
     * Declared ahead of the Property constants, because each constant passes instance as its owner
     * while the class initializes.
     */
    public static final TicketsItemTravelEntityInfo instance = new TicketsItemTravelEntityInfo();
    public static final Property<TicketsItemTravel> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * Property ids run as position plus one. For example, departureName is at position 1 with id
     * 2, and trainNumber at position 12 has id 13.
     */
    public static final Property<TicketsItemTravel> departureNameProperty = new Property(instance, 1, 2, String.class, "departureName");
    public static final Property<TicketsItemTravel> destinationNameProperty = new Property(instance, 2, 3, String.class, "destinationName");
    /**
     * amount is a primitive double, and the currency that follows is a separate string.
     */
    public static final Property<TicketsItemTravel> amountProperty = new Property(instance, 3, 4, Double.TYPE, "amount");
    public static final Property<TicketsItemTravel> currencyProperty = new Property(instance, 4, 5, String.class, "currency");
    /**
     * departureDate and destinationDate are Date objects.
     */
    public static final Property<TicketsItemTravel> departureDateProperty = new Property(instance, 5, 6, Date.class, "departureDate");
    public static final Property<TicketsItemTravel> destinationDateProperty = new Property(instance, 6, 7, Date.class, "destinationDate");
    public static final Property<TicketsItemTravel> coachClassProperty = new Property(instance, 7, 8, String.class, "coachClass");
    public static final Property<TicketsItemTravel> trainTypeProperty = new Property(instance, 8, 9, String.class, "trainType");
    public static final Property<TicketsItemTravel> profileProperty = new Property(instance, 9, 10, String.class, "profile");
    public static final Property<TicketsItemTravel> seatClassProperty = new Property(instance, 10, 11, String.class, "seatClass");
    /**
     * The name string is "depatureDateOnly", while the constant is named
     * departureDateOnlyProperty. Any code that matches properties by name string has to use the
     * string exactly as written here.
     */
    public static final Property<TicketsItemTravel> departureDateOnlyProperty = new Property(instance, 11, 12, Date.class, "depatureDateOnly");
    public static final Property<TicketsItemTravel> trainNumberProperty = new Property(instance, 12, 13, String.class, "trainNumber");
    /**
     * The array order must equal the positions 0 to 12 given to the constructors.
     */
    public static final Property<TicketsItemTravel>[] allProperties = new Property[]{
            idProperty,
            departureNameProperty,
            destinationNameProperty,
            amountProperty,
            currencyProperty,
            departureDateProperty,
            destinationDateProperty,
            coachClassProperty,
            trainTypeProperty,
            profileProperty,
            seatClassProperty,
            departureDateOnlyProperty,
            trainNumberProperty
    };
    public static final Property<TicketsItemTravel> primaryKeyProperty = idProperty;
    public static final Class<TicketsItemTravel> entityClass = TicketsItemTravel.class;
    public static final CursorFactory<TicketsItemTravel> cursorFactory = new TicketsItemTravelCursor.Factory();
    static final TicketsItemTravelIdGetter idGetter = new TicketsItemTravelIdGetter();

    @Override
    public String getEntityName() {
        return "TicketsItemTravel";
    }

    @Override
    public CursorFactory<TicketsItemTravel> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<TicketsItemTravel> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "TicketsItemTravel";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        // The entity id must stay distinct from the other entities shown here, which use 18, 31,
        // 32, 34, 35, 37, 41 and 49.
        return 30;
    }

    static final class TicketsItemTravelIdGetter implements IdGetter<TicketsItemTravel> {
        TicketsItemTravelIdGetter() {
        }

        @Override
        public long getId(TicketsItemTravel entity) {
            // Reads the key through getId(), so passing a null entity throws NullPointerException.
            return entity.getId();
        }
    }

    @Override
    public Property<TicketsItemTravel>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<TicketsItemTravel> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<TicketsItemTravel> getIdProperty() {
        return primaryKeyProperty;
    }
}
