package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;
import stubs.host.HostRunner;

/**
 * The rules the sign-up and sign-in screens apply: phone numbers, typed passwords, resending the
 * code, and the lock after half an hour away.
 */
@RunWith(HostRunner.class)
public class OnboardingRulesTest {
    private static final String PHONE = "359881234567";

    @Before
    public void setUp() throws Exception {
        Screens.useBackend();
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    /** Registration with a typed password: the automatic one switched off on the phone screen. */
    private static AuthFragment toTypedPasswordRegistration(Screens s) {
        s.toPhoneEntry();
        s.enterNumber("881234567", false);
        return s.waitFor(AuthFragment.class);
    }

    @Test
    public void onlyANumberOfAMobileLengthEnablesNext() {
        Screens s = Screens.start();
        s.toPhoneEntry();
        EditText phone = s.view(ViewIds.phoneInput);
        CommonButton next = s.view(ViewIds.nextButton);
        // after the spinner's dial code 359: too short, a mobile number, too long
        phone.setText("8812345");
        assertFalse(next.isEnabled());
        phone.setText("881234567");
        assertTrue(next.isEnabled());
        phone.setText("8812345678");
        assertFalse(next.isEnabled());
    }

    @Test
    public void aTypedPasswordNeedsSevenCharactersWithALetterADigitAndASpecialOne() {
        Screens s = Screens.start();
        toTypedPasswordRegistration(s);
        Matcher code = Pattern.compile("\\d{6}").matcher(BackendServer.lastSmsTo(PHONE));
        assertTrue(code.find());
        ((CommonMaskedNumber) s.view(ViewIds.authSmsCode)).fillMask(code.group());
        CommonPassword password = s.view(ViewIds.authPassword1);
        CommonPassword repeated = s.view(ViewIds.authPassword2);
        for (String refused : new String[]{"abcdefg1", "abc12!", "abcd 12!", "1234567!"}) {
            Screens.idle(3000);
            password.setText(refused);
            repeated.setText(refused);
            s.click(ViewIds.authSubmitButton);
            assertTrue(refused, s.shows(StringIds.passwordFormatError));
        }
        password.setText("abcd12!");
        repeated.setText("abcd12!");
        s.click(ViewIds.authSubmitButton);
        // the backend took the code and the password: the PIN is set next
        s.waitFor(FingerprintPinFragment.class);
    }

    @Test
    public void theCodeCanBeSentAgainAMinuteAfterTheLastOne() {
        Screens s = Screens.start();
        toTypedPasswordRegistration(s);
        CommonButton resend = s.view(ViewIds.authResendButton);
        String label = s.activity.getString(StringIds.resendLabel);
        Screens.waitUntil(() -> resend.getText().startsWith(label + " (5"));
        assertFalse(resend.isEnabled());

        // the code was last asked for 61 s ago
        long asked = System.currentTimeMillis() - 61000;
        SecurePreferences.putLong2("lastOtpTime", asked);
        Screens.waitUntil(resend::isEnabled);
        assertEquals(label, resend.getText());
        s.click(ViewIds.authResendButton);
        assertFalse(resend.isEnabled());
        Screens.waitUntil(() -> SecurePreferences.getLong2("lastOtpTime") > asked + 60000);
        Screens.waitUntil(() -> resend.getText().startsWith(label + " (5"));
        assertFalse(resend.isEnabled());
    }

    @Test
    public void halfAnHourAwayLocksTheAppWithThePin() {
        ClientSettings.getInstance().autoSelectSingleCity();
        SecurePreferences.putBoolean2("tmpIsOldSelectionChecked", true);
        SecurePreferences.putString2("loginClean", PHONE);
        SecurePreferences.getInstance().setPacketPassword("QWE47rty#!");
        SecurePreferences.getInstance().setPacketInternalName("2468");
        Screens s = Screens.start();
        s.waitFor(FingerprintPinFragment.class);
        s.press(ViewIds.PIN_KEYPAD, "2468");
        s.waitFor(MainFragment.class);

        // back after 29 minutes: still open
        s.controller.pause().stop();
        SecurePreferences.putLong2("pauseMillis", System.currentTimeMillis() - 29 * 60000);
        s.controller.start().resume();
        Screens.idle(500);
        assertTrue(s.current() instanceof MainFragment);

        // back after 31 minutes: the PIN again
        s.controller.pause().stop();
        SecurePreferences.putLong2("pauseMillis", System.currentTimeMillis() - 31 * 60000);
        s.controller.start().resume();
        s.waitFor(FingerprintPinFragment.class);
    }
}
