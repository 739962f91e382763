/*
 * Describes the TicketsItemTicket entity to ObjectBox: twenty-one properties covering route,
 * price, dates, classes, passenger details, train, ticket, coach and seat numbers, a returned flag
 * and two delay values. The properties are keyed by a long id. The static constants are built top
 * to bottom; the array collects them in position order, and the overridden methods hand back these
 * shared objects. The cursor factory and id getter serve the store when it reads and writes
 * entities.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class TicketsItemTicketEntityInfo implements EntityInfo<TicketsItemTicket> {

    /**
     * Must come before the Property constants, because static fields initialize in textual order
     * and each constant needs a non-null owning entity.
     */
    public static final TicketsItemTicketEntityInfo instance = new TicketsItemTicketEntityInfo();
    /**
     * The id property takes position 0 and property id 1, and true marks it as the primary key.
     */
    public static final Property<TicketsItemTicket> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * From here on, each property id is its position plus one. For example, purchaseDate is at
     * position 11 with id 12, and arrivalDelay at position 20 has id 21.
     */
    public static final Property<TicketsItemTicket> departureNameProperty = new Property(instance, 1, 2, String.class, "departureName");
    public static final Property<TicketsItemTicket> destinationNameProperty = new Property(instance, 2, 3, String.class, "destinationName");
    /**
     * Declared with Double.TYPE, so amount is a primitive double, while currency is kept as a
     * separate string.
     */
    public static final Property<TicketsItemTicket> amountProperty = new Property(instance, 3, 4, Double.TYPE, "amount");
    public static final Property<TicketsItemTicket> currencyProperty = new Property(instance, 4, 5, String.class, "currency");
    public static final Property<TicketsItemTicket> departureDateProperty = new Property(instance, 5, 6, Date.class, "departureDate");
    public static final Property<TicketsItemTicket> destinationDateProperty = new Property(instance, 6, 7, Date.class, "destinationDate");
    public static final Property<TicketsItemTicket> coachClassProperty = new Property(instance, 7, 8, String.class, "coachClass");
    public static final Property<TicketsItemTicket> trainTypeProperty = new Property(instance, 8, 9, String.class, "trainType");
    public static final Property<TicketsItemTicket> profileProperty = new Property(instance, 9, 10, String.class, "profile");
    public static final Property<TicketsItemTicket> seatClassProperty = new Property(instance, 10, 11, String.class, "seatClass");
    /**
     * purchaseDate is one of three Date properties, alongside departureDate and destinationDate.
     */
    public static final Property<TicketsItemTicket> purchaseDateProperty = new Property(instance, 11, 12, Date.class, "purchaseDate");
    /**
     * Declared with Boolean.TYPE, so returned maps to a primitive boolean field.
     */
    public static final Property<TicketsItemTicket> returnedProperty = new Property(instance, 12, 13, Boolean.TYPE, "returned");
    public static final Property<TicketsItemTicket> personNameFullProperty = new Property(instance, 13, 14, String.class, "personNameFull");
    /**
     * The passenger's full name and the id-and-number value are stored as two separate strings.
     */
    public static final Property<TicketsItemTicket> personIdAndNumberProperty = new Property(instance, 14, 15, String.class, "personIdAndNumber");
    /**
     * The train, ticket, coach and seat numbers are all stored as strings rather than numeric
     * types.
     */
    public static final Property<TicketsItemTicket> trainNumberProperty = new Property(instance, 15, 16, String.class, "trainNumber");
    public static final Property<TicketsItemTicket> ticketNumberProperty = new Property(instance, 16, 17, String.class, "ticketNumber");
    public static final Property<TicketsItemTicket> coachNumberProperty = new Property(instance, 17, 18, String.class, "coachNumber");
    public static final Property<TicketsItemTicket> seatNumberProperty = new Property(instance, 18, 19, String.class, "seatNumber");
    /**
     * departureDelay and arrivalDelay use Integer.TYPE, so they map to primitive int fields.
     */
    public static final Property<TicketsItemTicket> departureDelayProperty = new Property(instance, 19, 20, Integer.TYPE, "departureDelay");
    public static final Property<TicketsItemTicket> arrivalDelayProperty = new Property(instance, 20, 21, Integer.TYPE, "arrivalDelay");
    /**
     * Holds twenty-one entries at indexes 0 to 20. Each index must equal the position passed to
     * that property's constructor, and adding a property means appending it here with the next
     * position.
     */
    public static final Property<TicketsItemTicket>[] allProperties = new Property[]{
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
            purchaseDateProperty,
            returnedProperty,
            personNameFullProperty,
            personIdAndNumberProperty,
            trainNumberProperty,
            ticketNumberProperty,
            coachNumberProperty,
            seatNumberProperty,
            departureDelayProperty,
            arrivalDelayProperty
    };
    public static final Property<TicketsItemTicket> primaryKeyProperty = idProperty;
    public static final Class<TicketsItemTicket> entityClass = TicketsItemTicket.class;
    /**
     * This single factory is created once and returned on every getCursorFactory call.
     */
    public static final CursorFactory<TicketsItemTicket> cursorFactory = new TicketsItemTicketCursor.Factory();
    static final TicketsItemTicketIdGetter idGetter = new TicketsItemTicketIdGetter();

    @Override
    public String getEntityName() {
        return "TicketsItemTicket";
    }

    @Override
    public CursorFactory<TicketsItemTicket> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<TicketsItemTicket> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "TicketsItemTicket";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        return 32;
    }

    static final class TicketsItemTicketIdGetter implements IdGetter<TicketsItemTicket> {
        TicketsItemTicketIdGetter() {
        }

        @Override
        public long getId(TicketsItemTicket entity) {
            // Reads the key through getId(), so passing a null entity throws NullPointerException.
            return entity.getId();
        }
    }

    @Override
    public Property<TicketsItemTicket>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<TicketsItemTicket> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<TicketsItemTicket> getIdProperty() {
        return primaryKeyProperty;
    }
}
