package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.type;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.network.BilletApi;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.BackendServer;
import stubs.host.HostRunner;

/** J23: the accounts screen lists the backend's accounts and saves a new one there, by a free name. */
@RunWith(HostRunner.class)
public class AccountsTest {

    @After
    public void leave() throws Exception {
        RegisteredUser.leave();
        BackendServer.stop();
        AppUser.newProcess();
    }

    private static AddAccountDialog addAccount(AccountsFragment accounts, String name) throws Exception {
        click(accounts.requireView().findViewById(R.id.f_accounts_fab));
        AddAccountDialog dialog = shown(accounts.getChildFragmentManager(), AddAccountDialog.class);
        type(dialog.requireView().findViewById(R.id.ac_addaccount_name), name);
        click(dialog.requireView().findViewById(R.id.ac_addaccount_add));
        return dialog;
    }

    @Test
    public void aNewAccountIsSavedOnTheBackendUnlessItsNameIsTaken() throws Exception {
        MainScreen app = new MainScreen();
        AccountsFragment accounts = app.open(R.string.drawer_menu_accounts_title, AccountsFragment.class);
        until("the backend's account", () -> withText(accounts.requireView(), "Main account") != null);

        AddAccountDialog taken = addAccount(accounts, "Main account");
        assertTrue(taken.isVisible());
        assertEquals(1, App.getBoxStore().boxFor(Account.class).count());
        taken.dismiss();

        addAccount(accounts, "Trips");
        until("the new account on view", () -> withText(accounts.requireView(), "Trips") != null);
        AtomicReference<String> held = new AtomicReference<>();
        BilletApi.loadAccounts((body, error) -> held.set(body));
        until("the backend's accounts", () -> held.get() != null);
        assertEquals(2, new JSONArray(held.get()).length());
    }
}
