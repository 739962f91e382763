/*
 * Buys period tickets in the fare store against the stub backend. store() registers a transport
 * card, tops up its account unless the amount is zero, lets the cards screen load the accounts,
 * and then opens the store from the tickets screen's add button. choose picks an offered Fare by
 * name and by whether it is for the current period, and checkout looks for the CheckoutDialog that
 * this pick may open. The tests check the Ticket box, the tickets list and the dialogs shown for a
 * held period or an account short of the price, and they leave the store by pressing back
 * repeatedly.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.google.android.gms.wallet.PaymentsClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.host.AppStart;
import stubs.host.HostRunner;

/** Period tickets bought in the fare store with a card and an account, and listed with the tickets. */
@RunWith(HostRunner.class)
public class FareStoreTest {

    @After
    public void leave() {
        RegisteredUser.leave();
    }

    /**
     * The store of a user whose transport card's account holds the given amount (minor units),
     * opened from the tickets screen after the cards screen has fetched the cards and accounts.
     */
    private static MarketFragment store(MainScreen app, String number, String code, long minor) throws Exception {
        NfcTag saved = app.user.addCard("Card " + number, number, code);
        // A zero amount skips the top-up and leaves the account empty, as the refusal test needs;
        // 10000 minor units is 100.00.
        if (minor > 0) app.user.topUp(saved.getId(), minor);
        app.open(R.string.drawer_menu_mytags_title, TagsFragment.class);
        // The store is only opened once the cards screen has put at least one Account into the
        // local box.
        until("the accounts", () -> App.getBoxStore().boxFor(Account.class).count() > 0);
        return market(app.open(R.string.action_drawer_store, TicketsFragment.class));
    }

    /** The store, opened by the tickets screen's add button. */
    private static MarketFragment market(TicketsFragment tickets) throws Exception {
        View add = tickets.requireView().findViewById(R.id.f_tickets_fab);
        until("the add button", () -> add.getVisibility() == View.VISIBLE);
        // The store is shown in the tickets screen's parent manager, so that manager is taken
        // before the tap.
        FragmentManager main = tickets.getParentFragmentManager();
        click(add);
        MarketFragment market = shown(main, MarketFragment.class);
        // The offers arrive after the store opens, so the caller gets a store with at least one
        // fare listed.
        until("the offers", () -> offers(market).getAdapter().getCount() > 0);
        return market;
    }

    private static ListView offers(MarketFragment market) {
        return market.requireView().findViewById(R.id.f_tickets_list);
    }

    private static Fare choose(MarketFragment market, String name, boolean current) throws Exception {
        ListView offers = offers(market);
        for (int i = 0; i < offers.getAdapter().getCount(); i++) {
            Fare fare = (Fare) offers.getAdapter().getItem(i);
            // The same name is offered for more than one period, so a match needs both the name
            // and isCurrentPeriod. If no fare matches, the test fails with the name it was looking
            // for.
            if (fare.getName().equals(name) && fare.isCurrentPeriod() == current) {
                click(offers.getAdapter().getView(i, null, offers).findViewById(R.id.item_fare_container));
                return fare;
            }
        }
        throw new AssertionError(name + " is not offered");
    }

