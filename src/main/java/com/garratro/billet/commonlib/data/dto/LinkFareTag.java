/*
 * Stores one pairing of a fare id with a tag id as an ObjectBox entity; id starts at 0, and
 * LinkFareTagCursor.put writes back the id the store assigns.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class LinkFareTag {
    private long id;
    private long fareId;
    private long tagId;

    public LinkFareTag() {
    }

    public LinkFareTag(long fareId, long tagId) {
        this.id = 0;
        this.fareId = fareId;
        this.tagId = tagId;
    }

    public long getFareId() {
        return fareId;
    }

    public long getId() {
        return id;
    }

    public long getTagId() {
        return tagId;
    }

    public void setId(long id) {
        this.id = id;
    }
}
