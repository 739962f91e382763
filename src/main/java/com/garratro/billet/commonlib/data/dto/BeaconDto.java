/*
 * ObjectBox entity holding a uniqueId string and two long values, lastVisible and lastPayed. Only
 * the id has a setter, which BeaconDtoCursor uses to store the id the store assigns.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class BeaconDto {

    private long id;
    private String uniqueId;
    private long lastVisible;
    private long lastPayed;


    public long getId() {
        return id;
    }

    public long getLastPayed() {
        return lastPayed;
    }

    public long getLastVisible() {
        return lastVisible;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setId(long id) {
        this.id = id;
    }
}
