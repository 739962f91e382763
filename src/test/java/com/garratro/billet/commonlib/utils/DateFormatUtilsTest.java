package com.garratro.billet.commonlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class DateFormatUtilsTest {
    @Test
    public void serverDatesRoundTripInEveryAcceptedForm() throws Exception {
        Date date = new Date(1740818400123L);
        assertEquals(date, DateFormatUtils.parse(DateFormatUtils.format(date)));
        assertEquals(DateFormatUtils.parse("2025-03-01T08:40:00.000Z"), DateFormatUtils.parse("2025-03-01T10:40:00+0200"));
        assertEquals(DateFormatUtils.parse("2025-03-01T00:00:00"), DateFormatUtils.parse(DateFormatUtils.formatDate(date)));
        assertThrows(ParseException.class, () -> DateFormatUtils.parse("01.03.2025"));
        assertThrows(ParseException.class, () -> DateFormatUtils.parse("2025-03-01T10:40:00+0200 trailing"));
    }
}
