/*
 * Builds ClientSettings around an inline config through reflection and checks three things: how
 * city values layer over country and base values, which cities count as complete, and how licence
 * assets are validated. A host override stored in SecurePreferences is expected to win over the
 * config, and it is switched back off afterwards.
 */
package com.garratro.billet.commonlib.model.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ClientSettingsTest {
    /** A fresh ClientSettings holding the given config in place of the shipped one. */
    private static ClientSettings withConfig(String json) throws Exception {
        // The constructor is private, so reflection is used to make an instance apart from the one
        // getInstance() returns.
        Constructor<ClientSettings> constructor = ClientSettings.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        ClientSettings settings = constructor.newInstance();
        set(settings, "citiesByCountry", null);
        // The city table is set to null first; the private parseSettings then reads the given JSON
        // into the private settings field.
        Method parse = ClientSettings.class.getDeclaredMethod("parseSettings", String.class);
        parse.setAccessible(true);
        parse.invoke(settings, json);
        // Copying the parsed settings into activeSettings makes the getters read this config.
        Field parsed = ClientSettings.class.getDeclaredField("settings");
        parsed.setAccessible(true);
        set(settings, "activeSettings", parsed.get(settings));
        return settings;
    }

    private static void set(ClientSettings settings, String name, Object value) throws Exception {
        Field field = ClientSettings.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(settings, value);
    }

    @Test
    public void cityLayersOverCountryAndBase() throws Exception {
        ClientSettings settings = withConfig(
                "{hostUrl:'https://base',hostAuthKey:'k',colorAccent:'#112233',cityServerId:'0',countries:["
                + "{isoCode:'BG',colorAccent:'#445566',locationLat:1.5,locationLng:2.5,cities:["
                + "{nameLocal:'София',nameEng:'Sofia',cityServerId:'7',hostUrl:'https://city'}]}]}");
        // Before any city is selected, no currency is known.
        assertNull(settings.getCurrency());
        // The city key is "nameEng / nameLocal". The host URL then comes from the city, the auth
        // key from the base, and the accent and location from the country; '#445566' reads back as
        // the opaque 0xff445566.
        settings.selectCity("BG", "Sofia / София");
        assertEquals("https://city", settings.getHostUrl());
        assertEquals("k", settings.getHostAuthKey());
        assertEquals("7", settings.getCityServerId());
        assertEquals(0xff445566, settings.getAccentColor());
        assertEquals(1.5, settings.getLocation().latitude, 0);
        assertEquals("BGN", settings.getCurrency());

        // With the override enabled, its URL replaces the selected city's host.
        SecurePreferences.putString2("overrideHostUrl", "https://localhost:9443");
        SecurePreferences.putBoolean2("overrideHostEnable", true);
        try {
            assertEquals("https://localhost:9443", settings.getHostUrl());
        } finally {
            // the preferences object outlives the test in the process-wide singleton
            SecurePreferences.putBoolean2("overrideHostEnable", false);
        }
    }

    @Test
    public void onlyCompleteCitiesAreOffered() throws Exception {
        ClientSettings settings = withConfig("{hostUrl:'https://base',countries:["
                + "{isoCode:'BG',hostAuthKey:'k',cities:["
                + "{nameLocal:'Варна',nameEng:'Varna',locationLat:43.2,locationLng:27.9},"
                + "{nameLocal:'Бургас',nameEng:'Burgas',locationLat:42.5},"
                + "{nameEng:'Ruse',locationLat:43.8,locationLng:25.9}]},"
                + "{isoCode:'RO',cities:[{nameLocal:'Iași',nameEng:'Iasi',locationLat:47.1,locationLng:27.6}]}]}");
        // Burgas lacks locationLng and Ruse lacks nameLocal, so only Varna is offered. RO's one
        // city has all four fields, yet the country gets null; unlike BG, RO has no hostAuthKey,
        // and neither does the base.
        assertEquals(Collections.singletonList("Varna / Варна"), settings.getCityNames("BG"));
        assertNull(settings.getCityNames("RO"));
    }

    @Test
    public void licenceAssetsNeedThreeFieldsAndATwoLetterLanguage() throws Exception {
        // The shipped config's first licence entry is the English page.
        assertEquals("license_en.html", ClientSettings.getInstance().getCountryList().get(0).first);
        // All three fields are present, but the language 'eng' has three letters, so the asset is
        // dropped and the list is empty.
        assertTrue(withConfig("{licenseAssets:'a.html,eng,BG',countries:[]}").getLicenseAssets().isEmpty());
    }
}
