package com.garratro.billet.commonlib.card.parser;

import com.garratro.billet.commonlib.card.channel.IsoDepChannel;
import com.garratro.billet.commonlib.card.model.CardInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the public data of an EMV payment card: selects the payment environment (PPSE when
 * contactless, PSE otherwise), then each application it lists, starts the transaction (GET
 * PROCESSING OPTIONS) and reads the records its file locator names, until a card number is found.
 */
public class CardParser {

    private static final String PPSE = "2PAY.SYS.DDF01";
    private static final String PSE = "1PAY.SYS.DDF01";

    private final IsoDepChannel channel;
    private final boolean contactless;

    public CardParser(IsoDepChannel channel, boolean contactless) {
        this.channel = channel;
        this.contactless = contactless;
    }

    /**
     * The fields the card did not give stay null.
     */
    public CardInfo parseCard() throws IOException {
        CardInfo info = new CardInfo();
        for (byte[] aid : listApplications()) {
            readApplication(aid, info);
            if (info.getPan() != null) {
                break;
            }
        }
        return info;
    }

    /**
     * AIDs (tag 4F) from the environment's answer, or from the records of its directory file
     * (tag 88) when the answer lists none.
     */
    private List<byte[]> listApplications() throws IOException {
        byte[] answer = select((contactless ? PPSE : PSE).getBytes(StandardCharsets.US_ASCII));
        if (answer == null) {
            return new ArrayList<>();
        }
        List<byte[]> aids = Tlv.findAll(answer, 0x4F);
        byte[] sfi = Tlv.find(answer, 0x88);
        if (aids.isEmpty() && sfi != null && sfi.length == 1) {
            for (int record = 1; record <= 16; record++) {
                byte[] data = readRecord(sfi[0] & 0x1F, record);
                if (data == null) break;
                aids.addAll(Tlv.findAll(data, 0x4F));
            }
        }
        return aids;
    }

