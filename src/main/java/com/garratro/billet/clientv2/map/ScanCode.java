/*
 * Parses a scanned string into a code, a label and a number. Text containing ';' must split into
 * exactly two non-empty parts. If the first part starts with a configured prefix that leaves a
 * non-empty code, the scan becomes a code plus number; otherwise the first part is kept whole as a
 * label. Text without ';' needs a prefix and yields a code with no number. Any failure returns
 * null.
 */
package com.garratro.billet.clientv2.map;

import android.text.TextUtils;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

/**
 * Scanned code: "prefix + code", "prefix + code;number" or "label;number".
 */
public class ScanCode {

    /**
     * code is null for labelled scans.
     */
    public final String code;
    /**
     * label is set only when no prefix matched.
     */
    public final String label;
    /**
     * number is null for prefix-only scans.
     */
    public final Long number;

    public ScanCode(String code, Long number, String label) {
        this.code = code;
        this.number = number;
        this.label = label;
    }

    /**
     * @param raw scan code string representation, if contains ';' try to split it by ';'
     *            otherwise try to lookup for valid prefix
     */

    public static ScanCode parse(String raw) {
        // Null or empty input gives null.
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        boolean hasQuotesValue = raw.contains(";");
        if (hasQuotesValue) {
            // split drops trailing empty strings, so "abc;" gives one part and returns null, and
            // "a;b;c" gives three parts and also returns null.
            String[] array = raw.split(";");
            if (array.length != 2) {
                return null;
            }
            String id = array[0];
            String number = array[1];
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(number)) {
                return null;
            }
            // Prefixes are tried in configured order, and the first one that leaves a non-empty
            // code wins.
            String[] raws = ClientSettings.getInstance().getQrPrefixes();
            if (raws != null) {
                for (String prefix : raws) {
                    if (!TextUtils.isEmpty(prefix)) {
                        if (array[0].startsWith(prefix)) {
                            String code = array[0].substring(prefix.length());
                            if (!TextUtils.isEmpty(code)) {
                                // A prefix match returns directly: with prefix "QR", "QR123;0"
                                // yields null because the number is not positive, and it does not
                                // fall back to a label.
                                return parsePrefixedNumber(code, array[1]);
                            }
                        }
                    }
                }
            }
            // With no prefix match, the whole first part is the label: "QR;5" gives label "QR" and
            // number 5, because the code after the prefix was empty.
            return parseLabelledNumber(array[0], array[1]);
        } else {
            return parsePrefixed(raw);
        }
    }

    private static ScanCode parsePrefixedNumber(String code, String numberStr) {
        try {
            long number = Long.parseLong(numberStr);
            // The number must parse as a long and be positive; "x" or "-3" gives null.
            if (!TextUtils.isEmpty(code) && number > 0) {
                return new ScanCode(code, number, null);
            }
        } catch (NumberFormatException e) { // NOPMD
        }
        return null;
    }

    private static ScanCode parseLabelledNumber(String label, String numberStr) {
        try {
            long number = Long.parseLong(numberStr);
            if (!TextUtils.isEmpty(label) && number > 0) {
                return new ScanCode(null, number, label);
            }
        } catch (NumberFormatException e) { // NOPMD
        }
        return null;
    }

    /**
     * With prefix "QR", "QR123" gives code "123"; a bare "QR" or an unprefixed string gives null.
     */
    private static ScanCode parsePrefixed(String raw) {
        String[] raws = ClientSettings.getInstance().getQrPrefixes();
        if (raws != null) {
            for (String prefix : raws) {
                if (!TextUtils.isEmpty(prefix)) {
                    if (raw.startsWith(prefix)) {
                        String code = raw.substring(prefix.length());
                        if (!TextUtils.isEmpty(code)) {
                            return new ScanCode(code, null, null);
                        }
                    }
                }
            }
        }
        return null;
    }
}
