package com.garratro.billet.clientv2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.FingerprintPinFragment;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.host.AppStart;

/**
 * Test setup: the app as onboarding leaves it for a registered user (login, password, PIN,
 * licence, city), started the way ActivitySplash starts ActivityMain, unlocked with the PIN, and
 * touched through its views as the user touches them.
 */
final class MainScreen {

    final RegisteredUser user;
    final ActivityMain activity;

    MainScreen() throws Exception {
        user = new RegisteredUser();
        App.setPassword(null);
        SecurePreferences.getInstance().setPacketPassword(RegisteredUser.PASSWORD);
        SecurePreferences.getInstance().setPacketInternalName("2468");
        SecurePreferences.putBoolean2("licenseAccepted", true);
        SecurePreferences.putBoolean2("tmpIsOldSelectionChecked", true);
        ClientSettings.getInstance().autoSelectSingleCity();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FingerprintPinFragment pin = shown(activity.getSupportFragmentManager(), FingerprintPinFragment.class);
        for (char digit : "2468".toCharArray()) {
            click(withText(pin.requireView().findViewById(ViewIds.PIN_KEYPAD), String.valueOf(digit)));
        }
        shown(activity.getSupportFragmentManager(), MainFragment.class);
    }

    /** Opens a drawer entry by its title and waits for its screen. */
    <T extends Fragment> T open(int title, Class<T> screen) throws Exception {
        MainFragment main = shown(activity.getSupportFragmentManager(), MainFragment.class);
        View entry = withText(main.requireView(), activity.getString(title));
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        click(entry);
        return shown(main.getChildFragmentManager(), screen);
    }

    /** Waits until a fragment of the class is resumed in the manager, and returns it. */
    static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) throws Exception {
        until(type.getSimpleName(), () -> find(manager, type) != null && find(manager, type).isResumed());
        return find(manager, type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /** Picks an item of the popup menu on view. */
    static void choose(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        menu.dismiss();
    }

    /** Whether a text is on view in the activity, a message bar's included. */
    boolean says(int text, Object... args) {
        return withText(activity.getWindow().getDecorView(), activity.getString(text, args)) != null;
    }

    static void click(View view) throws Exception {
        view.performClick();
        AppStart.run(50);
    }

    static void type(View field, String text) {
        ((TextView) withText(field, null)).setText(text);
    }

    /** The first TextView under root showing the text (any editable one for null). */
    static View withText(View root, String text) {
        if (root instanceof TextView && (text == null ? root instanceof android.widget.EditText
                : text.contentEquals(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the app run until the condition holds, for up to 20 seconds. */
    static void until(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            AppStart.run(100);
        }
        fail("timed out waiting for " + what);
    }
}
