package com.garratro.billet.clientv2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import bg.dskmobile.citybydsk.R;
import stubs.backend.BackendServer;
import stubs.host.HostRunner;

/**
 * The hourly background run against the backend stand-in: a user whose account is under the limit
 * set in the app, and whose card the system blocked after an unpaid ride.
 */
@RunWith(HostRunner.class)
public class AlarmReceiverTest {

    /** A background run waits up to 30 s for each of its three requests. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String call(java.util.function.Consumer<com.garratro.billet.commonlib.network.StringResultListener> request) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        request.accept((body, error) -> reply.set(new Object[]{body, error}));
        waitFor(() -> reply.get() != null);
        assertNull((ApiError) reply.get()[1]);
        return (String) reply.get()[0];
    }

    /** A signed-up user, as the onboarding screens leave one: login, password, no token yet. */
    private static void signUp(String phone, String password) {
        AtomicReference<Object> sent = new AtomicReference<>();
        ApiClient.getInstance().checkRegistration(phone, (result, e) -> sent.set(result));
        waitFor(() -> sent.get() != null);
        String code = BackendServer.lastSmsTo(phone).replaceAll("\\D", "");
        AtomicReference<Object> done = new AtomicReference<>();
        ApiClient.getInstance().confirmRegistration(code, phone, password, (result, e) -> done.set(result));
        waitFor(() -> done.get() != null);
        SecurePreferences.putString("loginClean", phone);
        App.setPassword(password);
    }

    /** The card and instant-payment steps of background runs that have ended, either way. */
    private static long finishedSteps() {
        return App.getBoxStore().boxFor(AuditEvent.class).getAll().stream()
                .filter(e -> e.text != null && e.text.startsWith("----- TAGS load")).count();
    }

    /** The backend goes too, and the next test's starts afresh with all its cards. */
    @After
    public void signOut() {
        BackendServer.stop();
        SecurePreferences.putBoolean("overrideHostEnable", false);
        SecurePreferences.putString("loginClean", "");
        App.setPassword(null);
        App.setToken(null);
    }

    @Test
    public void backgroundRunNotifiesLowBalanceAndBlockedCardOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ClientSettings.getInstance().selectCity("BG", "Sofia / София");
        SecurePreferences.putBoolean("overrideHostEnable", true);
        // a backend of its own: the stand-in issues six transport cards, which other tests take too
        BackendServer.stop();
        SecurePreferences.putString("overrideHostUrl", BackendServer.start());
        SecurePreferences.putString("overrideHostClient", BackendServer.CLIENT_ID);
        SecurePreferences.putString("overrideHostSecret", BackendServer.CLIENT_SECRET);
        ApiClient.getInstance().clearInstance();
        App.setToken(null);
        signUp("359887770001", "Secret1!x");
        SecurePreferences.putLong2("nfcIPCardId", 0L);

        Account account = Account.fromJsonObject(new JSONArray(call(BilletApi::loadAccounts)).getJSONObject(0));
        NfcTag card = new NfcTag();
        card.setTypeTransportCard();
        card.setName("School");
        card.setAlias("1000000004");
        card.setCode("2258");
        card.setAccountId(account.getId());
        call(l -> BilletApi.createTag(card, l));
        // a ride on an empty account stays unpaid, and the system blocks the card
        BackendServer.tap("1000000004", "1001");

        // what the accounts and cards screens store when the user sets a limit / opens the cards
        App.getBoxStore().boxFor(AccountLimit.class).put(new AccountLimit(0, account.getId(), 5.0, false));
        SecurePreferences.putString2("accLimitNotifyText", context.getString(R.string.notification_account_limit_text));
        SecurePreferences.putString2("tagBlockNotifyText", context.getString(R.string.notification_card_blocked_template));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long before = finishedSteps();
        new AlarmReceiver().onReceive(context, new Intent("com.garratro.billet.clientv2.alarm"));
        waitFor(() -> finishedSteps() == before + 2);
        assertEquals(2, shadowOf(manager).size());

        List<Notification> notices = shadowOf(manager).getAllNotifications();
        String balance = notices.get(0).extras.getString(Notification.EXTRA_TEXT);
        assertEquals(context.getString(R.string.notification_accoint_limit_title),
                notices.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(balance, balance.startsWith("The balance of " + account.getName() + " is 0"));
        assertEquals("The card School is blocked", notices.get(1).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(App.getBoxStore().boxFor(AccountLimit.class).getAll().get(0).notified);

        // the next run, to its last step (logged), finds both already reported
        long steps = finishedSteps();
        new AlarmReceiver().onReceive(context, new Intent("com.garratro.billet.clientv2.alarm"));
        waitFor(() -> finishedSteps() == steps + 2);
        assertEquals(2, shadowOf(manager).size());
    }
}
