package com.garratro.billet.clientv2;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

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
        phone = String.format("35988%07d", System.nanoTime() % 10_000_000L + ++count);
        send("GET", url + "/api/user/registration/check?username=" + phone, null);
        String code = BackendServer.lastSmsTo(phone).replaceAll("\\D", "");
        send("POST", url + "/api/user/registration/confirm", "code=" + code + "&username=" + phone
                + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8"));
        SecurePreferences.putString2(App.SETTING_LOGIN, phone);
        App.setPassword(PASSWORD);
    }

    /**
     * The app back as installed, on its configured host and with no one signed in: the stored
     * settings outlive a test in the same sandbox.
     */
    static void leave() {
        SecurePreferences.putBoolean2("overrideHostEnable", false);
        for (String key : new String[]{App.SETTING_LOGIN, SecurePreferences.KEY_PACKET_PASSWORD, "packet_internal_name"}) {
            SecurePreferences.putString2(key, "");
        }
        SecurePreferences.putBoolean2("licenseAccepted", false);
        SecurePreferences.putBoolean2("tmpIsOldSelectionChecked", false);
        ClientSettings.getInstance().clearSelection();
        App.setPassword(null);
        App.setToken(null);
    }

    /** Registers a card of the user through the app's own call and stores the server's copy. */
    NfcTag addCard(NfcTag card) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        BilletApi.createTag(card, (body, error) -> reply.set(error == null ? body : "error " + error.getCode()));
        for (int i = 0; i < 100 && reply.get() == null; i++) AppStart.run(100);
        NfcTag saved = NfcTag.fromJsonString(reply.get());
        App.getBoxStore().boxFor(NfcTag.class).put(saved);
        return saved;
    }

    private static void send(String method, String url, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        if (form != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        String body = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.contains("\"OK\"")) throw new IllegalStateException(url + ": " + body);
    }
}
