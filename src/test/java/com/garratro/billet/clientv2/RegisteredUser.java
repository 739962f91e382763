package com.garratro.billet.clientv2;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.backend.BackendServer;
import stubs.host.AppStart;

/**
 * Test setup: the backend stand-in running, the app pointed at it through its own override-host
 * settings, and a user registered there by phone and SMS code whose login and password the app
 * holds, as onboarding leaves them.
 */
final class RegisteredUser {

    static final String PASSWORD = "Transit#2024";
    private static int count;

    final String phone;

    RegisteredUser() throws Exception {
        // a fresh install: no session and no stored data (the store outlives a test in the sandbox)
        App.setToken(null);
        App.getBoxStore().removeAllObjects();
        String url = BackendServer.start();
        SecurePreferences.putBoolean2("overrideHostEnable", true);
        SecurePreferences.putString2("overrideHostUrl", url);
        SecurePreferences.putString2("overrideHostClient", BackendServer.CLIENT_ID);
        SecurePreferences.putString2("overrideHostSecret", BackendServer.CLIENT_SECRET);
        phone = register();
        SecurePreferences.putString2(App.SETTING_LOGIN, phone);
        App.setPassword(PASSWORD);
    }

    /** A new phone number registered with its SMS code. */
    private static String register() throws Exception {
        String url = BackendServer.url(), phone = String.format("35988%07d", System.nanoTime() % 10_000_000L + ++count);
        send("GET", url + "/api/user/registration/check?username=" + phone, null);
        String code = BackendServer.lastSmsTo(phone).replaceAll("\\D", "");
        send("POST", url + "/api/user/registration/confirm", "code=" + code + "&username=" + phone
                + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8"));
        return phone;
    }

    /** A signed-in session of a user, as any client gets it. */
    private static String bearer(String phone) throws Exception {
        String basic = Base64.getEncoder().encodeToString((BackendServer.CLIENT_ID + ":" + BackendServer.CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
        return "Bearer " + new JSONObject(call("POST", BackendServer.url() + "/oauth/token", "Basic " + basic, "grant_type=password&username=" + phone
                + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8"))).getString("access_token");
    }

    /** A transport card that another user registered on another phone. */
    static void cardOfAnotherUser(String number, String code) throws Exception {
        call("POST", BackendServer.url() + "/api/v2/idtags", bearer(register()), new JSONObject().put("name", "Other")
                .put("type", "transport_card").put("alias", number).put("code", code).toString());
    }

    /** A new process of the app on a backend back at its starting data (AppUser.newProcess). */
    static void leave() {
        try {
            AppUser.newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        BackendServer.stop();
    }

    /** Registers a transport card of the user through the app's own call and stores the server's copy. */
    NfcTag addCard(String name, String number, String code) throws Exception {
        NfcTag card = new NfcTag();
        card.setName(name);
        card.setTypeTransportCard();
        card.setAlias(number);
        card.setCode(code);
        AtomicReference<String> reply = new AtomicReference<>();
        BilletApi.createTag(card, (body, error) -> reply.set(error == null ? body : "error " + error.getCode()));
        for (int i = 0; i < 100 && reply.get() == null; i++) AppStart.run(100);
        NfcTag saved = NfcTag.fromJsonString(reply.get());
        if (saved == null) throw new AssertionError("card not registered: " + reply.get());
        App.getBoxStore().boxFor(NfcTag.class).put(saved);
        return saved;
    }

    /** The user's accounts as the backend holds them, fetched with the app's own call. */
    static JSONArray accounts() throws Exception {
        return fetch(BilletApi::loadAccounts);
    }

    /** The user's cards as the backend holds them, fetched with the app's own call. */
    static JSONArray cards() throws Exception {
        return fetch(BilletApi::getTags);
    }

    private static JSONArray fetch(Consumer<StringResultListener> call) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        call.accept((body, error) -> reply.set(error == null ? body : "error " + error.getCode()));
        for (int i = 0; i < 100 && reply.get() == null; i++) AppStart.run(100);
        return new JSONArray(reply.get());
    }

    /** Money on the account of a card, paid on the bank's 3-D Secure page as a browser would. */
    void topUp(long tagId, long minor) throws Exception {
        JSONObject order = new JSONObject(call("POST", BackendServer.url() + "/api/v2/payments/3ds/check", bearer(phone), new JSONObject()
                .put("actionType", "TOPUP_BY_THREEDS").put("url", "https://ok.example").put("failUrl", "https://fail.example")
                .put("event", new JSONObject().put("amount", String.valueOf(minor)))
                .put("idtag", new JSONObject().put("key", "0").put("idtag", new JSONObject().put("id", String.valueOf(tagId)))).toString()));
        onThePage(order);
    }

    /** A browser on the bank's 3-D Secure page of an order: it opens the page with the order's parameters. */
    private static void onThePage(JSONObject order) throws Exception {
        StringBuilder form = new StringBuilder();
        JSONObject params = order.getJSONObject("paymentParams");
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            form.append(form.length() == 0 ? "" : "&").append(key).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
        }
        call("GET", order.getString("url") + "?" + form, null, null);
    }

    /** A train ticket Sofia to Plovdiv for tomorrow, bought and paid by card (e.g. on the website). */
    void trainTicket() throws Exception {
        String url = BackendServer.url(), auth = bearer(phone), from = null, to = null;
        JSONArray stations = new JSONArray(call("GET", url + "/api/v2/servicePoints/stations?prefix=none", auth, null));
        for (int i = 0; i < stations.length(); i++) {
            String name = stations.getJSONObject(i).getJSONObject("localizationMap").getString("en");
            if (name.equals("Sofia")) from = stations.getJSONObject(i).getString("id");
            if (name.equals("Plovdiv")) to = stations.getJSONObject(i).getString("id");
        }
        JSONObject person = new JSONObject(call("POST", url + "/api/v2/persons", auth,
                new JSONObject().put("firstName", "Ivan").put("lastName", "Petrov").toString()));
        JSONObject step = new JSONArray(call("GET", url + "/api/v2/tickets/search?from=" + from + "&to=" + to + "&departureDate="
                + java.time.LocalDate.now().plusDays(1) + "&transfers=true", auth, null)).getJSONObject(0).getJSONArray("steps").getJSONObject(0);
        JSONObject coach = step.getJSONObject("train").getJSONArray("servicePoints").getJSONObject(0);
        JSONArray route = step.getJSONArray("route");
        JSONObject ticket = new JSONObject().put("seatId", coach.getJSONArray("places").getJSONObject(0).getString("id"))
                .put("person", new JSONObject().put("id", person.getString("id"))).put("workOrderId", coach.getString("workOrderId"))
                .put("tripPoints", new JSONArray().put(route.getJSONObject(0).getString("name")).put(route.getJSONObject(route.length() - 1).getString("name")));
        JSONObject order = new JSONObject(call("POST", url + "/api/v2/payments/3ds/check", auth, new JSONObject()
                .put("actionType", "TICKET_PURCHASE").put("url", "https://ok.example").put("failUrl", "https://fail.example")
                .put("idtag", new JSONObject().put("key", "4111111111111111").put("code", "123").put("expiry", "2030-12-01").put("description", "IVAN PETROV"))
                .put("ticketOrderRequest", new JSONObject().put("tickets", new JSONArray().put(ticket))).toString()));
        onThePage(order);
        call("POST", url + "/api/v2/payments/3ds/confirm", auth, new JSONObject().put("ordernumber", order.getString("ordernumber")).toString());
    }

    /** One HTTP exchange with the backend; a redirect is not followed: its answer is the address it sends a browser to. */
    static String call(String method, String url, String authorization, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        http.setInstanceFollowRedirects(false);
        if (authorization != null) http.setRequestProperty("Authorization", authorization);
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (http.getResponseCode() >= 400) throw new IllegalStateException(url + ": " + http.getResponseCode());
        if (http.getResponseCode() / 100 == 3) return http.getHeaderField("Location");
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(String method, String url, String form) throws Exception {
        String body = call(method, url, null, form);
        if (!body.contains("\"OK\"")) throw new IllegalStateException(url + ": " + body);
    }
}
