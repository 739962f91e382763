package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.choose;
import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.EventEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.host.HostRunner;

/** Trips and payments, with the unpaid ride's debt plaque and its pay button, its receipt and the chart. */
@RunWith(HostRunner.class)
public class TripsTest {

    @After
    public void leave() throws Exception {
        RegisteredUser.leave();
    }

    @Test
    public void anUnpaidRideIsListedWithoutReceiptItsDebtCannotBePaidFromAnEmptyAccountAndItIsCharted() throws Exception {
        MainScreen app = new MainScreen();
        app.user.addCard("Metro card", "1000000002", "1937");
        // the card presented in bus 1001 on an empty account: the ride stays unpaid
        BackendServer.tap("1000000002", "1001");

        TripsFragment trips = app.open(R.string.action_drawer_events, TripsFragment.class);
        until("the ride from the backend", () -> App.getBoxStore().boxFor(EventEntry.class).count() > 0);
        until("the debt plaque", () -> trips.requireView().findViewById(R.id.c_plaque_debt_btn_pay) != null);
        View pay = trips.requireView().findViewById(R.id.c_plaque_debt_btn_pay);
        click(pay);
        until("the payment's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.activity.getString(R.string.c_plaque_debt_pay_error), ShadowToast.getTextOfLatestToast());

        // no ride was stored when the screen opened: no chart yet
        assertFalse(trips.requireView().findViewById(R.id.f_trips_btn_chart).isShown());
        // the open ride has no receipt
        click(trips.requireView().findViewById(R.id.item_event_action_icon));
        choose(2);
        until("the answer on the receipt", () -> app.says(R.string.f_trips_no_receipt));
        // nor a date of payment
        assertEquals(View.GONE, ((View) trips.requireView().findViewById(R.id.item_trip_data_pay_date).getParent()).getVisibility());

        // on the next visit the ride is charted
        app.open(R.string.drawer_menu_accounts_title, AccountsFragment.class);
        TripsFragment again = app.open(R.string.action_drawer_events, TripsFragment.class);
        until("the chart button", () -> again.requireView().findViewById(R.id.f_trips_btn_chart) != null
                && again.requireView().findViewById(R.id.f_trips_btn_chart).isShown());
        click(again.requireView().findViewById(R.id.f_trips_btn_chart));
        until("the chart", () -> app.says(R.string.chart_title_trips_by_route));
    }
}
