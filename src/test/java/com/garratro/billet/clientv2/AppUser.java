package com.garratro.billet.clientv2;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.FingerprintPinFragment;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowLog;

import stubs.backend.BackendServer;
import stubs.host.AppStart;

/**
 * Test helper for the app run whole from its launcher: a RegisteredUser who also set a PIN in the
 * app (as onboarding leaves it), the unlock by the PIN keypad, and taps on what the screens show.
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
        for (Class<?> type : new Class<?>[]{SecurePreferences.class, ClientSettings.class, ApiClient.class}) {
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
        for (char digit : PIN.toCharArray()) tap(app, String.valueOf(digit));
        if (!app.waitFor(TilesFragment.class, 20)) throw new AssertionError("no first screen: " + app.describe());
        return app;
    }

    /** Opens the drawer (as a swipe from the edge does) and picks the entry with this title. */
    static void drawer(AppStart app, int title) throws Exception {
        DrawerLayout drawer = app.activity().findViewById(R.id.ac_main_drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        AppStart.run(300);
        tap(app, app.activity().getString(title));
    }

    /** The shown view whose text is this. */
    static View find(AppStart app, String text) {
        List<View> found = new ArrayList<>();
        find(app.activity().getWindow().getDecorView(), text, found);
        if (found.isEmpty()) throw new AssertionError("nothing shows \"" + text + "\" on " + app.describe());
        return found.get(0);
    }

    /** Taps the shown view whose text is this (or its clickable row), as a finger would. */
    static void tap(AppStart app, String text) throws Exception {
        View target = find(app, text);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        AppStart.run(200);
    }

    /** The reply of one of the app's own BilletApi calls, e.g. what the backend holds now. */
    static String reply(Consumer<StringResultListener> call) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        call.accept((body, error) -> reply.set(error == null ? body : "error " + error.getCode()));
        for (int i = 0; i < 100 && reply.get() == null; i++) AppStart.run(100);
        return reply.get();
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }
}
