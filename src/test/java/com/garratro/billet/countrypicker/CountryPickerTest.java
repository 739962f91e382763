package com.garratro.billet.countrypicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class CountryPickerTest {
    @Test
    public void countriesCarryTheirDialCodesAndNumbersFindTheirCountry() {
        CountryPicker picker = new CountryPicker(RuntimeEnvironment.getApplication());
        assertEquals("+359", picker.getCountryByIso("bg").getDialCode());
        assertEquals("BG", picker.getCountryByPhone("359881234567").getCode());
        assertEquals("US", picker.getCountryByPhone("12025550123").getCode());
        assertNull(picker.getCountryByPhone("999"));

        List<Country> byDialCode = new CountryPicker.CountryPickerBuilder().sortBy(CountryPicker.SORT_BY_DIAL_CODE)
                .build().getAllCountries();
        assertEquals("+1", byDialCode.get(0).getDialCode());
    }
}
