package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.LocaleFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubs.host.AppStart;
import stubs.host.HostRunner;

/** The app's start from its launcher activity, as issue 6 asks. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        AppUser.newProcess();
    }

    @Test
    public void freshInstallOpensTheLanguageScreen() throws Exception {
        AppUser.newProcess();
        AppStart app = new AppStart();
        app.launch();
        assertTrue(app.describe(), app.waitFor(LocaleFragment.class, 20));
    }

    @Test
    public void registeredUserUnlocksWithPinIntoTheFirstDrawerScreen() throws Exception {
        AppUser.registeredWithPin();
        AppStart app = AppUser.unlocked();
        assertEquals("[MainFragment, TilesFragment]", app.fragments().toString());
        // the profile sync found the configured city among the backend's fields (J12)
        assertEquals("11", String.valueOf(App.get("cityServerId")));
    }
}
