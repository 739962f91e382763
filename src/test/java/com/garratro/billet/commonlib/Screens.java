package com.garratro.billet.commonlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Drives the sign-up and sign-in screens as a user would: the app is pointed at the stand-in
 * backend through its own connection settings, started as the launcher starts its activity, and
 * its screens are touched through their views. The main looper's clock runs while waiting, so
 * posted and delayed steps happen; network replies come on the app's own threads.
 */
final class Screens {
    final ActivityController<? extends BaseActivity> controller;
    final BaseActivity activity;

    private Screens(ActivityController<? extends BaseActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Sets a PIN on the PIN screen: typed, then typed again to confirm. */
    void setPin(String pin) {
        waitFor(FingerprintPinFragment.class);
        press(ViewIds.PIN_KEYPAD, pin);
        idle(1500);
        press(ViewIds.CONFIRM_PIN_KEYPAD, pin);
    }

    /** Points the app at the backend stand-in, as the connection settings dialog stores it. */
    static void useBackend() throws Exception {
        SecurePreferences.putBoolean2("overrideHostEnable", true);
        SecurePreferences.putString2("overrideHostUrl", BackendServer.start());
        SecurePreferences.putString2("overrideHostClient", BackendServer.CLIENT_ID);
        SecurePreferences.putString2("overrideHostSecret", BackendServer.CLIENT_SECRET);
    }

    /** A number signed up on another phone: registered at the backend with its SMS code and password. */
    static void registerElsewhere(String phone, String password) {
        AtomicReference<Object> sent = new AtomicReference<>();
        ApiClient.getInstance().checkRegistration(phone, (result, e) -> sent.set(result));
        waitUntil(() -> sent.get() != null);
        String code = BackendServer.lastSmsTo(phone).replaceAll("\\D", "");
        AtomicReference<ApiClient.StatusMessage> done = new AtomicReference<>();
        ApiClient.getInstance().confirmRegistration(code, phone, password, (result, e) -> done.set(result));
        waitUntil(() -> done.get() != null);
        if (!"OK".equals(done.get().status)) {
            throw new AssertionError(done.get().message);
        }
        ApiClient.getInstance().clearInstance();
    }

    /** Starts the app's activity as its launcher screen does. */
    static Screens start() {
        return start(null);
    }

    /** Starts the app's activity with the intent the app itself sent, e.g. to restart it. */
    static Screens start(Intent intent) {
        return new Screens(Robolectric.buildActivity(ActivityMain.class, intent).setup());
    }

    BaseFragment current() {
        return activity.currentFragment;
    }

    /** Waits (up to 20 s) until the current screen is one of the class and its view is up. */
    @SuppressWarnings("unchecked")
    <T extends BaseFragment> T waitFor(Class<T> screen) {
        try {
            waitUntil(() -> screen.isInstance(current()) && current().isResumed() && current().getView() != null);
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + screen.getSimpleName() + ", current " + current() + " resumed " + (current() == null ? null : current().isResumed() + " added " + current().isAdded() + " " + current().getLifecycle().getCurrentState()));
        }
        return (T) current();
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends View> T view(int id) {
        return current().requireView().findViewById(id);
    }

    void click(int id) {
        View view = view(id);
        view.performClick();
        idle(10);
    }

    /** Presses the keys of a keypad one by one. */
    void press(int keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            View key = findText(view(keypad), String.valueOf(digit));
            key.performClick();
            idle(10);
        }
    }

    /** Walks the language, licence and phone entry screens of a first start. */
    PhoneEntryFragment toPhoneEntry() {
        waitFor(LocaleFragment.class);
        click(ViewIds.localeApply);
        // the configuration has one city, so the licence pages come next
        waitFor(AssetPageFragment.class);
        ((CheckBox) view(ViewIds.asset_accept_check)).setChecked(true);
        click(ViewIds.asset_accept_button);
        return waitFor(PhoneEntryFragment.class);
    }

    /** Chooses the item of the popup menu that is open. */
    void chooseMenuItem(int title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (activity.getString(title).contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Types the number after the dial code 359 and presses Next, with the generated password or not. */
    void enterNumber(String number, boolean autoPassword) {
        ((Switch) view(ViewIds.autoPasswordSwitch)).setChecked(autoPassword);
        ((EditText) view(ViewIds.phoneInput)).setText(number);
        click(ViewIds.nextButton);
    }

    /** Whether a text view on the screen (a message bar included) shows the text. */
    boolean shows(int stringId) {
        idle(100);
        return findText(activity.getWindow().getDecorView(), activity.getString(stringId), TextView.class) != null;
    }

    static View findText(View view, String text) {
        return findText(view, text, Button.class);
    }

    static View findText(View view, String text, Class<? extends TextView> type) {
        if (type.isInstance(view) && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
