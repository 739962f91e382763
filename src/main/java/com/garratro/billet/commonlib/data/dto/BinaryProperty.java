/*
 * ObjectBox entity pairing a byte array with an entityId and an int entitySubclass.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class BinaryProperty {
    public long id;
    public long entityId;
    public int entitySubclass;
    public byte[] bytes;
}
