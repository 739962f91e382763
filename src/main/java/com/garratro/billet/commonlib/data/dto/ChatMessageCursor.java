/*
 * ObjectBox cursor that writes ChatMessage rows. The Factory creates one per transaction, property
 * ids come once from ChatMessageEntityInfo, and put packs every field into one native call, then
 * stores the returned id in entity.id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class ChatMessageCursor extends Cursor<ChatMessage> {
    private static final ChatMessageEntityInfo.ChatMessageIdGetter idGetter = ChatMessageEntityInfo.idGetter;
    private static final int __ID_dateProperty = ChatMessageEntityInfo.dateProperty.id;
    private static final int __ID_textProperty = ChatMessageEntityInfo.textProperty.id;
    private static final int __ID_sizeProperty = ChatMessageEntityInfo.sizeProperty.id;
    private static final int __ID_soundProperty = ChatMessageEntityInfo.soundProperty.id;
    private static final int __ID_inboundProperty = ChatMessageEntityInfo.inboundProperty.id;
    private static final int __ID_senderProperty = ChatMessageEntityInfo.senderProperty.id;
    private static final int __ID_recipientProperty = ChatMessageEntityInfo.recipientProperty.id;

    static final class Factory implements CursorFactory<ChatMessage> {
        @Override
        public Cursor<ChatMessage> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ChatMessageCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long getId(ChatMessage entity) {
        return idGetter.getId(entity);
    }

    public ChatMessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ChatMessageEntityInfo.instance, boxStore);
    }

    @Override
    public final long put(ChatMessage entity) {
        String text = entity.text;
        int __id2 = text != null ? __ID_textProperty : 0;
        String sender = entity.sender;
        int __id5 = sender != null ? __ID_senderProperty : 0;
        String recipient = entity.recipient;
        int __id6 = recipient != null ? __ID_recipientProperty : 0;
        byte[] sound = entity.sound;
        // Each nullable field pairs with id 0 when null, so collect313311 skips that slot instead
        // of storing null.
        int __id4 = sound != null ? __ID_soundProperty : 0;
        Date date = entity.date;
        // The date travels as epoch milliseconds. The i != 0 test in the call keeps a null date
        // from being dereferenced and sends 0 with id 0.
        int i = date != null ? __ID_dateProperty : 0;
        long __assignedId = entity.id;
        // size is an int widened to long so it fits a long slot.
        long size = entity.size;
        // Flag 3 marks a single complete put. text, sender and recipient fill the three string
        // slots and sound fills the byte-array slot. date, size and inbound (as 1 or 0) take the
        // three long slots, while the int, float and double slots stay unused.
        long __insertedId = Cursor.collect313311(this.cursor, __assignedId, 3, __id2, text, __id5, sender, __id6, recipient, __id4, sound, i, i != 0 ? date.getTime() : 0, __ID_sizeProperty, size, __ID_inboundProperty, entity.inbound ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        entity.id = __insertedId;
        return __insertedId;
    }
}
