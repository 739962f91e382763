package com.garratro.billet.clientv2;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;


import com.garratro.billet.clientv2.transport.NfcTagReaderTest;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.host.AppStart;

/**
 * Test setup: the app as onboarding leaves it for a registered user, started from its launcher and
 * unlocked with the PIN (AppUser), and touched through its views as the user touches them.
 */
final class MainScreen {

    final RegisteredUser user;
    final ActivityMain activity;

    MainScreen() throws Exception {
        user = AppUser.registeredWithPin();
        activity = (ActivityMain) AppUser.unlocked().activity();
    }

    /** A bank card's chip (NfcTagReaderTest.CardChip): no transport application, then its EMV records. */
    static final String[] BANK_CARD = Stream.concat(Stream.of("6A82"), Arrays.stream(NfcTagReaderTest.BANK_CARD)).toArray(String[]::new);

    /** A phone with NFC switched on (Robolectric's has none). */
    static void nfcOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /**
     * A card held to the phone while a screen holds NFC's foreground dispatch: the system hands its
     * tag to the activity. The test class shadows IsoDep with NfcTagReaderTest.CardChip.
     */
    static void tapCard(ActivityMain activity, String... chip) throws Exception {
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
        activity.onNewIntent(NfcTagReaderTest.tapped(chip).setAction(NfcAdapter.ACTION_TAG_DISCOVERED));
        AppStart.run(50);
    }

    MainFragment main() throws Exception {
        return shown(activity.getSupportFragmentManager(), MainFragment.class);
    }

    /** Opens a drawer entry by its title and waits for its screen. */
    <T extends Fragment> T open(int title, Class<T> screen) throws Exception {
        MainFragment main = main();
        tap(main.requireView(), activity.getString(title));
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

    /** Clicks what shows the text, a label inside a button or a row included. */
    static void tap(View root, String text) throws Exception {
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        click(view);
    }

    /** Picks a value of a labelled spinner as the user does, through its drop-down. */
    @SuppressWarnings("unchecked")
    static <T> void pick(View spinnerField, java.util.function.Predicate<T> which) throws Exception {
        android.widget.Spinner spinner = spinner(spinnerField);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (which.test((T) spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        AppStart.run(50);
    }

    static android.widget.Spinner spinner(View spinnerField) {
        return (android.widget.Spinner) find(spinnerField, android.widget.Spinner.class);
    }

    static View find(View root, Class<? extends View> type) {
        if (type.isInstance(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View view) throws Exception {
        view.performClick();
        AppStart.run(50);
    }

    static void type(View field, String text) {
        ((TextView) withText(field, null)).setText(text);
    }

    /**
     * The browser in a payment page dialog's WebView (the host has no web engine): it opens the
     * page, posting the form if there is one, and goes where the page sends it, which the dialog's
     * WebViewClient sees.
     */
    static void browse(WebView browser, String url, String form) throws Exception {
        Uri next = Uri.parse(RegisteredUser.call(form == null ? "GET" : "POST", url, null, form));
        // a request of which the clients read the address alone
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(MainScreen.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? next : null);
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, request);
        AppStart.run(50);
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
