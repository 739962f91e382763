package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.service.AlarmReceiver;
import com.garratro.billet.commonlib.data.dto.NfcTag;

import bpc.billet.transport.bpclibrary.nfclibrary.NfcService;
import bpc.billet.transport.bpclibrary.nfclibrary.NfcServiceProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.host.AppStart;
import stubs.host.HostRunner;

/** Paying at a validator with the app closed, through the HCE library's broadcasts. */
@RunWith(HostRunner.class)
public class InstantPaymentTest {

    @Before
    @After
    public void reset() {
        RegisteredUser.leave();
    }

    @Test
    public void aTokenThatNeedsReloadingIsRenewedAndTheNextTapPays() throws Exception {
        RegisteredUser user = new RegisteredUser();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        NfcTag saved = user.addCard("Card 1", "1000000001", "4821");
        // the settings screen's switch hands the library a token, here one that has run out
        AlarmReceiver.saveNfcToken(saved, saved.getId() + ";2000-01-01T00:00:00+0000;0");
        AppStart.run(100);
        NfcService library = NfcServiceProvider.getService(RuntimeEnvironment.getApplication());

        // the validator refuses the old token (4: reload), and the library's broadcast opens the screen
        String stale = library.simulateTap(4);
        AppStart.run(200);
        // each broadcast asks for the screen until it is on view; the last one carries the verdict
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        assertEquals(ActivityInstantPayment.class.getName(), started.getComponent().getClassName());
        ActivityInstantPayment screen = Robolectric.buildActivity(ActivityInstantPayment.class, started).setup().get();
        TextView header = screen.findViewById(R.id.a_instant_payment_header);
        for (int i = 0; i < 100 && header.getText().toString().equals(screen.getString(R.string.instant_pay_reloading)); i++) {
            AppStart.run(100);
        }
        assertEquals(screen.getString(R.string.nfc_msg_apply_phone), header.getText().toString());

        // the next tap reads the renewed token, which the backend takes for this card
        String token = library.simulateTap(0);
        AppStart.run(200);
        assertNotEquals(stale, token);
        assertEquals(screen.getString(R.string.nfc_payment_success), header.getText().toString());
        JSONObject ride = new JSONObject(BackendServer.tap(token, "1001"));
        assertEquals(String.valueOf(saved.getId()), ride.getString("idtagId"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
