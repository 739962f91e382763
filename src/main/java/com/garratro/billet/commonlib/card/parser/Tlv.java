package com.garratro.billet.commonlib.card.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV as EMV cards encode their records: tags of one or more bytes, lengths of one, two or
 * three bytes, constructed tags holding more TLV. Padding bytes 00 and FF between objects are
 * skipped.
 */
final class Tlv {

    private Tlv() {
    }

    /**
     * Value of the first object with this tag, searched depth first; null when absent.
     */
    static byte[] find(byte[] data, int tag) {
        List<byte[]> found = new ArrayList<>();
        collect(data, 0, data == null ? 0 : data.length, tag, found, true);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<byte[]> findAll(byte[] data, int tag) {
        List<byte[]> found = new ArrayList<>();
        collect(data, 0, data == null ? 0 : data.length, tag, found, false);
        return found;
    }

    /**
     * Tags and lengths of a data object list (PDOL), which holds no values.
     */
    static List<int[]> parseDol(byte[] dol) {
        List<int[]> entries = new ArrayList<>();
        int i = 0;
        while (dol != null && i < dol.length) {
            int tag = dol[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                while (i < dol.length) {
                    int next = dol[i++] & 0xFF;
                    tag = (tag << 8) | next;
                    if ((next & 0x80) == 0) break;
                }
            }
            if (i >= dol.length) break;
            entries.add(new int[]{tag, dol[i++] & 0xFF});
        }
        return entries;
    }

    private static boolean collect(byte[] data, int from, int to, int tag, List<byte[]> found, boolean first) {
        int i = from;
        while (i < to) {
            int b = data[i] & 0xFF;
            if (b == 0x00 || b == 0xFF) {
                i++;
                continue;
            }
            boolean constructed = (b & 0x20) != 0;
            int t = data[i++] & 0xFF;
            if ((t & 0x1F) == 0x1F) {
                while (i < to) {
                    int next = data[i++] & 0xFF;
                    t = (t << 8) | next;
                    if ((next & 0x80) == 0) break;
                }
            }
            if (i >= to) return false;
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < to; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (len < 0 || i + len > to) return false;
            if (t == tag) {
                byte[] value = new byte[len];
                System.arraycopy(data, i, value, 0, len);
                found.add(value);
                if (first) return true;
            } else if (constructed && collect(data, i, i + len, tag, found, first) && first) {
                return true;
            }
            i += len;
        }
        return false;
    }
}
