package com.garratro.billet.commonlib.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class SecurePreferencesTest {
    @Test
    public void packetPasswordIsStoredEncryptedAndReadBack() {
        SecurePreferences prefs = SecurePreferences.getInstance();
        prefs.setPacketPassword("Pa55word!");

        String stored = SecurePreferences.getString2(SecurePreferences.KEY_PACKET_PASSWORD);
        byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("Pa55word!"));
        assertEquals("Pa55word!", prefs.getPacketPassword());

        prefs.setPacketPassword("");
        assertNull(prefs.getPacketPassword());
    }
}
