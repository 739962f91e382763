package com.garratro.billet.commonlib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.FieldDtoList;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.backend.BackendServer;
import stubs.host.HostRunner;

/** BilletApi and ApiClient as the screens call them, against the backend stand-in. */
@RunWith(HostRunner.class)
public class BilletApiTest {
    /**
     * A counter shared by the tests, so that each signUp and each SMS test uses a number not used
     * before in this run.
     */
    private static final AtomicInteger phones = new AtomicInteger();
    private static final String PASSWORD = "Secret1!x";

    /** What a StringResultListener got, and whether it ran on the main thread. */
    static final class Reply {
        String body;
        ApiError error;
        /**
         * Set in the listener by comparing Looper.myLooper() with the main looper.
         */
        boolean onMainThread;
    }

    @Before
    public void pointTheAppAtTheBackend() throws Exception {
        // as ConnectionSettingsDialog saves it
        SecurePreferences.putBoolean("overrideHostEnable", true);
        SecurePreferences.putString("overrideHostUrl", BackendServer.start());
        SecurePreferences.putString("overrideHostClient", BackendServer.CLIENT_ID);
        SecurePreferences.putString("overrideHostSecret", BackendServer.CLIENT_SECRET);
        // A cleared ApiClient and a null token mean no session carries over from an earlier test.
        ApiClient.getInstance().clearInstance();
        App.setToken(null);
    }

    /** SecurePreferences keeps its preferences across tests: the next test starts signed out, on the shipped host. */
    @After
    public void signOut() {
        SecurePreferences.putBoolean("overrideHostEnable", false);
        SecurePreferences.putString("loginClean", "");
        SecurePreferences.putString(SecurePreferences.KEY_PACKET_PASSWORD, "");
        App.setPassword(null);
        App.setToken(null);
    }

    /** Signs a new number up through ApiClient with the SMS code the backend sent. */
    private static String signUp() {
        // The first call, for example, gives "35988" + 1000001 = "359881000001".
        String phone = "35988" + (1000000 + phones.incrementAndGet());
        ApiClient.StatusMessage sent = awaitApi(l -> ApiClient.getInstance().checkRegistration(phone, l));
        assertEquals("OK", sent.status);
        String code = BackendServer.lastSmsTo(phone).replaceAll("\\D", "");
        assertEquals("OK", awaitApi((ApiClient.ResultListener<ApiClient.StatusMessage> l) ->
                ApiClient.getInstance().confirmRegistration(code, phone, PASSWORD, l)).status);
        // The login and the in-memory password stored here are what the later password grant signs
        // in with.
        SecurePreferences.putString("loginClean", phone);
        App.setPassword(PASSWORD);
        return phone;
    }

    /**
     * Runs all due main-looper tasks and then sleeps 5 ms, repeating until the reference is set.
     * Replies come from network threads and reach their listeners through the main looper, so
     * idling is what lets them land. Fails with "no reply" once 30 s have passed.
     */
    static <T> T awaitValue(AtomicReference<T> value) {
        long end = System.currentTimeMillis() + 30000;
        while (value.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no reply");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return value.get();
    }

    /**
     * Hands the call a listener that records the body, the error and the thread, then waits
     * through awaitValue.
     */
    static Reply await(Consumer<StringResultListener> call) {
        AtomicReference<Reply> reply = new AtomicReference<>();
        call.accept((body, error) -> {
            Reply r = new Reply();
            r.body = body;
            r.error = error;
            r.onMainThread = Looper.myLooper() == Looper.getMainLooper();
            reply.set(r);
        });
        return awaitValue(reply);
    }

    /**
     * Meant for ApiClient's two-argument listeners: stores the result and the error together,
     * asserts there was no error, and returns the result cast to the caller's type. Only the array
     * is waited for, so a null result comes back as null.
     */
    private static <T> T awaitApi(Consumer<ApiClient.ResultListener<T>> call) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        call.accept((result, e) -> reply.set(new Object[]{result, e}));
        Object[] r = awaitValue(reply);
        assertNull(r[1]);
        @SuppressWarnings("unchecked") T result = (T) r[0];
        return result;
    }