    private static CheckoutDialog checkout(MarketFragment market) throws Exception {
        AppStart.run(300);
        // Gives null when the pick opened no checkout, as with an account short of the price, and
        // only a dialog it finds is waited on.
        CheckoutDialog dialog = (CheckoutDialog) market.getChildFragmentManager().findFragmentByTag(CheckoutDialog.class.getSimpleName());
        if (dialog != null) until("the checkout", () -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void aMonthIsBoughtWithTheCardsAccountAndListedAmongTheTickets() throws Exception {
        MainScreen app = new MainScreen();
        MarketFragment market = store(app, "1000000005", "9013", 10000);
        // the monthly pass is offered for this month and the next (CURRENT, NEXT); leaving one checkout opens the next
        choose(market, "Monthly pass, all lines", false);
        // Cancelling the checkout for next month's pass leaves the store open for the
        // current-month pick.
        click(checkout(market).getDialog().findViewById(R.id.d_checkout_btn_cancel));
        Fare month = choose(market, "Monthly pass, all lines", true);
        click(checkout(market).getDialog().findViewById(R.id.d_checkout_btn_proceed));
        until("the ticket", () -> App.getBoxStore().boxFor(Ticket.class).count() == 1);

        Ticket ticket = App.getBoxStore().boxFor(Ticket.class).getAll().get(0);
        // The bought ticket carries the chosen fare's id and start date, with status 1.
        assertEquals(month.getId(), ticket.getFareId());
        assertEquals(1, ticket.getStatus());
        assertEquals(month.getStartDate(), ticket.getStartDate());
        // back from the store (past the tips still on view) is the tickets screen
        FragmentManager main = market.getParentFragmentManager();
        // Up to three back presses, stopping as soon as the store is gone, because tips may still
        // lie on top of it.
        for (int i = 0; i < 3 && market.isAdded(); i++) {
            app.activity.onBackPressed();
            AppStart.run(200);
        }
        TicketsFragment tickets = shown(main, TicketsFragment.class);
        ListView list = tickets.requireView().findViewById(R.id.f_tickets_list);
        until("the ticket listed", () -> list.getAdapter().getCount() == 1);

        // the same month again: the ticket held for its period is warned of
        choose(market(tickets), "Monthly pass, all lines", true);
        // Picking the held month again shows a warning that names the fare.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains(month.getName()));
    }

    @Test
    public void googlePayAnswersUnpaidUnlessPaidAndOnlyAPaidCheckoutBuys() throws Exception {
        MainScreen app = new MainScreen();
        MarketFragment market = store(app, "1000000003", "7604", 10000);
        choose(market, "30 rides in a month", true);
        CheckoutDialog dialog = checkout(market);
        View googlePay = dialog.getDialog().findViewById(R.id.d_checkout_btn_gpay);
        click(googlePay);
        // Without a paid outcome the sheet answers unpaid: the button becomes clickable again, the
        // checkout stays open and no ticket is made.
        MainScreen.until("the payment sheet's answer", () -> googlePay.isClickable());
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(0, App.getBoxStore().boxFor(Ticket.class).count());

        // With the test outcome set to RESULT_OK, the next tap pays: one ticket is stored and the
        // checkout closes.
        PaymentsClient.setTestOutcome(Activity.RESULT_OK);
        click(googlePay);
        until("the ticket", () -> App.getBoxStore().boxFor(Ticket.class).count() == 1);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aHeldPeriodIsWarnedOfAndAnAccountShortOfThePriceStopsTheCheckout() throws Exception {
        MainScreen app = new MainScreen();
        MarketFragment market = store(app, "1000000006", "3346", 0);
        // 50.00 against an empty account: no checkout
        Fare month = choose(market, "Monthly pass, all lines", true);
        // The monthly pass costs more than the empty account holds, so the refusal message appears
        // and no checkout opens.
        until("the refusal", () -> app.says(R.string.err_not_enough_money));
        assertNull(checkout(market));

        // a ticket of this fare held until the period's end: the warning comes first, then the same refusal
        Ticket held = new Ticket();
        held.setFareId(month.getId());
        held.setStatus(1);
        held.setStartDate(month.getStartDate());
        held.setExpiryDate(month.getEndDate());
        // A ticket of the same fare, valid from the fare's start date to its end date, is stored
        // directly, as if it had been bought earlier.
        App.getBoxStore().boxFor(Ticket.class).put(held);
        choose(market, "Monthly pass, all lines", true);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains(month.getName()));
        click(warning.getButton(AlertDialog.BUTTON_POSITIVE));
        // Accepting the warning still leads to the refusal, so again no checkout opens.
        assertNull(checkout(market));
        // the next period is not held: no warning
        choose(market, "Monthly pass, all lines", false);
        // The latest dialog is still the same warning, which shows that the next period opened no
        // new one.
        assertSame(warning, ShadowDialog.getLatestDialog());

        // with the backend out of reach the store offers the fares it holds
        BackendServer.stop();
        FragmentManager main = market.getParentFragmentManager();
        for (int i = 0; i < 3 && market.isAdded(); i++) {
            app.activity.onBackPressed();
            AppStart.run(200);
        }
        MarketFragment again = market(shown(main, TicketsFragment.class));
        // The store opened again lists offers, because market() waits for them, while its loading
        // banner stays hidden although the backend is stopped.
        assertFalse(again.requireView().findViewById(R.id.f_market_banner_loading).isShown());
    }
}
