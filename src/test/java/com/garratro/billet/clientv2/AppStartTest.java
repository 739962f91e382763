package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.FingerprintPinFragment;
import com.garratro.billet.commonlib.LocaleFragment;
import com.garratro.billet.commonlib.model.settings.ClientSettings;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubs.host.AppStart;
import stubs.host.HostRunner;

/** The app's start from its launcher activity, as issue 6 asks; J11 a city that requires a bank card. */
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

    @Test
    public void aCityThatRequiresABankCardAsksForOneBeforeTheMainScreen() throws Exception {
        AppUser.registeredWithPin();
        // a config whose city asks every user for a bank card (J11)
        Field base = ClientSettings.class.getDeclaredField("settings");
        base.setAccessible(true);
        Object settings = base.get(ClientSettings.getInstance());
        Field required = settings.getClass().getDeclaredField("requireBankCard");
        required.setAccessible(true);
        required.set(settings, true);
        AppStart app = new AppStart();
        app.launch();
        assertTrue(app.describe(), app.waitFor(FingerprintPinFragment.class, 20));
        for (char digit : AppUser.PIN.toCharArray()) {
            MainScreen.click(MainScreen.withText(app.activity().getWindow().getDecorView(), String.valueOf(digit)));
        }
        // the backend holds no card of the user (B2), so the card screen opens
        assertTrue(app.describe(), app.waitFor(CardNewFragment.class, 20));
    }
}
