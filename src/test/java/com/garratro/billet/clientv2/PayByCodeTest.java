/*
 * Pays a ride by a vehicle code from a transport card's account against the test backend. A
 * registered user with a topped-up card opens the cards screen and declines the location step.
 * They enter an unknown vehicle code and see its error, then a known one, pick the Ride fare and
 * confirm. The QR ticket, the stored ride event and the balance fetched back from the backend show
 * the payment went through.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.choose;
import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.pick;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.tap;
import static com.garratro.billet.clientv2.MainScreen.type;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.HostRunner;

/** A ride paid by the code shown in the vehicle, and its ticket shown as a QR code. */
@RunWith(HostRunner.class)
public class PayByCodeTest {

    /**
     * Runs both before and after each test, so a test starts and ends on a new process with the
     * backend stopped even when an earlier one failed midway.
     */
    @Before
    @After
    public void reset() {
        RegisteredUser.leave();
    }

    @Test
    public void aRideIsPaidByTheVehicleCodeAndItsTicketShownAsQr() throws Exception {
        MainScreen app = new MainScreen();
        // The card is registered through the app's own call and its account topped up with 500
        // minor units through a 3-D Secure order; the asserts at the end take this as 5.0, which
        // the 1.6 ride brings down to 3.4.
        app.user.topUp(app.user.addCard("Card 6", "1000000006", "3346").getId(), 500);
        TagsFragment cards = app.open(R.string.drawer_menu_mytags_title, TagsFragment.class);
        until("the card", () -> App.getBoxStore().boxFor(NfcTag.class).count() == 1);
        click(cards.requireView().findViewById(R.id.f_tags_fab));
        choose(6);
        // the location step: paying without the location
        CheckboxButtonsDialog location = shown(cards.getChildFragmentManager(), CheckboxButtonsDialog.class);
        tap(location.requireView(), app.activity.getString(R.string.btn_no));

        PayCodeDialog pay = shown(cards.getChildFragmentManager(), PayCodeDialog.class);
        View form = pay.requireView();
        type(form.findViewById(R.id.d_pay_code_code), "9999");
        click(form.findViewById(R.id.d_pay_code_pay));
        // Pressing pay with the unknown code must put the not-found error, formatted with that
        // code, into the form; the same form is then reused for the known code.
        until("no such vehicle", () -> withText(form, app.activity.getString(R.string.err_transport_code_not_found, "9999 ")) != null);
        type(form.findViewById(R.id.d_pay_code_code), "1001");
        click(form.findViewById(R.id.d_pay_code_pay));
        View fares = form.findViewById(R.id.d_pay_code_fare);
        // The fare spinner counts as filled only with more than one entry, once the known code has
        // been accepted.
        until("the fares", () -> MainScreen.spinner(fares).getCount() > 1);
        pick(fares, (Fare fare) -> "Ride".equals(fare.getShortName()));
        click(form.findViewById(R.id.d_pay_code_pay));
        // Robolectric's latest AlertDialog is the confirmation raised by the second pay press; its
        // positive button makes the payment.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        EventQrDialog ticket = shown(cards.getChildFragmentManager(), EventQrDialog.class);
        assertNotNull(((ImageView) ticket.requireView().findViewById(R.id.d_event_qr_qr)).getDrawable());
        // Takes the first stored event marked as a ride; get() fails the test if no ride was
        // stored.
        EventEntry ride = App.getBoxStore().boxFor(EventEntry.class).getAll().stream().filter(EventEntry::isRide).findFirst().get();
        assertEquals(1.6, ride.getAmount(), 0.001);
        JSONObject account = RegisteredUser.accounts().getJSONObject(0);
        assertEquals(3.4, account.getDouble("balance"), 0.001);
    }
}
