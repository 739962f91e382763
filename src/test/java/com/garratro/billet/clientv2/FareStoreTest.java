package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.ScreenHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.network.BilletApi;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.host.AppStart;
import stubs.host.HostRunner;

/** J26: period tickets bought in the fare store with a card and an account, and listed with the tickets. */
@RunWith(HostRunner.class)
public class FareStoreTest {

    /** A registered user whose transport card's account holds the given amount (minor units). */
    private static NfcTag cardWithMoney(String number, String code, long minor) throws Exception {
        RegisteredUser user = ScreenHost.signIn();
        NfcTag card = new NfcTag();
        card.setName("Card " + number);
        card.setTypeTransportCard();
        card.setAlias(number);
        card.setCode(code);
        NfcTag saved = user.addCard(card);
        if (minor > 0) topUp(user, saved.getId(), minor);
        // the accounts as the cards screen keeps them
        AtomicReference<String> reply = new AtomicReference<>();
        BilletApi.loadAccounts((body, error) -> reply.set(body));
        until("accounts", () -> reply.get() != null);
        JSONArray accounts = new JSONArray(reply.get());
        for (int i = 0; i < accounts.length(); i++) {
            App.getBoxStore().boxFor(Account.class).put(Account.fromJsonObject(accounts.getJSONObject(i)));
        }
        return saved;
    }

    /** A card top-up paid on the bank's 3-D Secure page, as a browser posts it there. */
    private static void topUp(RegisteredUser user, long tagId, long minor) throws Exception {
        String url = BackendServer.url();
        String token = new JSONObject(call("POST", url + "/oauth/token", "Basic " + java.util.Base64.getEncoder().encodeToString(
                (BackendServer.CLIENT_ID + ":" + BackendServer.CLIENT_SECRET).getBytes(StandardCharsets.UTF_8)),
                "grant_type=password&username=" + user.phone + "&password=" + URLEncoder.encode(RegisteredUser.PASSWORD, "UTF-8"))).getString("access_token");
        JSONObject order = new JSONObject(call("POST", url + "/api/v2/payments/3ds/check", "Bearer " + token, new JSONObject()
                .put("actionType", "TOPUP_BY_THREEDS").put("url", "https://ok.example").put("failUrl", "https://fail.example")
                .put("event", new JSONObject().put("amount", String.valueOf(minor)))
                .put("idtag", new JSONObject().put("key", "0").put("idtag", new JSONObject().put("id", String.valueOf(tagId)))).toString()));
        StringBuilder form = new StringBuilder();
        JSONObject params = order.getJSONObject("paymentParams");
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            form.append(form.length() == 0 ? "" : "&").append(key).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
        }
        call("POST", order.getString("url"), null, form.toString());
    }

    private static String call(String method, String url, String authorization, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        http.setInstanceFollowRedirects(false);
        if (authorization != null) http.setRequestProperty("Authorization", authorization);
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() >= 400) throw new IllegalStateException(url + ": " + new String(http.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Opens the store from the tickets screen's add button and waits for the offers. */
    private static ListView openStore(ScreenHost host) throws Exception {
        until("the add button", () -> host.findViewById(R.id.f_tickets_fab).getVisibility() == View.VISIBLE);
        host.findViewById(R.id.f_tickets_fab).performClick();
        ListView offers = host.findViewById(R.id.f_tickets_list);
        until("the offers", () -> host.screen() instanceof MarketFragment && offers.getAdapter().getCount() > 0);
        return offers;
    }

    private static Fare choose(ListView offers, String name, boolean current) {
        for (int i = 0; i < offers.getAdapter().getCount(); i++) {
            Fare fare = (Fare) offers.getAdapter().getItem(i);
            if (fare.getName().equals(name) && fare.isCurrentPeriod() == current) {
                offers.getAdapter().getView(i, null, offers).findViewById(R.id.item_fare_container).performClick();
                return fare;
            }
        }
        throw new AssertionError(name + " is not offered");
    }

    private static CheckoutDialog checkout(ScreenHost host) throws Exception {
        AppStart.run(200);
        return (CheckoutDialog) host.screen().getChildFragmentManager().findFragmentByTag(CheckoutDialog.class.getSimpleName());
    }

    @Test
    public void aMonthIsBoughtWithTheCardsAccountAndListedAmongTheTickets() throws Exception {
        NfcTag card = cardWithMoney("1000000005", "9013", 10000);
        ScreenHost host = ScreenHost.show(TicketsFragment.newInstance());
        ListView offers = openStore(host);
        // the monthly pass is offered for this month and the next (CURRENT, NEXT)
        choose(offers, "Monthly pass, all lines", false);
        CheckoutDialog dialog = checkout(host);
        dialog.getDialog().findViewById(R.id.d_checkout_btn_cancel).performClick();
        AppStart.run(200);
        Fare month = choose(offers, "Monthly pass, all lines", true);
        checkout(host).getDialog().findViewById(R.id.d_checkout_btn_proceed).performClick();
        until("the ticket", () -> App.getBoxStore().boxFor(Ticket.class).count() == 1);

        Ticket ticket = App.getBoxStore().boxFor(Ticket.class).getAll().get(0);
        assertEquals(month.getId(), ticket.getFareId());
        assertEquals(card.getId(), ticket.getTagId());
        assertTrue(ticket.getExpiryDate().after(new Date()));
        host.replace(TicketsFragment.newInstance());
        ListView tickets = host.findViewById(R.id.f_tickets_list);
        until("the list", () -> tickets.getAdapter().getCount() == 1);
        assertEquals(1, ticket.getStatus());
    }

    @Test
    public void aHeldPeriodIsWarnedOfAndAnAccountShortOfThePriceStopsTheCheckout() throws Exception {
        NfcTag card = cardWithMoney("1000000006", "3346", 0);
        ScreenHost host = ScreenHost.show(TicketsFragment.newInstance());
        ListView offers = openStore(host);
        // 50.00 against an empty account: no checkout
        Fare month = choose(offers, "Monthly pass, all lines", true);
        assertEquals(host.getString(R.string.err_not_enough_money), host.said.get(host.said.size() - 1));
        assertNull(checkout(host));

        // a ticket of this fare held until the period's end: the warning comes first
        Ticket held = new Ticket();
        held.setFareId(month.getId());
        held.setTagId(card.getId());
        held.setStatus(1);
        held.setStartDate(month.getStartDate());
        held.setExpiryDate(month.getEndDate());
        App.getBoxStore().boxFor(Ticket.class).put(held);
        host.said.clear();
        choose(offers, "Monthly pass, all lines", true);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains(month.getName()));
        assertTrue(host.said.isEmpty());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(100);
        assertEquals(host.getString(R.string.err_not_enough_money), host.said.get(0));
        // the next period is not held: no warning
        host.said.clear();
        choose(offers, "Monthly pass, all lines", false);
        assertSame(warning, ShadowDialog.getLatestDialog());
        assertEquals(1, host.said.size());
    }
}
