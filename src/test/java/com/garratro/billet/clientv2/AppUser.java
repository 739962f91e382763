package com.garratro.billet.clientv2;

import com.garratro.billet.commonlib.FingerprintPinFragment;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import org.robolectric.shadows.ShadowLog;

import stubs.backend.BackendServer;
import stubs.host.AppStart;
import stubs.host.HostLifecycle;

/**
 * Test helper for the app run whole from its launcher (AppStart): a RegisteredUser who also set a
 * PIN in the app, as onboarding leaves it, and the unlock by taps on the PIN keypad.
 */
final class AppUser {

    static final String PIN = "1234";

    private AppUser() {
    }

    /** A new start of the app's process (the host does the same after each test). */
    static void newProcess() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        HostLifecycle.endProcess();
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
