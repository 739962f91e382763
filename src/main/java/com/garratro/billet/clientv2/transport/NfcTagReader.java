/*
 * Reads a card identifier over IsoDep from the tag carried by an NFC intent. readCardTagBasic
 * sends two fixed commands and takes the card number from the raw response bytes. readNfcTag
 * instead hands the connection to CardParser and builds an NfcTag from the parsed number, expiry
 * and holder name. Both return null when the intent has no usable tag or the card answers
 * unexpectedly. Both rethrow TagLostException so callers can tell a removed card apart, and both
 * close the connection through closeQuietly.
 */
package com.garratro.billet.clientv2.transport;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import com.garratro.billet.commonlib.card.channel.IsoDepChannel;
import com.garratro.billet.commonlib.card.model.CardInfo;
import com.garratro.billet.commonlib.card.parser.CardParser;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads NFC tag metadata.
 */
@SuppressWarnings("WeakerAccess")
public final class NfcTagReader {

    /**
     * Closes only a connected tag. Any failure while closing is logged rather than thrown, so it
     * cannot replace the caller's result or exception.
     */
    private static void closeQuietly(IsoDep tag) {
        try {
            if (tag != null && tag.isConnected()) {
                tag.close();
            }
        } catch (Throwable e) {
            AuditEvent.logException(e);
        }
    }

    public static NfcTag readCardTagBasic(Intent intent) throws TagLostException {
        byte[] selectCommand = new byte[] {0, (byte)164, 4, 12, 7, (byte)210, 118, 0, 0, (byte)133, 1, 1, 0};
        byte[] readCommand = new byte[] {(byte)144, (byte)173, 0, 0, 7, 2, 0, 0, 0, 0, 0, 0, 0};

        IsoDep tag = null;
        try {
            Tag card = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (card == null) {
                return null;
            }

            tag = IsoDep.get(card);

            if (tag == null) {
                return null;
            }

            // Limits each transceive to 1000 ms.
            tag.setTimeout(1000);
            tag.connect();

            // Select tag.
            byte[] response = tag.transceive(selectCommand);

            // Only an exact two-byte reply of 0x90 0x00, the ISO 7816 success status, lets the
            // read go on.
            if (response == null || response.length != 2 || response[0] != (byte)0x90 || response[1] != (byte)0x00) {
                return null;
            }

            // Read data from tag.
            response = tag.transceive(readCommand);

            // Replies of 20 bytes or fewer are rejected.
            if (response == null || response.length <= 20) {
                return null;
            }

            // Takes the eight bytes after the first one as the card number, rendered in hex.
            byte[] pan = Arrays.copyOfRange(response, 1, 9);

            NfcTag ret = new NfcTag();
            ret.setCardNumber(ViewUtils.bytesToHex(pan));
            ret.markAsBasicTag();

            return ret;
        } catch (TagLostException lost) {
            // Rethrown so the caller can ask for the card again; the finally block still closes
            // the tag.
            throw lost;
        } catch (IOException err) {
            // Other I/O errors are logged, and the method ends with null.
            ViewUtils.logError(err);
        } finally {
            closeQuietly(tag);
        }

        return null;
    }

    /**
     * Errors while taking the tag from the intent are logged and return null. Unlike
     * readCardTagBasic, no transceive timeout is set here.
     */
    public static NfcTag readNfcTag(Intent intent) throws TagLostException {
        IsoDep tag;

        try {
            Tag card = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (card == null) {
                return null;
            }

            tag = IsoDep.get(card);
        } catch (Exception ex) {
            AuditEvent.logException(ex);
            ViewUtils.logError(ex);
            return null;
        }

        if (tag == null) {
            return null;
        }

        try {
            tag.connect();

            NfcTag ret;

            IsoDepChannel channel = new IsoDepChannel();
            channel.setIsoDep(tag);

            CardParser cp = new CardParser(channel, true);

            CardInfo ci = cp.parseCard();

            // A card without a PAN counts as unreadable.
            if (TextUtils.isEmpty(ci.getPan())) {
                return null;
            }

            ret = new NfcTag();
            ret.markAsEmvCard();
            ret.setCardNumber(ci.getPan());

            // Expiry date comes as "MM/YY" and is stored as "20YYMM".
            String[] ymd = ci.getExpiryDate().split("/");
            // For example, "09/27" splits into "09" and "27" and becomes "202709".
            ret.setExpiryDate( "20" + ymd[1] + ymd[0]);

            // The cardholder name field wins over the track data name. First and last names are
            // then appended when both exist, joined by single spaces, so "A B" plus "C" and "D"
            // gives "A B C D".
            String name = "";

            if (!TextUtils.isEmpty(ci.getCardholderName())) {
                name = ci.getCardholderName();
            } else if (!TextUtils.isEmpty(ci.getTrackData().getHolderName())) {
                name = ci.getTrackData().getHolderName();
            }

            if (!TextUtils.isEmpty(ci.getFirstName()) && !TextUtils.isEmpty(ci.getLastName())) {
                if (!TextUtils.isEmpty(name)) {
                    name += " ";
                }

                name += ci.getFirstName() + " " + ci.getLastName();
            }

            ret.cardHolder = name;

            return ret;
        } catch (TagLostException tle) {
            ViewUtils.logError(tle);
            throw tle;
        } catch (IOException e) {
            // Other I/O errors are logged and lead to the null return below.
            ViewUtils.logError(e);
            ViewUtils.noopLog(e.getMessage());

        } finally {
            closeQuietly(tag);
        }

        return null;
    }
}
