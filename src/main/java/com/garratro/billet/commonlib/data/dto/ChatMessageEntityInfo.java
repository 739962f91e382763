/*
 * Describes the ChatMessage entity to ObjectBox: eight properties covering a date, text, a size, a
 * sound byte array, an inbound flag, and sender and recipient strings. The properties are keyed by
 * a long id. Static constants feed the EntityInfo methods, and the id getter reads the key
 * straight from the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class ChatMessageEntityInfo implements EntityInfo<ChatMessage> {

    /**
     * Placed ahead of the Property constants, because each constant needs a non-null owning entity
     * when it is constructed.
     */
    public static final ChatMessageEntityInfo instance = new ChatMessageEntityInfo();
    public static final Property<ChatMessage> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * Declared with Date.class, so the field is a java.util.Date object rather than a raw long.
     */
    public static final Property<ChatMessage> dateProperty = new Property<>(instance, 1, 2, Date.class, "date");
    public static final Property<ChatMessage> textProperty = new Property<>(instance, 2, 3, String.class, "text");
    public static final Property<ChatMessage> sizeProperty = new Property<>(instance, 3, 4, Integer.TYPE, "size");
    /**
     * The sound payload is held as a byte array in the same entity as the text.
     */
    public static final Property<ChatMessage> soundProperty = new Property<>(instance, 4, 5, byte[].class, "sound");
    /**
     * inbound uses Boolean.TYPE, so it maps to a primitive boolean.
     */
    public static final Property<ChatMessage> inboundProperty = new Property<>(instance, 5, 6, Boolean.TYPE, "inbound");
    public static final Property<ChatMessage> senderProperty = new Property<>(instance, 6, 7, String.class, "sender");
    public static final Property<ChatMessage> recipientProperty = new Property<>(instance, 7, 8, String.class, "recipient");
    /**
     * The order runs 0 to 7 and must match the first constructor argument of each property.
     */
    public static final Property<ChatMessage>[] allProperties = new Property[]{
            idProperty,
            dateProperty,
            textProperty,
            sizeProperty,
            soundProperty,
            inboundProperty,
            senderProperty,
            recipientProperty
    };
    public static final Property<ChatMessage> primaryKeyProperty = idProperty;
    public static final Class<ChatMessage> entityClass = ChatMessage.class;
    public static final CursorFactory<ChatMessage> cursorFactory = new ChatMessageCursor.Factory();
    static final ChatMessageIdGetter idGetter = new ChatMessageIdGetter();

    @Override
    public String getEntityName() {
        return "ChatMessage";
    }

    @Override
    public CursorFactory<ChatMessage> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<ChatMessage> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "ChatMessage";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        // The entity id must stay distinct from the other entities shown here, which use 18, 30,
        // 31, 32, 34, 35, 41 and 49.
        return 37;
    }

    @Override
    public Property<ChatMessage>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<ChatMessage> getEntityClass() {
        return entityClass;
    }

    static final class ChatMessageIdGetter implements IdGetter<ChatMessage> {
        ChatMessageIdGetter() {
        }

        @Override
        public long getId(ChatMessage entity) {
            // Reads the id field directly, so passing a null entity throws NullPointerException.
            return entity.id;
        }
    }

    @Override
    public Property<ChatMessage> getIdProperty() {
        return primaryKeyProperty;
    }
}
