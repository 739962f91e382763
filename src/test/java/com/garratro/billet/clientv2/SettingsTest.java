/*
 * Turns on the transliteration switch in settings and checks two things: the preference is stored,
 * and a route cached locally beforehand is gone.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

/** Settings offer the map's options when the menu has the map; transliteration drops the cached routes. */
@RunWith(HostRunner.class)
public class SettingsTest {

    @After
    public void leave() throws Exception {
        RegisteredUser.leave();
    }

    @Test
    public void switchingTransliterationOnDropsTheCachedRoutes() throws Exception {
        MainScreen app = new MainScreen();
        // A single cached route, so a count of zero afterwards shows the switch removed it.
        App.getBoxStore().boxFor(RouteDto.class).put(new RouteDto(0, "94", "bus"));
        SettingsFragment settings = app.open(R.string.action_drawer_settings, SettingsFragment.class);
        View transliterate = settings.requireView().findViewById(R.id.f_settings_switch_transliterate);
        // isShown holds only if the switch and all its ancestors are visible, so a hidden switch
        // fails here rather than at the click.
        assertTrue(transliterate.isShown());
        click(transliterate);
        assertTrue(SecurePreferences.getBoolean2("mapTransliterate"));
        assertEquals(0, App.getBoxStore().boxFor(RouteDto.class).count());
    }
}
