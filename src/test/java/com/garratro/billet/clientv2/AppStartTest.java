package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.transport.NfcTagReaderTest;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.FingerprintPinFragment;
import com.garratro.billet.commonlib.LocaleFragment;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.AppStart;
import stubs.host.HostRunner;

/** The app's start from its launcher activity, its update offer and one-time migration; a city that requires a bank card, read over NFC. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = NfcTagReaderTest.CardChip.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        RegisteredUser.leave();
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
        // the profile sync found the configured city among the backend's fields
        assertEquals("11", String.valueOf(App.get("cityServerId")));
    }

    @Test
    public void aCityThatRequiresABankCardAsksForOneBeforeTheMainScreen() throws Exception {
        AppUser.registeredWithPin();
        // a config whose city asks every user for a bank card
        Field base = ClientSettings.class.getDeclaredField("settings");
        base.setAccessible(true);
        Object settings = base.get(ClientSettings.getInstance());
        Field required = settings.getClass().getDeclaredField("requireBankCard");
        required.setAccessible(true);
        required.set(settings, true);
        MainScreen.nfcOn();
        AppStart app = new AppStart();
        app.launch();
        assertTrue(app.describe(), app.waitFor(FingerprintPinFragment.class, 20));
        for (char digit : AppUser.PIN.toCharArray()) {
            MainScreen.click(MainScreen.withText(app.activity().getWindow().getDecorView(), String.valueOf(digit)));
        }
        // the backend holds no card of the user, so the card screen opens
        assertTrue(app.describe(), app.waitFor(CardNewFragment.class, 20));
        // the user holds a bank card to the phone: its number fills the form, which is saved
        ActivityMain activity = (ActivityMain) app.activity();
        MainScreen.tapCard(activity, MainScreen.BANK_CARD);
        View form = MainScreen.shown(MainScreen.shown(activity.getSupportFragmentManager(), CardNewFragment.class)
                .getChildFragmentManager(), AddCardFragment.class).requireView();
        assertEquals("4111111111111111", ((CommonMaskedNumber) form.findViewById(R.id.c_addcard_pan)).getText());
        MainScreen.click(form.findViewById(R.id.c_addcard_btn_save));
        assertTrue(app.describe(), app.waitFor(MainFragment.class, 20));
    }

    @Test
    public void theLaunchDropsRetiredEventActionsAndStoresTheCardEmulationProbe() throws Exception {
        AppUser.registeredWithPin();
        // a phone with card emulation, and a log holding actions the app no longer lists
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        String[] actions = {"TAP", "REPAYMENT_ATTEMPT", "DEBIT"};
        for (int i = 0; i < actions.length; i++) {
            App.getBoxStore().boxFor(EventEntry.class).put(EventEntry.fromJson(new JSONObject().put("id", "" + (i + 1)).put("action", actions[i]), ""));
        }
        // the store has a newer version: the app offers it, and Update opens the app's store page
        FakeAppUpdateManager store = (FakeAppUpdateManager) AppUpdateManagerFactory.create(RuntimeEnvironment.getApplication());
        store.setUpdateAvailable(12070);
        AppStart app = new AppStart();
        app.launch();
        MainScreen.until("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(offer).getTitle().toString());
        MainScreen.click(offer.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=bg.dskmobile.citybydsk", page.getDataString());
        assertEquals("com.android.vending", page.getPackage());
        // updated, the app starts again and goes on
        store.setUpdateNotAvailable();
        app.launch();
        assertTrue(app.describe(), app.waitFor(FingerprintPinFragment.class, 20));
        assertEquals("[DEBIT]", App.getBoxStore().boxFor(EventEntry.class).getAll().stream().map(EventEntry::getAction).toList().toString());
        assertTrue(SecurePreferences.getBoolean2("nfcSupportCheckedEx"));
        assertTrue(SecurePreferences.getBoolean2("nfcSupported"));
    }
}
