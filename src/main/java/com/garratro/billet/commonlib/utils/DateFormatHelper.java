package com.garratro.billet.commonlib.utils;

import java.util.Date;

/**
 * Date display for the ticket cards; the same form as {@link DateFormatUtils#formatDate(Date)}.
 */
public final class DateFormatHelper {
    private DateFormatHelper() {
    }

    public static String format(Date date) {
        return DateFormatUtils.formatDate(date);
    }
}