    @Test
    public void firstCallWithoutTokenLogsInAndReplays() throws Exception {
        signUp();
        // no token yet: "Bearer null" gets 401 invalid_token, the password grant runs, the call is replayed
        Reply reply = await(l -> BilletApi.getTags(l));
        assertNull(reply.error);
        // A freshly signed-up number holds no tags, so the array is empty.
        assertEquals(0, new JSONArray(reply.body).length());
        assertTrue(reply.onMainThread);
        String token = App.getToken();
        assertNotNull(token);
        // a token the backend doesn't know is replaced the same way
        App.setToken("expired");
        assertNull(await(l -> BilletApi.getTags(l)).error);
        assertFalse("expired".equals(App.getToken()));
    }

    @Test
    public void twoCallsThatMeetAnExpiredTokenTogetherBothGetTheirReplies() {
        signUp();
        App.setToken("expired");
        AtomicReference<Reply> tags = new AtomicReference<>(), accounts = new AtomicReference<>();
        // Each listener stores an empty Reply only to mark that it ran. Both replies must arrive,
        // even though both calls meet the same expired token.
        BilletApi.getTags((body, error) -> tags.set(new Reply()));
        BilletApi.loadAccounts((body, error) -> accounts.set(new Reply()));
        awaitValue(tags);
        awaitValue(accounts);
    }

    @Test
    public void reLoginWithAWrongPasswordEndsAsAnAuthError() {
        signUp();
        App.setPassword("Wrong1!pass");
        Reply reply = await(l -> BilletApi.getTags(l));
        // A failed re-login leaves no token. The error is the 400 from the password grant, classed
        // as invalid credentials rather than a PIN demand.
        assertNull(App.getToken());
        assertEquals(400, reply.error.getHttpStatus());
        assertTrue(reply.error.isAuthError());
        assertTrue(reply.error.isInvalidCredentials());
        assertFalse(reply.error.isPinRequired());
        assertEquals(StringIds.invalid_credentials_error, reply.error.getMessageRes());
    }

    @Test
    public void apiClientLogsInOnA401() throws Exception {
        signUp();
        // OkHttp's authenticator logs in with the stored password
        SecurePreferences.getInstance().setPacketPassword(PASSWORD);
        App.setPassword(null);
        FieldDtoList fields = awaitApi(l -> ApiClient.getInstance().getUserFields(l));
        assertNotNull(fields.items);
        assertNotNull(App.getToken());
    }

    @Test
    public void eachListShapeIsRead() throws Exception {
        signUp();
        // a bare array; with no token loadAccounts logs in first
        JSONArray accounts = new JSONArray(await(BilletApi::loadAccounts).body);
        // Sign-up leaves exactly one account.
        assertEquals(1, accounts.length());
        // {"content": [...]} read by the route and vehicle requests
        AtomicReference<Object[]> routes = new AtomicReference<>();
        BilletApi.loadRouteData((repository, error) -> routes.set(new Object[]{repository, error}));
        // The repository from the route load feeds the vehicle load, so the two calls must run in
        // this order.
        RouteRepository repository = (RouteRepository) awaitValue(routes)[0];
        assertTrue(!repository.getSortedRoutes().isEmpty());
        AtomicReference<List<TransportMarker>> buses = new AtomicReference<>();
        BilletApi.loadTransportItems(repository, (markers, error) -> buses.set(markers));
        assertFalse(awaitValue(buses).isEmpty());
        assertNotNull(new JSONObject(await(l -> BilletApi.getEventsByCount(5, new String[]{"DEBIT"}, l)).body)
                .getJSONArray("content"));
        // {"content": [...]} and {"items": [...]} through ApiClient
        assertNotNull(BilletApiTest.<Paged<TrainPerson>>awaitApi(l -> ApiClient.getInstance().getPersons(l)).content);
        assertNotNull(BilletApiTest.<FieldDtoList>awaitApi(l -> ApiClient.getInstance().getUserFields(l)).items);
    }

    @Test
    public void errorRepliesCarryTheServerCode() throws Exception {
        signUp();
        // This is the id of the only account. Deleting it is refused with server code 5 over HTTP
        // 400, which maps to the generic request error.
        long current = new JSONArray(await(BilletApi::loadAccounts).body).getJSONObject(0).getLong("id");
        Reply deleted = await(l -> BilletApi.deleteAccount(current, l));
        assertEquals(5, deleted.error.getCode());
        assertEquals(400, deleted.error.getHttpStatus());
        assertFalse(deleted.error.isAuthError());
        assertEquals(StringIds.requestError, deleted.error.getMessageRes());
        // the raw reply goes along for the screens that read it
        assertEquals(5, new JSONObject(deleted.body).getInt("code"));
        // An empty transfer code with account "0" is refused with code 4.
        assertEquals(4, await(l -> BilletApi.completeAccountTransfer("", "0", l)).error.getCode());
    }

