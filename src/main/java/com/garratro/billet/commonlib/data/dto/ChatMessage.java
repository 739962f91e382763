/*
 * ObjectBox entity for a chat message with text, sender and recipient strings, optional sound
 * bytes with a size, a date and an inbound flag.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

import java.util.Date;

@Entity
public class ChatMessage {
    public long id;
    public String text;
    public String sender;
    public String recipient;
    public int size;
    public byte[] sound;
    public Date date;
    public boolean inbound;
}
