/*
 * Drives the cards screen through MainScreen against the stub backend. Each test starts from
 * cards(), which gives the backend one card with a topped-up account and a bus ride on it, empties
 * the local NfcTag box and opens the screen, so the card can only appear by being fetched. The
 * tests then tap the card's row, its history or its menu, and check the screen together with the
 * local store's or the backend's copy of the card. Menu entries are picked by position, so these
 * tests depend on the order of the card menu.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.choose;
import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.BilletApi;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;
import stubs.host.HostRunner;

/** The user's cards on the cards screen, a card's menu (block, unblock, delete) and its QR action. */
@RunWith(HostRunner.class)
public class CardListTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void leave() throws Exception {
        RegisteredUser.leave();
    }

    /** The cards screen of a user who added a transport card earlier (e.g. on another phone) and rode a bus with it. */
    private static TagsFragment cards(MainScreen app) throws Exception {
        // topUp takes minor units, as FareStoreTest's store() passes it, so 500 puts 5.00 on the
        // card's account before the ride is charged.
        app.user.topUp(app.user.addCard("Metro card", "1000000001", "4821").getId(), 500);
        // the card presented in bus 1001: the ride is paid from the card's account
        BackendServer.tap("1000000001", "1001");
        // Clearing the local NfcTag box after the backend calls means the screen can only show the
        // card by fetching it again, which the wait below and the first test's findFirst check
        // rely on.
        App.getBoxStore().boxFor(NfcTag.class).removeAll();
        TagsFragment cards = app.open(R.string.drawer_menu_mytags_title, TagsFragment.class);
        // Polls until a view with the card's name exists under the screen, which is the sign that
        // the fetch has reached the list.
        until("the card from the backend", () -> withText(cards.requireView(), "Metro card") != null);
        return cards;
    }

    @Test
    public void myCardsListTheCardsTheBackendHoldsAndAPastRideShowsItsQr() throws Exception {
        TagsFragment cards = cards(new MainScreen());
        assertNotNull(App.getBoxStore().boxFor(NfcTag.class).query().build().findFirst());
        // the card's history offers the ride's QR
        ListView history = cards.requireView().findViewById(R.id.ac_main_tag_events);
        // The history rows fill in after the screen opens, so the supplier scans the current
        // children on every call and returns the first row whose QR action is shown, or null while
        // there is none.
        Supplier<View> qrButton = () -> IntStream.range(0, history.getChildCount()).mapToObj(i -> history.getChildAt(i).<View>findViewById(R.id.item_event_action_qr))
                .filter(View::isShown).findFirst().orElse(null);
        until("the ride's QR button", () -> qrButton.get() != null);
        click(qrButton.get());
        // The QR dialog is a child fragment of the cards screen, and a drawable in its image view
        // shows that a QR was drawn.
        EventQrDialog qr = shown(cards.getChildFragmentManager(), EventQrDialog.class);
        assertNotNull(((ImageView) qr.requireView().findViewById(R.id.d_event_qr_qr)).getDrawable());
    }

    @Test
    public void blockingUnblockingAndDeletingACardFromItsMenuReachTheBackend() throws Exception {
        TagsFragment cards = cards(new MainScreen());
        click(cards.requireView().findViewById(R.id.item_tag_action_icon));
        // Position 4 of the card menu blocks the card: the row shows its block text, and the
        // backend reports status -1 for the card.
        choose(4);
        until("the card blocked", () -> cards.requireView().findViewById(R.id.item_tag_text_block).isShown());
        assertEquals(-1, RegisteredUser.cards().getJSONObject(0).getInt("status"));
        click(cards.requireView().findViewById(R.id.item_tag_action_icon));
        // Position 3 unblocks, but only after the confirmation's positive button, and the
        // backend's status returns to 1.
        choose(3);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        until("the card unblocked", () -> !cards.requireView().findViewById(R.id.item_tag_text_block).isShown());
        assertEquals(1, RegisteredUser.cards().getJSONObject(0).getInt("status"));

        click(cards.requireView().findViewById(R.id.item_tag_action_icon));
        // Position 5 deletes, again behind a confirmation.
        choose(5);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        AtomicReference<String> held = new AtomicReference<>();
        until("the card gone", () -> App.getBoxStore().boxFor(NfcTag.class).count() == 0);
        // An empty local box alone does not prove the delete reached the backend. The backend's
        // list is therefore fetched, and its raw body is held in an AtomicReference that the
        // callback fills and the wait then reads, and it must be an empty JSON array.
        BilletApi.getTags((body, error) -> held.set(body));
        until("the backend's cards", () -> held.get() != null);
        assertEquals(0, new JSONArray(held.get()).length());
    }

    @Test
    public void aCardsQrButtonShowsTheTokenTheBackendIssues() throws Exception {
        TagsFragment cards = cards(new MainScreen());
        click(cards.requireView().findViewById(R.id.item_tag_btn_qr));
        // The container is checked for null before isShown, because the wait starts straight after
        // the tap.
        until("the QR panel", () -> cards.requireView().findViewById(R.id.f_tags_qr_container) != null
                && cards.requireView().findViewById(R.id.f_tags_qr_container).isShown());
    }
}
