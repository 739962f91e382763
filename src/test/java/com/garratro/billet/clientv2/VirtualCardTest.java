/*
 * Runs a purchase of a virtual card through the app's own screens: a registered user's card is
 * topped up, the cards screen is opened, and once the stored account holds the money, the floating
 * button's menu leads to the purchase dialog. After a fare has loaded, the buy button and the
 * confirming alert complete the order. The test then finds a virtual tag in the local store and
 * reads the backend's account balance to check the charge. The reset before and after keeps a user
 * from one test out of the next.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.choose;
import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.HostRunner;

/** A virtual card bought from the cards screen with the money of an account. */
@RunWith(HostRunner.class)
public class VirtualCardTest {

    /**
     * Running both before and after means the test neither inherits a user left by an earlier test
     * nor leaves one behind.
     */
    @Before
    @After
    public void reset() {
        RegisteredUser.leave();
    }

    @Test
    public void aVirtualCardIsBoughtWithAnAccountsMoney() throws Exception {
        MainScreen app = new MainScreen();
        // the start's one-time probe found card emulation on this phone
        SecurePreferences.putBoolean2("nfcSupported", true);
        // The wait below looks for a stored balance of 5 after this top-up of 500, so the amount
        // given here is a hundred times the balance the app stores.
        app.user.topUp(app.user.addCard("Card 1", "1000000001", "4821").getId(), 500);
        TagsFragment cards = app.open(R.string.drawer_menu_mytags_title, TagsFragment.class);
        until("the money", () -> App.getBoxStore().boxFor(Account.class).getAll().stream().anyMatch(a -> a.getBalance() == 5));
        click(cards.requireView().findViewById(R.id.f_tags_fab));
        // choose(1) picks from the menu the floating button opens; the purchase dialog is expected
        // to appear next.
        choose(1);

        AddVirtualCardDialog buy = shown(cards.getChildFragmentManager(), AddVirtualCardDialog.class);
        SpinnerString fares = buy.requireView().findViewById(R.id.d_add_vcard_vcard);
        // The spinner starts empty; the wait ends once its current item is a non-empty fare.
        until("the virtual card's fare", () -> !TextUtils.isEmpty(fares.getItem()));
        click(buy.requireView().findViewById(R.id.d_add_vcard_btn_buy));
        // The buy button opens a confirmation alert, taken here as the latest alert dialog shown.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        until("the virtual card", () -> App.getBoxStore().boxFor(NfcTag.class).getAll().stream().anyMatch(NfcTag::isVirtual));
        // The wait above has seen a virtual tag, so this get() finds one.
        NfcTag virtual = App.getBoxStore().boxFor(NfcTag.class).getAll().stream().filter(NfcTag::isVirtual).findFirst().get();
        assertTrue(virtual.getId() > 0);
        // The backend's first account went from 5 to 3, so the chosen fare cost 2.
        assertEquals(3.0, RegisteredUser.accounts().getJSONObject(0).getDouble("balance"), 0.001);
    }
}
