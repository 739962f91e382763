package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.garratro.billet.commonlib.prefs.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class OnboardingTest {
    private static final String PHONE = "359881234567";

    @Before
    public void setUp() throws Exception {
        Screens.useBackend();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    private static String smsCode(String phone) {
        Matcher m = Pattern.compile("\\d{6}").matcher(BackendServer.lastSmsTo(phone));
        assertTrue(m.find());
        return m.group();
    }

    @Test
    public void aNewNumberRegistersWithTheSmsCodeAndSetsAPin() {
        Screens s = Screens.start();
        s.waitFor(LocaleFragment.class);
        s.click(ViewIds.localeApply);
        // the configuration has one city, so the licence pages come next
        s.waitFor(AssetPageFragment.class);
        ((CheckBox) s.view(ViewIds.asset_accept_check)).setChecked(true);
        s.click(ViewIds.asset_accept_button);
        s.waitFor(PhoneEntryFragment.class);
        ((EditText) s.view(ViewIds.phoneInput)).setText("881234567");
        s.click(ViewIds.nextButton);
        s.waitFor(SmsPasswordFragment.class);
        s.press(ViewIds.SMS_PIN_KEYPAD, smsCode(PHONE));
        s.waitFor(FingerprintPinFragment.class);
        s.press(ViewIds.PIN_KEYPAD, "2468");
        Screens.idle(1500);
        s.press(ViewIds.CONFIRM_PIN_KEYPAD, "2468");
        Screens.waitUntil(() -> App.getPassword() != null);

        assertEquals(PHONE, SecurePreferences.getString2("loginClean"));
        assertEquals(App.getPassword(), SecurePreferences.getInstance().getPacketPassword());
        assertTrue(SecurePreferences.getInstance().matchesInternalName("2468"));
    }
}