    private void readApplication(byte[] aid, CardInfo info) throws IOException {
        byte[] fci = select(aid);
        if (fci == null) {
            return;
        }
        byte[] gpo = getProcessingOptions(Tlv.find(fci, 0x9F38));
        if (gpo == null) {
            return;
        }
        extract(gpo, info);
        byte[] afl;
        byte[] format1 = Tlv.find(gpo, 0x80);
        if (format1 != null && format1.length > 2) {
            // format 1: the application interchange profile (2 bytes), then the file locator
            afl = new byte[format1.length - 2];
            System.arraycopy(format1, 2, afl, 0, afl.length);
        } else {
            afl = Tlv.find(gpo, 0x94);
        }
        if (afl == null) {
            return;
        }
        // each entry: SFI << 3, first record, last record, records used for authentication
        for (int i = 0; i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
                byte[] data = readRecord(sfi, record);
                if (data != null) {
                    extract(data, info);
                }
            }
        }
    }

    /**
     * Card number (5A), expiry (5F24), holder name (5F20), track 2 equivalent (57, 9F6B) and
     * track 1 (56); the first value found is kept.
     */
    private static void extract(byte[] data, CardInfo info) {
        byte[] pan = Tlv.find(data, 0x5A);
        if (pan != null && info.getPan() == null) {
            info.setPan(trimPadding(toHex(pan)));
        }
        byte[] expiry = Tlv.find(data, 0x5F24);
        if (expiry != null && expiry.length >= 2 && info.getExpiryDate() == null) {
            String yymmdd = toHex(expiry);
            info.setExpiryDate(yymmdd.substring(2, 4) + "/" + yymmdd.substring(0, 2));
        }
        byte[] track2 = Tlv.find(data, 0x57);
        if (track2 == null) {
            track2 = Tlv.find(data, 0x9F6B);
        }
        if (track2 != null) {
            // PAN, separator D, YYMM, service code, discretionary data
            String track = toHex(track2).toUpperCase();
            int separator = track.indexOf('D');
            if (separator > 0) {
                if (info.getPan() == null) {
                    info.setPan(track.substring(0, separator));
                }
                if (info.getExpiryDate() == null && track.length() >= separator + 5) {
                    info.setExpiryDate(track.substring(separator + 3, separator + 5) + "/"
                            + track.substring(separator + 1, separator + 3));
                }
            }
        }
        byte[] name = Tlv.find(data, 0x5F20);
        if (name != null && info.getCardholderName() == null && info.getLastName() == null) {
            // "LAST/FIRST" is split; any other form is kept whole
            String holder = new String(name, StandardCharsets.US_ASCII).trim();
            int slash = holder.indexOf('/');
            if (slash >= 0) {
                info.setLastName(holder.substring(0, slash).trim());
                info.setFirstName(holder.substring(slash + 1).trim());
            } else if (!holder.isEmpty()) {
                info.setCardholderName(holder);
            }
        }
        byte[] track1 = Tlv.find(data, 0x56);
        if (track1 != null && info.getTrackData().getHolderName() == null) {
            // B<PAN>^<LAST/FIRST>^<YYMM>...
            String[] fields = new String(track1, StandardCharsets.US_ASCII).split("\\^");
            if (fields.length > 1) {
                String[] parts = fields[1].split("/");
                String holder = parts.length > 1 ? parts[1].trim() + " " + parts[0].trim() : fields[1].trim();
                info.getTrackData().setHolderName(holder.trim());
            }
        }
    }

    /**
     * The answer without its status word, or null unless the card answered 90 00.
     */
    private byte[] send(byte[] command) throws IOException {
        byte[] answer = channel.transceive(command);
        if (answer == null || answer.length < 2
                || answer[answer.length - 2] != (byte) 0x90 || answer[answer.length - 1] != 0x00) {
            return null;
        }
        byte[] data = new byte[answer.length - 2];
        System.arraycopy(answer, 0, data, 0, data.length);
        return data;
    }

    private byte[] select(byte[] name) throws IOException {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) name.length}, 0, 5);
        apdu.write(name, 0, name.length);
        apdu.write(0x00);
        return send(apdu.toByteArray());
    }

    private byte[] readRecord(int sfi, int record) throws IOException {
        return send(new byte[]{0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 0x04), 0x00});
    }

    /**
     * Answers the card's PDOL with this reader's terminal data: a zero amount in the country and
     * currency of Bulgaria, today's date and a random number; other requested data as zeros.
     */
    private byte[] getProcessingOptions(byte[] pdol) throws IOException {
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        for (int[] entry : Tlv.parseDol(pdol)) {
            byte[] value = new byte[entry[1]];
            byte[] known = terminalValue(entry[0]);
            if (known != null) {
                System.arraycopy(known, 0, value, 0, Math.min(known.length, value.length));
            }
            values.write(value, 0, value.length);
        }
        byte[] data = values.toByteArray();
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00, (byte) (data.length + 2), (byte) 0x83,
                (byte) data.length}, 0, 7);
        apdu.write(data, 0, data.length);
        apdu.write(0x00);
        return send(apdu.toByteArray());
    }

    private static byte[] terminalValue(int tag) {
        switch (tag) {
            case 0x9F66: // terminal transaction qualifiers: contactless EMV, online capable
                return new byte[]{0x30, 0x00, 0x40, 0x00};
            case 0x9F1A: // terminal country code
                return new byte[]{0x01, 0x00};
            case 0x5F2A: // transaction currency code
                return new byte[]{0x09, 0x75};
            case 0x9A: { // transaction date, YYMMDD
                Calendar now = Calendar.getInstance();
                return new byte[]{bcd(now.get(Calendar.YEAR) % 100), bcd(now.get(Calendar.MONTH) + 1),
                        bcd(now.get(Calendar.DAY_OF_MONTH))};
            }
            case 0x9F37: { // unpredictable number
                byte[] random = new byte[4];
                new SecureRandom().nextBytes(random);
                return random;
            }
            default:
                return null;
        }
    }

    private static byte bcd(int value) {
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static String trimPadding(String hex) {
        int end = hex.length();
        while (end > 0 && hex.charAt(end - 1) == 'F') {
            end--;
        }
        return hex.substring(0, end);
    }
}
