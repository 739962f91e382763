package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class OnboardingTest {
    private static final String PHONE = "359881234567";

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    private static String smsCode(String phone) {
        Matcher m = Pattern.compile("\\d{6}").matcher(BackendServer.lastSmsTo(phone));
        assertTrue(m.find());
        return m.group();
    }

    @Test
    public void aNewNumberRegistersWithTheSmsCodeAndSetsAPin() throws Exception {
        Screens.useBackend();
        Screens s = Screens.start();
        // The boot receiver is off until a session starts
        assertTrue(bootReceivers(s).isEmpty());
        s.toPhoneEntry();
        s.enterNumber("881234567", true);
        s.waitFor(SmsPasswordFragment.class);
        s.press(ViewIds.SMS_PIN_KEYPAD, smsCode(PHONE));
        s.waitFor(FingerprintPinFragment.class);
        // set-up asks for a new PIN and no fingerprint
        assertNotNull(Screens.findText(s.activity.getWindow().getDecorView(), "Set a PIN", TextView.class));
        assertFalse(s.view(ViewIds.FINGERPRINT_VIEW).isShown());
        s.setPin("2468");
        Screens.waitUntil(() -> App.getPassword() != null);

        assertEquals(PHONE, SecurePreferences.getString2("loginClean"));
        assertEquals(App.getPassword(), SecurePreferences.getInstance().getPacketPassword());
        assertTrue(SecurePreferences.getInstance().matchesInternalName("2468"));
        s.waitFor(MainFragment.class);
        assertEquals(1, bootReceivers(s).size());
    }

    private static List<?> bootReceivers(Screens s) {
        return s.activity.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(s.activity.getPackageName()), 0);
    }

    @Test
    public void aStoredUserUnlocksWithThePin() throws Exception {
        Screens.useBackend();
        ClientSettings.getInstance().autoSelectSingleCity();
        SecurePreferences.putBoolean2("tmpIsOldSelectionChecked", true);
        SecurePreferences.putString2("loginClean", PHONE);
        SecurePreferences.getInstance().setPacketPassword("QWE47rty#!");
        SecurePreferences.getInstance().setPacketInternalName("2468");

        Screens s = Screens.start();
        s.waitFor(FingerprintPinFragment.class);
        // the phone has no fingerprint sensor: the stored PIN is asked for
        assertNotNull(Screens.findText(s.activity.getWindow().getDecorView(), "Enter the PIN", TextView.class));
        assertFalse(s.view(ViewIds.FINGERPRINT_VIEW).isShown());
        s.press(ViewIds.PIN_KEYPAD, "1357");
        assertTrue(s.shows(StringIds.WRONG_PIN));
        assertNull(App.getPassword());
        Screens.idle(3000);
        s.press(ViewIds.PIN_KEYPAD, "2468");
        Screens.waitUntil(() -> App.getPassword() != null);
        assertEquals("QWE47rty#!", App.getPassword());
        s.waitFor(MainFragment.class);
    }

    @Test
    public void anEmptyPhoneFieldAndAWrongSmsCodeAreRefused() throws Exception {
        Screens.useBackend();
        Screens s = Screens.start();
        s.toPhoneEntry();
        s.click(ViewIds.nextButton);
        assertTrue(s.shows(StringIds.invalidPhone));
        s.waitFor(PhoneEntryFragment.class);
        assertNull(BackendServer.lastSmsTo(PHONE));

        s.enterNumber("881234567", true);
        s.waitFor(SmsPasswordFragment.class);
        String wrong = smsCode(PHONE).startsWith("1") ? "222222" : "111111";
        s.press(ViewIds.SMS_PIN_KEYPAD, wrong);
        Screens.waitUntil(() -> s.shows(StringIds.ERROR_SMS));
        s.waitFor(SmsPasswordFragment.class);
        assertEquals("", SecurePreferences.getString2("loginClean"));
    }

    @Test
    public void connectionSettingsSwitchTheHost() {
        Screens s = Screens.start();
        PhoneEntryFragment phoneEntry = s.toPhoneEntry();
        // the hidden menu: the header label held five times, then its icon three times
        for (int i = 0; i < 5; i++) {
            s.view(ViewIds.headerLabel).performLongClick();
        }
        for (int i = 0; i < 3; i++) {
            s.view(ViewIds.headerIcon).performLongClick();
        }
        Screens.idle(100);
        s.click(ViewIds.headerActionButton);
        s.chooseMenuItem(StringIds.menuConnectionSettings);

        ConnectionSettingsDialog dialog = (ConnectionSettingsDialog) phoneEntry.getChildFragmentManager().findFragmentByTag("DialogUrl");
        View form = dialog.requireView();
        ((Switch) form.findViewById(ViewIds.connectionEnable)).setChecked(true);
        ((CommonText) form.findViewById(ViewIds.connectionServerInput)).setText(BackendServer.url() + "/");
        ((CommonText) form.findViewById(ViewIds.connectionClientInput)).setText(BackendServer.CLIENT_ID);
        ((CommonText) form.findViewById(ViewIds.connectionSecretInput)).setText(BackendServer.CLIENT_SECRET);
        form.findViewById(ViewIds.connectionSave).performClick();
        Screens.idle(100);
        assertEquals(BackendServer.url(), ClientSettings.getInstance().getHostUrl());

        // the number check now reaches the backend on this machine
        s.enterNumber("881234567", true);
        s.waitFor(SmsPasswordFragment.class);
        assertNotNull(BackendServer.lastSmsTo(PHONE));
    }

    @Test
    public void aRegisteredNumberLogsInWithItsPasswordAndSetsAPin() throws Exception {
        Screens.useBackend();
        Screens.registerElsewhere(PHONE, "Transit#2024");
        Screens s = Screens.start();
        s.toPhoneEntry();
        s.enterNumber("881234567", false);
        s.waitFor(PinLoginFragment.class);
        ((CommonPassword) s.view(ViewIds.pin_password)).setText("Transit#2025");
        s.click(ViewIds.pin_login_button);
        Screens.waitUntil(() -> s.shows(StringIds.invalid_credentials_error));
        ((CommonPassword) s.view(ViewIds.pin_password)).setText("Transit#2024");
        s.click(ViewIds.pin_login_button);
        s.setPin("1357");
        Screens.waitUntil(() -> "Transit#2024".equals(App.getPassword()));
        assertEquals(PHONE, SecurePreferences.getString2("loginClean"));
    }

    @Test
    public void anotherLanguageIsKeptAndTheAppRestartsInItAtTheCountryStep() throws Exception {
        Screens.useBackend();
        Screens s = Screens.start();
        s.waitFor(LocaleFragment.class);
        ((SpinnerString) s.view(ViewIds.localeSpinner)).select(DateFormatUtils.toLocaleItem("bg"));
        s.click(ViewIds.localeApply);
        assertEquals("bg", SecurePreferences.getString2("locale"));
        assertTrue(s.activity.isFinishing());

        Screens restarted = Screens.start(shadowOf(s.activity).getNextStartedActivity());
        assertEquals("bg", restarted.activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // the language is chosen: this start goes on at the country, here the licence pages, in Bulgarian
        restarted.waitFor(AssetPageFragment.class);
        assertNotNull(Screens.findText(restarted.activity.getWindow().getDecorView(), "Приемам условията", TextView.class));
    }

    @Test
    public void aLockedAccountIsRestoredWithAnSmsCodeAndANewPassword() throws Exception {
        Screens.useBackend();
        Screens.registerElsewhere(PHONE, "Transit#2024");
        String registrationSms = BackendServer.lastSmsTo(PHONE);
        Screens s = Screens.start();
        s.toPhoneEntry();
        s.enterNumber("881234567", false);
        s.waitFor(PinLoginFragment.class);
        // the third wrong password locks the account; the app offers to restore it
        for (int i = 0; i < 3; i++) {
            ((CommonPassword) s.view(ViewIds.pin_password)).setText("Wrong#" + i);
            s.click(ViewIds.pin_login_button);
            Screens.waitUntil(() -> ((CommonButton) s.view(ViewIds.pin_login_button)).isEnabled() || ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.waitFor(AuthFragment.class);
        Screens.waitUntil(() -> BackendServer.lastSmsTo(PHONE) != null && !BackendServer.lastSmsTo(PHONE).equals(registrationSms));
        ((CommonMaskedNumber) s.view(ViewIds.authSmsCode)).fillMask(smsCode(PHONE));
        ((CommonPassword) s.view(ViewIds.authPassword1)).setText("Renewed#7");
        ((CommonPassword) s.view(ViewIds.authPassword2)).setText("Renewed#7");
        s.click(ViewIds.authSubmitButton);
        s.setPin("1357");
        Screens.waitUntil(() -> "Renewed#7".equals(App.getPassword()));
    }
}