    @Test
    public void unblockingSendsTheCardInTheDeletesBody() throws Exception {
        signUp();
        NfcTag[] cards = new NfcTag[2];
        // Each pair is the alias and the code of a new transport card.
        String[][] numbers = {{"1000000005", "9013"}, {"1000000006", "3346"}};
        for (int i = 0; i < cards.length; i++) {
            NfcTag card = new NfcTag();
            card.setName("Card " + i);
            card.setTypeTransportCard();
            card.setAlias(numbers[i][0]);
            card.setCode(numbers[i][1]);
            // The card is parsed from the create reply, so it carries the server's id into the
            // blocking calls.
            cards[i] = NfcTag.fromJsonString(await(l -> BilletApi.createTag(card, l)).body);
            NfcTag saved = cards[i];
            assertNull(await(l -> BilletApi.setTagBlocking(saved, null, true, l)).error);
        }
        // the first card is unblocked, not the one blocked last
        Reply unblocked = await(l -> BilletApi.setTagBlocking(cards[0], null, false, l));
        assertNull(unblocked.error);
        JSONArray held = new JSONArray(await(BilletApi::getTags).body);
        for (int i = 0; i < held.length(); i++) {
            JSONObject card = held.getJSONObject(i);
            // Status 1 is expected for the first card, which was unblocked, and -1 for the other;
            // the alias serves as the assertion message.
            assertEquals(card.getString("alias"), card.getString("alias").equals(numbers[0][0]) ? 1 : -1, card.getInt("status"));
        }
    }

    @Test
    public void aNewerCallUnderTheSameTagCancelsTheOlder() {
        signUp();
        // Logging in first through getTags keeps the two calls that follow out of the token
        // refresh.
        App.setToken(null);
        await(l -> BilletApi.getTags(l));
        AtomicReference<Reply> older = new AtomicReference<>();
        BilletApi.getEventsByCount(5, new String[]{"DEBIT"}, (body, error) -> older.set(new Reply()));
        // Both calls share one tag. The older call's listener must never run, even after the
        // looper is idled again.
        Reply newer = await(l -> BilletApi.getEventsByCount(5, new String[]{"DEBIT"}, l));
        assertNull(newer.error);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(older.get());
    }

    @Test
    public void theSmsCodeReachesTheRegisteredReceiver() {
        // The "35987" prefix keeps these numbers apart from signUp's "35988" ones.
        String phone = "35987" + (1000000 + phones.incrementAndGet());
        awaitApi((ApiClient.ResultListener<ApiClient.StatusMessage> l) -> ApiClient.getInstance().checkRegistration(phone, l));
        AtomicReference<String> read = new AtomicReference<>();
        Context context = RuntimeEnvironment.getApplication();
        // registered twice with no unregister between
        SmsRetrieverReceiver.register(context, read::set);
        SmsRetrieverReceiver.register(context, read::set);
        // what the SMS Retriever API, which holds its send permission, broadcasts when the SMS arrives
        context.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", Status.RESULT_SUCCESS)
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", BackendServer.lastSmsTo(phone)),
                SmsRetriever.SEND_PERMISSION);
        assertEquals(BackendServer.lastSmsTo(phone), awaitValue(read));
        SmsRetrieverReceiver.unregister(context);
        // One unregister must leave no receiver of this class, despite the double register.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof SmsRetrieverReceiver));
        // a second stop without a start between
        SmsRetrieverReceiver.unregister(context);
    }

    @Test
    public void theSynchronousProbeSendsARestoreCode() throws Throwable {
        String phone = signUp();
        String registered = BackendServer.lastSmsTo(phone);
        // restoring an account: the status comes back as it is, the backend sends a new code
        assertEquals(200, BilletApi.checkPasswordChange(phone));
        assertFalse(registered.equals(BackendServer.lastSmsTo(phone)));
        // the TLS probe before a number check: an unknown name is only a status
        assertEquals(400, BilletApi.checkPasswordChange("YVw6vEAoCtqxP42wBHl9s8vHZZSFPvn6"));
    }
}
