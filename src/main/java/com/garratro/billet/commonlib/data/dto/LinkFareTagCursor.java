/*
 * Writes LinkFareTag rows into ObjectBox, which creates one cursor per transaction through the
 * nested factory; the property ids for fareId and tagId are looked up once from
 * LinkFareTagEntityInfo and shared by all instances.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class LinkFareTagCursor extends Cursor<LinkFareTag> {

    static final class LinkFareTagCursorFactory implements CursorFactory<LinkFareTag> {
        @Override
        public Cursor<LinkFareTag> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new LinkFareTagCursor(tx, cursor, boxStoreForEntities);
        }
    }

    private static final LinkFareTagEntityInfo.LinkFareTagIdGetter idGetter = LinkFareTagEntityInfo.idGetter;

    private final static int fareIdProperty = LinkFareTagEntityInfo.fareIdProperty.id;
    private final static int tagIdProperty = LinkFareTagEntityInfo.tagIdProperty.id;


    public LinkFareTagCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, LinkFareTagEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(LinkFareTag entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(LinkFareTag entity) {
        // Flag 3 stores the whole row in one call: fareId and tagId fill two of the four long
        // slots, and the other two stay unused with id 0; the resulting id, which is new when the
        // entity's id was 0, is written back into the entity.
        long collect004000 = Cursor.collect004000(this.cursor, entity.getId(), 3, fareIdProperty, entity.getFareId(), tagIdProperty, entity.getTagId(), 0, 0, 0, 0);
        entity.setId(collect004000);
        return collect004000;
    }
}
