/*
 * ObjectBox cursor that writes AuditEvent rows. The Factory creates one per transaction, property
 * ids come once from AuditEventInfo, and put packs the entity into one native call, storing the
 * returned id back in entity.id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class AuditEventCursor extends Cursor<AuditEvent> {
    private static final AuditEventInfo.AuditEventIdGetter idGetter = AuditEventInfo.idGetter;
    private static final int __ID_dateProperty = AuditEventInfo.dateProperty.id;
    private static final int __ID_sourceProperty = AuditEventInfo.sourceProperty.id;
    private static final int __ID_descriptionProperty = AuditEventInfo.descriptionProperty.id;
    private static final int __ID_textProperty = AuditEventInfo.textProperty.id;
    private static final int __ID_pidProperty = AuditEventInfo.pidProperty.id;

    static final class Factory implements CursorFactory<AuditEvent> {
        @Override
        public Cursor<AuditEvent> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AuditEventCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long getId(AuditEvent entity) {
        return idGetter.getId(entity);
    }

    public AuditEventCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AuditEventInfo.INSTANCE, boxStore);
    }

    @Override
    public final long put(AuditEvent entity) {
        String source = entity.source;
        // Each nullable field gets id 0 when null, so collect313311 leaves that slot unset.
        int __id1 = source != null ? __ID_sourceProperty : 0;
        String description = entity.description;
        int __id2 = description != null ? __ID_descriptionProperty : 0;
        String text = entity.text;
        int __id3 = text != null ? __ID_textProperty : 0;
        Date date = entity.date;
        // The date is stored as epoch milliseconds in a long slot. The i != 0 test in the call
        // avoids calling getTime on a null date; in that case id 0 and value 0 are sent.
        int i = date != null ? __ID_dateProperty : 0;
        long __assignedId = entity.id;
        long pid = entity.pid;
        // Flag 3 marks one complete put. source, description and text fill the three string slots,
        // pid and date take the first two long slots, and the byte-array, int, float and double
        // slots are unused.
        long __insertedId = Cursor.collect313311(this.cursor, __assignedId, 3, __id1, source, __id2, description, __id3, text, 0, null, __ID_pidProperty, pid, i, i != 0 ? date.getTime() : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        entity.id = __insertedId;
        return __insertedId;
    }
}
