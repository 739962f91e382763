package com.garratro.billet.commonlib.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and amount formatting. The server exchanges ISO-8601 timestamps with a zone offset, e.g.
 * "2025-03-01T08:30:00.000+02:00"; parse also takes them without milliseconds, with "Z" or
 * "+0200", and plain dates "2025-03-01".
 */
public final class DateFormatUtils {
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String[] PARSE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private DateFormatUtils() {
    }

    /** A server timestamp. */
    public static String format(Date date) {
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(date);
    }

    /** A server timestamp or date; the whole text must match one form. */
    public static Date parse(String text) throws ParseException {
        for (String pattern : PARSE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    public static Date parseDate(String text) throws ParseException {
        return parse(text);
    }

    /** A calendar day, in the same form the server reads, e.g. "2025-03-01". */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** The month's stand-alone name, capitalised, with the year when withYear is set. */
    public static String formatMonth(Date date, boolean withYear) {
        String text = new SimpleDateFormat(withYear ? "LLLL yyyy" : "LLLL", Locale.getDefault()).format(date);
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** An amount in major units with the given decimals and currency, e.g. "12.50 BGN". */
    public static String formatAmount(double amount, int fractionDigits, String currency) {
        return String.format(Locale.US, "%." + fractionDigits + "f %s", amount, currency);
    }

    public static String formatPrice(double amount, int fractionDigits, String currency) {
        return formatAmount(amount, fractionDigits, currency);
    }
}
