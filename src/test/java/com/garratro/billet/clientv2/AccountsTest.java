/*
 * Host tests that drive the accounts screen through MainScreen's helpers and check each result in
 * the local box store, the backend, or the messages the app shows. addAccount, rowMenu and topUp
 * open the screen's dialogs and fill them, and until waits for what the app does out of step with
 * the test. The wallet's outcome is a static setting of PaymentsClient, so each test sets
 * RESULT_OK before a top-up that should go through, and the teardown puts it back to canceled.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.choose;
import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.type;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.network.BilletApi;
import com.google.android.gms.wallet.PaymentsClient;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.AppStart;
import stubs.host.HostRunner;

/**
 * The accounts screen lists the backend's accounts, saves a new one there by a free name and
 * deletes one by its rules; an account's top-up by Google Pay.
 */
@RunWith(HostRunner.class)
public class AccountsTest {

    /**
     * Resets the wallet to canceled and ends the user's session, so no test inherits a paying
     * wallet or another test's accounts.
     */
    @After
    public void leave() throws Exception {
        PaymentsClient.setTestOutcome(Activity.RESULT_CANCELED);
        RegisteredUser.leave();
    }

    /**
     * Opens the add dialog from the floating button, types the name and presses add; the dialog is
     * returned so the caller can check whether it stayed open.
     */
    private static AddAccountDialog addAccount(AccountsFragment accounts, String name) throws Exception {
        click(accounts.requireView().findViewById(R.id.f_accounts_fab));
        AddAccountDialog dialog = shown(accounts.getChildFragmentManager(), AddAccountDialog.class);
        type(dialog.requireView().findViewById(R.id.ac_addaccount_name), name);
        click(dialog.requireView().findViewById(R.id.ac_addaccount_add));
        return dialog;
    }

    /** Picks an entry of an account row's menu. */
    private static void rowMenu(AccountsFragment accounts, String account, int item) throws Exception {
        // Climbs from the matched text up to the list's direct child, so the menu icon is found
        // inside that account's row.
        ViewGroup rows = accounts.requireView().findViewById(R.id.f_accounts_list);
        View row = withText(rows, account);
        while (row.getParent() != rows) row = (View) row.getParent();
        click(row.findViewById(R.id.item_account_icon_menu));
        // Picks the menu entry by its index; these tests use 3 for top-up and 4 for delete.
        choose(item);
    }

    /** Top up in an account row's menu, and Google Pay for the amount. */
    private static DialogAccountTopup topUp(AccountsFragment accounts, String account, String amount) throws Exception {
        rowMenu(accounts, account, 3);
        DialogAccountTopup dialog = shown(accounts.getChildFragmentManager(), DialogAccountTopup.class);
        type(dialog.requireView().findViewById(R.id.d_account_topup_sum), amount);
        click(dialog.requireView().findViewById(R.id.d_account_topup_btn_gpay));
        return dialog;
    }

    /**
     * Reads the balance from the local store, not the backend; an unknown name fails the test.
     */
    private static double balance(String account) {
        for (Account a : App.getBoxStore().boxFor(Account.class).getAll()) {
            if (a.getName().equals(account)) return a.getBalance();
        }
        throw new AssertionError("no account " + account);
    }

    @Test
    public void aNewAccountIsSavedOnTheBackendUnlessItsNameIsTaken() throws Exception {
        MainScreen app = new MainScreen();
        AccountsFragment accounts = app.open(R.string.drawer_menu_accounts_title, AccountsFragment.class);
        until("the backend's account", () -> withText(accounts.requireView(), "Main account") != null);

        // A taken name keeps the dialog open on its add header and leaves the store at one
        // account.
        AddAccountDialog taken = addAccount(accounts, "Main account");
        assertTrue(taken.isVisible());
        assertNotNull(withText(taken.requireView(), app.activity.getString(R.string.ac_addaccount_header_add)));
        assertEquals(1, App.getBoxStore().boxFor(Account.class).count());
        taken.dismiss();

        addAccount(accounts, "Trips");
        until("the new account on view", () -> withText(accounts.requireView(), "Trips") != null);
        AtomicReference<String> held = new AtomicReference<>();
        // Asks the backend itself, so the second account is proven saved there and not only shown
        // on screen.
        BilletApi.loadAccounts((body, error) -> held.set(body));
        until("the backend's accounts", () -> held.get() != null);
        assertEquals(2, new JSONArray(held.get()).length());
    }

    @Test
    public void anAccountIsToppedUpByGooglePayOnlyWhenTheWalletPays() throws Exception {
        MainScreen app = new MainScreen();
        AccountsFragment accounts = app.open(R.string.drawer_menu_accounts_title, AccountsFragment.class);
        until("the backend's account", () -> withText(accounts.requireView(), "Main account") != null);

        DialogAccountTopup topUp = topUp(accounts, "Main account", "12.5");
        View pay = topUp.requireView().findViewById(R.id.d_account_topup_btn_gpay);
        // The wallet is still canceled here, so once the button is clickable again the dialog must
        // stay and the balance must stay 0.
        until("the wallet's answer", pay::isClickable);
        AppStart.run(2000);
        assertTrue(topUp.isAdded());
        assertEquals(0, balance("Main account"), 0.001);

        // The second tap, with a paying wallet, raises the balance by 12.5 and closes the dialog.
        PaymentsClient.setTestOutcome(Activity.RESULT_OK);
        click(pay);
        until("the raised balance", () -> balance("Main account") == 12.5);
        assertFalse(topUp.isAdded());
    }

    @Test
    public void onlyAnEmptyAccountThatIsNotTheLastNorCurrentIsDeletedAfterConfirmation() throws Exception {
        MainScreen app = new MainScreen();
        AccountsFragment accounts = app.open(R.string.drawer_menu_accounts_title, AccountsFragment.class);
        until("the backend's account", () -> withText(accounts.requireView(), "Main account") != null);
        // The only account can't be deleted, and the app says so without asking.
        rowMenu(accounts, "Main account", 4);
        assertTrue(app.says(R.string.f_account_cannot_delete_last));

        addAccount(accounts, "Trips");
        until("the new account on view", () -> withText(accounts.requireView(), "Trips") != null);
        rowMenu(accounts, "Main account", 4);
        // Confirming the delete lets the backend refuse, because the main account is the current
        // one.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        until("the backend's refusal", () -> app.says(R.string.err_delete_current_account));
        String deleting = app.activity.getString(R.string.banner_deleting_account);
        until("the banner gone", () -> !app.says(R.string.banner_deleting_account) || !withText(app.activity.getWindow().getDecorView(), deleting).isShown());

        PaymentsClient.setTestOutcome(Activity.RESULT_OK);
        topUp(accounts, "Main account", "5");
        until("the raised balance", () -> balance("Main account") == 5);
        // Once the account holds 5, the app refuses the delete because it holds money.
        rowMenu(accounts, "Main account", 4);
        assertTrue(app.says(R.string.f_account_cannot_delete_with_money));

        // Trips is empty and not current, so the delete goes through and the backend keeps one
        // account.
        rowMenu(accounts, "Trips", 4);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        until("the row gone", () -> withText(accounts.requireView(), "Trips") == null);
        assertEquals(1, RegisteredUser.accounts().length());
    }
}
