/*
 * Writes EventEntry objects into the ObjectBox store: a factory creates a cursor per transaction,
 * column ids are read once from EventEntryEntityInfo, and put passes every persisted property
 * through a fixed sequence of collect calls before storing the returned id back on the entity.
 * Strings and numbers go in as they are, positions become "latitude;longitude" text through
 * EventEntry.LocationConverter, and dates become epoch milliseconds. Null values are left out by
 * pairing them with a zero column id.
 */
package com.garratro.billet.commonlib.data.dto;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class EventEntryCursor extends Cursor<EventEntry> {
    /**
     * Each position column has its own converter instance; both write the same text format.
     */
    private final EventEntry.LocationConverter positionConverter = new EventEntry.LocationConverter();
    private final EventEntry.LocationConverter position2Converter = new EventEntry.LocationConverter();

    /**
     * getId delegates to this shared getter from EventEntryEntityInfo.
     */
    private static final EventEntryEntityInfo.EventEntryIdGetter idGetter = EventEntryEntityInfo.idGetter;

    /**
     * Property ids resolved once at class load; each value passed to a collect call is paired with
     * one of these to name its column.
     */
    private static final int accountIdColumn = EventEntryEntityInfo.accountIdProperty.id;
    private static final int eventDateColumn = EventEntryEntityInfo.eventDateProperty.id;
    private static final int paymentDateColumn = EventEntryEntityInfo.paymentDateProperty.id;
    private static final int terminalDateColumn = EventEntryEntityInfo.terminalDateProperty.id;
    private static final int amountColumn = EventEntryEntityInfo.amountProperty.id;
    private static final int amountCurrencyColumn = EventEntryEntityInfo.amountCurrencyProperty.id;
    private static final int actionColumn = EventEntryEntityInfo.actionProperty.id;
    private static final int statusColumn = EventEntryEntityInfo.statusProperty.id;
    private static final int serviceIdColumn = EventEntryEntityInfo.serviceIdProperty.id;
    private static final int serviceNameColumn = EventEntryEntityInfo.serviceNameProperty.id;
    private static final int fareNameColumn = EventEntryEntityInfo.fareNameProperty.id;
    private static final int transportTypeIdColumn = EventEntryEntityInfo.transportTypeIdProperty.id;
    private static final int transportNameColumn = EventEntryEntityInfo.transportNameProperty.id;
    private static final int idTagNameColumn = EventEntryEntityInfo.idTagNameProperty.id;
    private static final int idTagIdColumn = EventEntryEntityInfo.idTagIdProperty.id;
    private static final int panColumn = EventEntryEntityInfo.panProperty.id;
    private static final int ticketNumberColumn = EventEntryEntityInfo.ticketNumberProperty.id;
    private static final int sortDateColumn = EventEntryEntityInfo.sortDateProperty.id;
    private static final int paramsColumn = EventEntryEntityInfo.paramsProperty.id;
    private static final int actionTypeColumn = EventEntryEntityInfo.actionTypeProperty.id;
    private static final int panHashColumn = EventEntryEntityInfo.panHashProperty.id;
    private static final int positionColumn = EventEntryEntityInfo.positionProperty.id;
    private static final int position2Column = EventEntryEntityInfo.position2Property.id;
    private static final int orderNumberColumn = EventEntryEntityInfo.orderNumberProperty.id;
    private static final int deviceNumberColumn = EventEntryEntityInfo.deviceNumberProperty.id;
    private static final int parentIdColumn = EventEntryEntityInfo.parentIdProperty.id;
    private static final int parametersColumn = EventEntryEntityInfo.parametersProperty.id;
    private static final int transportTypeColumn = EventEntryEntityInfo.transportTypeProperty.id;
    private static final int fareShortNameColumn = EventEntryEntityInfo.fareShortNameProperty.id;

    /**
     * Lets the store build this cursor for a given transaction and native cursor handle.
     */
    static final class EventEntryCursorFactory implements CursorFactory<EventEntry> {
        @Override
        public Cursor<EventEntry> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new EventEntryCursor(tx, cursor, boxStore);
        }
    }

    public EventEntryCursor(Transaction tx, long cursor, BoxStore boxStore) {
        // Passes EventEntryEntityInfo.instance so the base cursor works against this entity's
        // schema.
        super(tx, cursor, EventEntryEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(EventEntry entity) {
        return idGetter.getId(entity);
    }

    /**
     * @noinspection ConstantConditions
     */
    @Override
    public final long put(EventEntry entity) {
        // Each value is paired with its column id, or with 0 when the value is null, so nulls are
        // not written; getServiceName and getTransportName never return null, so those two columns
        // are always written.
        String amountCurrency = entity.getAmountCurrency();
        int __id3 = amountCurrency != null ? amountCurrencyColumn : 0;
        String action = entity.getAction();
        int __id4 = action != null ? actionColumn : 0;
        String status = entity.getStatus();
        int __id5 = status != null ? statusColumn : 0;
        String serviceName = entity.getServiceName();
        int __id6 = serviceName != null ? serviceNameColumn : 0;
        // Only this first call passes 1 in the flag slot and only the last call, collect004000,
        // passes 2, with 0 in between, so the calls must keep this order and no call may move
        // ahead of this one or after the last.
        collect400000(this.cursor, 0, 1, __id3, amountCurrency, __id4, action, __id5, status, __id6, serviceName);
        String fareName = entity.getFareName();
        int __id73 = fareName != null ? fareNameColumn : 0;
        String transportName = entity.getTransportName();
        int __id82 = transportName != null ? transportNameColumn : 0;
        String idTagName = entity.getIdTagName();
        int __id9 = idTagName != null ? idTagNameColumn : 0;
        String pan = entity.getPan();
        int __id10 = pan != null ? panColumn : 0;
        collect400000(this.cursor, 0, 0, __id73, fareName, __id82, transportName, __id9, idTagName, __id10, pan);
        String ticketNumber = entity.getTicketNumber();
        int __id11 = ticketNumber != null ? ticketNumberColumn : 0;
        String params = entity.getParams();
        int __id13 = params != null ? paramsColumn : 0;
        String panHash = entity.getPanHash();
        int __id14 = panHash != null ? panHashColumn : 0;
        LatLng position = entity.getPosition();
        int __id15 = position != null ? positionColumn : 0;
        // Converted only when present, e.g. LatLng(55.75, 37.62) is written as "55.75;37.62"; a
        // null position passes null with column id 0.
        String positionStr = __id15 != 0 ? positionConverter.convertToDatabaseValue(position) : null;
        collect400000(this.cursor, 0, 0, __id11, ticketNumber, __id13, params, __id14, panHash, __id15, positionStr);
        LatLng position2 = entity.getPosition2();
        int __id16 = position2 != null ? position2Column : 0;
        String position2Str = (__id16 != 0) ? position2Converter.convertToDatabaseValue(position2) : null;
        String orderNumber = entity.getOrderNumber();
        int __id17 = orderNumber != null ? orderNumberColumn : 0;
        String deviceNumber = entity.getDeviceNumber();
        int __id18 = deviceNumber != null ? deviceNumberColumn : 0;
        // parameters, transportType and fareShortName are public fields and are read directly
        // rather than through getters.
        String parameters = entity.parameters;
        int __id19 = parameters != null ? parametersColumn : 0;
        collect400000(this.cursor, 0, 0, __id16, position2Str, __id17, orderNumber, __id18, deviceNumber, __id19, parameters);
        String transportType = entity.transportType;
        int __id24 = transportType != null ? transportTypeColumn : 0;
        String fareShortName = entity.fareShortName;
        int __id25 = fareShortName != null ? fareShortNameColumn : 0;
        // Besides two strings, this call carries the numeric columns: longs accountId, serviceId
        // and transportTypeId, the int actionType and the double amount, with unused slots filled
        // by 0 or null. amount is always written, even when fromJson left it NaN.
        collect313311(this.cursor, 0, 0, __id24, transportType, __id25, fareShortName, 0, null,
                0, null, accountIdColumn, entity.accountId, serviceIdColumn,
                entity.getServiceId(), transportTypeIdColumn, entity.getTransportTypeId(), actionTypeColumn, entity.getActionType(),
                0, 0, 0, 0, 0, 0.0f, amountColumn, entity.getAmount());
        // Dates are stored as Date.getTime milliseconds, and a null date is skipped through column
        // id 0 rather than written as 0.
        Date eventDate = entity.eventDate;
        int __id21 = eventDate != null ? eventDateColumn : 0;
        // Carries idTagId, parentId and eventDate.
        collect313311(this.cursor, 0L, 0, 0, null, 0, null, 0, null,
                0, null, idTagIdColumn, entity.getIdTagId(), parentIdColumn,
                entity.getParentId(), __id21, __id21 != 0 ? eventDate.getTime() : 0L,
                0, 0, 0, 0, 0, 0, 0,
                0.0f, 0, 0.0);
        Date paymentDate = entity.paymentDate;
        int __id22 = paymentDate != null ? paymentDateColumn : 0;
        Date terminalDate = entity.terminalDate;
        int __id23 = terminalDate != null ? terminalDateColumn : 0;
        Date sortDate = entity.getSortDate();
        int __id7 = sortDate != null ? sortDateColumn : 0;
        // The last call also carries entity.id and returns the record's id; with an id of 0 the
        // store assigns a new one, otherwise the record with that id is overwritten.
        long __assignedId2 = collect004000(this.cursor, entity.id, 2, __id22, __id22 != 0 ? paymentDate.getTime() : 0L, __id23, __id23 != 0 ? terminalDate.getTime() : 0L, __id7, __id7 != 0 ? sortDate.getTime() : 0L, 0, 0L);
        // Writing the id back means a second put of the same object updates its record instead of
        // adding another.
        entity.id = __assignedId2;
        return __assignedId2;
    }
}
