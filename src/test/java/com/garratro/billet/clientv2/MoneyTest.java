/*
 * Moves money in two ways and checks each result through the backend's account balances, not
 * through the screen. The first test tops up a card through the bank's page, which the host
 * browses by hand because it has no web engine. The second test creates a second account, fails a
 * transfer that is too large, then transfers a smaller amount. Reset runs before and after each
 * test, so no user or account is carried over.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.browse;
import static com.garratro.billet.clientv2.MainScreen.choose;
import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.type;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.AmountInputDialog;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.HostRunner;

/** Top-up of a card on the bank's page; a transfer from the main account to a new one. */
@RunWith(HostRunner.class)
public class MoneyTest {

    @Before
    @After
    public void reset() {
        // Runs before and after each test, so a failed test cannot leave a user behind.
        RegisteredUser.leave();
    }

    /**
     * The card the tests pay with is added straight to the user.
     */
    private static NfcTag card(MainScreen app) throws Exception {
        return app.user.addCard("Card 5", "1000000005", "9013");
    }

    /**
     * Finds the account by exact name among the backend's accounts, and fails the test if no
     * account has that name.
     */
    private static double balance(String account) throws Exception {
        JSONArray accounts = RegisteredUser.accounts();
        for (int i = 0; i < accounts.length(); i++) {
            if (account.equals(accounts.getJSONObject(i).getString("name"))) return accounts.getJSONObject(i).getDouble("balance");
        }
        throw new AssertionError("no account " + account);
    }

    @Test
    public void aCardIsToppedUpOnTheBanksPaymentPage() throws Exception {
        MainScreen app = new MainScreen();
        card(app);
        TagsFragment cards = app.open(R.string.drawer_menu_mytags_title, TagsFragment.class);
        until("the card row", () -> cards.requireView().findViewById(R.id.item_tag_action_icon) != null);
        click(cards.requireView().findViewById(R.id.item_tag_action_icon));
        // Picks the popup item with id 6, which the card row's action icon opened; the amount
        // dialog is expected next.
        choose(6);
        AmountInputDialog amount = shown(cards.getChildFragmentManager(), AmountInputDialog.class);
        type(amount.requireView().findViewById(ViewIds.amountDialogInput), "12.50");
        click(amount.requireView().findViewById(ViewIds.amountDialogOk));

        PaymentWebDialog page = shown(cards.getChildFragmentManager(), PaymentWebDialog.class);
        WebView browser = page.requireView().findViewById(R.id.d_webview_webview);
        until("the bank's page", () -> shadowOf(browser).getLastLoadedUrl() != null);
        // the bank's page takes the payment when the browser opens it with the order's parameters, and returns to the app
        browse(browser, shadowOf(browser).getLastLoadedUrl(), null);
        until("the page closed", () -> !page.isAdded());
        // The main account gains exactly the 12.50 typed in.
        assertEquals(12.5, balance("Main account"), 0.001);
    }

    @Test
    public void aNewAccountGetsMoneyFromTheMainOneAndTheDialogChecksTheAmount() throws Exception {
        MainScreen app = new MainScreen();
        // The asserts below treat this 2000 top-up as 20 in the main account: 25 is refused, and
        // 20 − 7.5 leaves 12.5.
        app.user.topUp(card(app).getId(), 2000);
        AccountsFragment accounts = app.open(R.string.drawer_menu_accounts_title, AccountsFragment.class);
        // Only the main account exists before the new one is added.
        until("the account", () -> App.getBoxStore().boxFor(Account.class).count() == 1);
        click(accounts.requireView().findViewById(R.id.f_accounts_fab));
        AddAccountDialog add = shown(accounts.getChildFragmentManager(), AddAccountDialog.class);
        type(add.requireView().findViewById(R.id.ac_addaccount_name), "Savings");
        click(add.requireView().findViewById(R.id.ac_addaccount_add));
        until("the new account", () -> App.getBoxStore().boxFor(Account.class).count() == 2);

        ViewGroup rows = accounts.requireView().findViewById(R.id.f_accounts_list);
        until("the rows", () -> rows.getChildCount() == 2);
        View main = withText(rows, "Main account");
        while (main.getParent() != rows) main = (View) main.getParent();
        click(main.findViewById(R.id.item_account_icon_transfer));
        TransferDialog transfer = shown(accounts.getChildFragmentManager(), TransferDialog.class);
        View form = transfer.requireView();
        SpinnerField<Account> target = form.findViewById(R.id.d_transfer_target);
        for (Account a : App.getBoxStore().boxFor(Account.class).getAll()) {
            // The target is chosen by name from the stored accounts, so the test does not depend
            // on the order of the spinner's items.
            if (a.getName().equals("Savings")) target.selectItem(a);
        }
        type(form.findViewById(R.id.d_transfer_amount), "25");
        click(form.findViewById(R.id.d_transfer_btn_transfer));
        // 25 is more than the 20 held, so the dialog shows its low-balance message and stays open.
        until("the balance message", () -> withText(transfer.requireDialog().getWindow().getDecorView(),
                app.activity.getString(R.string.d_transfer_err_small_balance)) != null);
        type(form.findViewById(R.id.d_transfer_amount), "7.5");
        click(form.findViewById(R.id.d_transfer_btn_transfer));
        // The valid amount brings up a confirmation, and only its positive button sends the
        // transfer.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        // The dialog closes once the transfer is done, and only then are the balances read.
        until("the transfer", () -> !transfer.isAdded());
        assertEquals(12.5, balance("Main account"), 0.001);
        assertEquals(7.5, balance("Savings"), 0.001);
    }
}
