package com.garratro.billet.clientv2;

import com.garratro.billet.clientv2.uzdash.DashboardStore;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.FingerprintPinFragment;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.shadows.ShadowLog;

import stubs.backend.BackendServer;
import stubs.host.AppStart;

/**
 * Test helper for the app run whole from its launcher (AppStart): a RegisteredUser who also set a
 * PIN in the app, as onboarding leaves it, and the unlock by taps on the PIN keypad.
 */
final class AppUser {

    static final String PIN = "1234";

    private AppUser() {
    }

    /**
     * A new start of the app's process: Robolectric gives each test a new application, but the
     * classes keep the singletons the test before left (settings, preferences, API client, login).
     * Called after each test too, so the tests that follow start clean.
     */
    static void newProcess() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        for (Class<?> type : new Class<?>[]{SecurePreferences.class, ClientSettings.class, ApiClient.class, DashboardStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        App.setPassword(null);
        App.setToken(null);
        // ActivitySplash names the lev's display symbol for the process
        Field names = CurrencyUnit.class.getDeclaredField("displayNames");
        names.setAccessible(true);
        ((Map<?, ?>) names.get(null)).clear();
    }

    /** On a backend with its starting data, a RegisteredUser whose PIN the app holds, as onboarding leaves it. */
    static RegisteredUser registeredWithPin() throws Exception {
        newProcess();
        BackendServer.stop();
        RegisteredUser user = new RegisteredUser();
        ClientSettings.getInstance().autoSelectSingleCity();
        SecurePreferences.putBoolean2("tmpIsOldSelectionChecked", true);
        SecurePreferences.putBoolean2("licenseAccepted", true);
        SecurePreferences.getInstance().setPacketPassword(RegisteredUser.PASSWORD);
        SecurePreferences.getInstance().setPacketInternalName(PIN);
        return user;
    }

    /** Starts the app from its launcher as the registered user and unlocks it on the PIN keypad. */
    static AppStart unlocked() throws Exception {
        AppStart app = new AppStart();
        app.launch();
        if (!app.waitFor(FingerprintPinFragment.class, 20)) throw new AssertionError("no PIN screen: " + app.describe());
        for (char digit : PIN.toCharArray()) {
            MainScreen.click(MainScreen.withText(app.activity().getWindow().getDecorView(), String.valueOf(digit)));
        }
        if (!app.waitFor(TilesFragment.class, 20)) throw new AssertionError("no first screen: " + app.describe());
        return app;
    }
}
