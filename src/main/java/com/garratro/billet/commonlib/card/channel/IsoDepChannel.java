package com.garratro.billet.commonlib.card.channel;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * APDU transport to a card over a connected IsoDep tag.
 */
public class IsoDepChannel {

    private IsoDep isoDep;

    public void setIsoDep(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /**
     * Sends one command APDU; the answer ends with the two status bytes.
     */
    public byte[] transceive(byte[] command) throws IOException {
        if (isoDep == null) {
            throw new IOException("No card connected");
        }
        return isoDep.transceive(command);
    }
}
