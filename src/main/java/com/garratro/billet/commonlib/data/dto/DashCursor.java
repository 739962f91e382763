/*
 * Persists Dash entities to the ObjectBox store within one transaction, mapping each field to a
 * property id from DashEntityInfo. put splits the eight properties across two native collect
 * calls. The first call opens the record with four strings. The second adds the other three
 * strings and order, completes the record and returns the assigned id. The nested factory lets the
 * store create a DashCursor for any transaction.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor for Dash
 */
@SuppressWarnings("ALL")
public final class DashCursor extends Cursor<Dash> {
    private final static DashEntityInfo.DashIdGetter idGetter = DashEntityInfo.idGetter;

    /**
     * Property ids are read once when the class loads. Passing 0 in place of one of these ids
     * makes the collect call skip that slot, which is how null strings stay unwritten.
     */
    private final static int descriptionId = DashEntityInfo.descriptionProperty.id;
    private final static int diagramTypeId = DashEntityInfo.diagramTypeProperty.id;
    private final static int groupingId = DashEntityInfo.groupingProperty.id;
    private final static int aggregationId = DashEntityInfo.aggregationProperty.id;
    private final static int lastPeriodId = DashEntityInfo.lastPeriodProperty.id;
    private final static int axisXId = DashEntityInfo.axisXProperty.id;
    private final static int axisYId = DashEntityInfo.axisYProperty.id;
    private final static int orderId = DashEntityInfo.orderProperty.id;


    public DashCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DashEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(Dash entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Dash entity) {
        String description = entity.description;
        int __id1 = description != null ? descriptionId : 0;
        String diagramType = entity.diagramType;
        int __id2 = diagramType != null ? diagramTypeId : 0;
        String grouping = entity.grouping;
        int __id3 = grouping != null ? groupingId : 0;
        String aggregation = entity.aggregation;
        int __id4 = aggregation != null ? aggregationId : 0;

        // Flag 1 only starts the record, so the key argument is 0 here. This call's shape takes
        // exactly four strings.
        collect400000(this.cursor, 0, 1, __id1, description, __id2, diagramType, __id3, grouping, __id4, aggregation);

        String lastPeriod = entity.lastPeriod;
        int __id5 = lastPeriod != null ? lastPeriodId : 0;
        String axisX = entity.axisX;
        int __id6 = axisX != null ? axisXId : 0;
        String axisY = entity.axisY;
        int __id7 = axisY != null ? axisYId : 0;

        // Flag 2 completes the record under entity.id, and an id of 0 makes the store assign a new
        // one. order goes into the first long slot; the byte-array slot and the other numeric
        // slots are 0 and unused.
        long __assignedId = collect313311(this.cursor, entity.id, 2, __id5, lastPeriod, __id6, axisX, __id7, axisY, 0, null, orderId, entity.order, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        // Copying the id back means a later put of the same object updates its row instead of
        // inserting a new one.
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<Dash> {
        @Override
        public Cursor<Dash> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DashCursor(tx, cursor, boxStore);
        }
    }
}
