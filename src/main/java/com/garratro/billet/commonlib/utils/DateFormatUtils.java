package com.garratro.billet.commonlib.utils;

import android.content.Context;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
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

    /**
     * The app's languages: English and the local language of the country this build serves (the
     * config's countries and banners come in English and one local language).
     */
    private static final String[] LANGUAGES = {"en", "bg"};
    private static volatile String timePattern = "HH:mm";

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

    /** Times follow the device's 12 or 24 hour setting. */
    public static void initialize(Context context) {
        timePattern = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
    }

    public static String formatServerDate(Date date) {
        return formatDate(date);
    }

    public static Date parseServerDate(String text) throws ParseException {
        return parse(text);
    }

    /** A date as people read it here, e.g. "01.03.2025". */
    public static String formatDisplayDate(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
    }

    /** The day and month, e.g. "01.03": a chart's day group. */
    public static String formatDay(Date date) {
        return new SimpleDateFormat("dd.MM", Locale.getDefault()).format(date);
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat(timePattern, Locale.getDefault()).format(date);
    }

    public static String formatDateTime(Date date) {
        return formatDisplayDate(date) + " " + formatTime(date);
    }

    // Numbers and amounts

    /** The number with the given decimals, e.g. "12.50". */
    public static String formatDecimal(double value, int fractionDigits) {
        return String.format(Locale.US, "%." + fractionDigits + "f", value);
    }

    public static String formatNumber(double value, int fractionDigits) {
        return formatDecimal(value, fractionDigits);
    }

    public static String formatAmount(double amount, int fractionDigits) {
        return formatDecimal(amount, fractionDigits);
    }

    public static String formatAmountWithCurrency(double amount, int fractionDigits, String currency) {
        return formatAmount(amount, fractionDigits, currency);
    }

    public static String formatDecimalWithUnit(double value, int fractionDigits, String unit) {
        return formatAmount(value, fractionDigits, unit);
    }

    /** A whole number with thousands grouped, e.g. "12,345". */
    public static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    public static String formatInteger(long value) {
        return formatNumber(value);
    }

    public static String formatCount(int count) {
        return formatNumber(count);
    }

    /** A distance in metres: "850 m" under a kilometre, else kilometres, e.g. "1.2 km". */
    public static String formatDistance(long meters) {
        return meters < 1000 ? meters + " m" : formatDecimal(meters / 1000.0, 1) + " km";
    }

    /** A duration in milliseconds, grouped. */
    public static String formatDuration(long millis) {
        return formatNumber(millis);
    }

    // Languages: the spinners show each language's own name; "locale" stores its code.

    public static String[] getLanguages() {
        List<String> names = new ArrayList<>();
        for (String code : LANGUAGES) {
            names.add(getLanguageName(code));
        }
        return names.toArray(new String[0]);
    }

    public static String[] getLocaleItems() {
        return getLanguages();
    }

    /** The language's own name, e.g. "English" for "en"; null for a code the app doesn't have. */
    public static String getLanguageName(String code) {
        for (String language : LANGUAGES) {
            if (language.equals(code)) {
                Locale locale = new Locale(code);
                String name = locale.getDisplayLanguage(locale);
                return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            }
        }
        return null;
    }

    public static String toLocaleItem(String code) {
        return getLanguageName(code);
    }

    /** The code of a name that getLanguages gave; null for any other text. */
    public static String getLocaleCode(String name) {
        for (String code : LANGUAGES) {
            if (getLanguageName(code).equals(name)) {
                return code;
            }
        }
        return null;
    }

    public static String toLocaleCode(String name) {
        return getLocaleCode(name);
    }
}
