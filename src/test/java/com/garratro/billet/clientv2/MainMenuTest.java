/*
 * Drives the main menu from a registered user's unlocked main screen, using the MainScreen helpers
 * (shown, withText, click, until) and TrainTicketTest's passenger, seat and station helpers.
 * Drawer entries are found by their visible title and clicked through the nearest ancestor with a
 * click listener. Each step waits on the app's own state, such as a resumed fragment or a dialog
 * on view, before it goes on. RegisteredUser.leave after every test clears the user that the next
 * test sets up again.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static com.garratro.billet.clientv2.TrainTicketTest.addPassenger;
import static com.garratro.billet.clientv2.TrainTicketTest.adapterView;
import static com.garratro.billet.clientv2.TrainTicketTest.dialog;
import static com.garratro.billet.clientv2.TrainTicketTest.find;
import static com.garratro.billet.clientv2.TrainTicketTest.pick;
import static com.garratro.billet.clientv2.TrainTicketTest.station;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.transport.MessagingService;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.LocaleFragment;
import com.garratro.billet.commonlib.control.LabeledAutoComplete;
import com.garratro.billet.commonlib.data.dto.FcmToken;
import com.garratro.billet.commonlib.data.dto.FcmTokenEntityInfo;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.HostRunner;

/** The push token upload, the feedback mail, the logout and the bus ticket search and purchase from the main menu. */
@RunWith(HostRunner.class)
public class MainMenuTest {

    /**
     * Runs only after each test, so each test starts from whatever the previous leave left.
     */
    @After
    public void leave() throws Exception {
        RegisteredUser.leave();
    }

    @Test
    public void aPushTokenFromTheMessagingHostIsUploadedByTheMainScreen() throws Exception {
        // The user is registered but the main screen is not started yet, so the new token can only
        // be stored here, not uploaded.
        AppUser.registeredWithPin();
        // the messaging host hands the app a new token, as Firebase does
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-token-1");
        // The token is saved locally at once, as exactly one row.
        assertEquals(1, App.getBoxStore().boxFor(FcmToken.class).count());
        AppUser.unlocked();
        // The upload counts as done when the single row has a server id other than 0. The count
        // must stay 1, so the upload has to update the stored row rather than add a second one.
        until("the uploaded token", () -> App.getBoxStore().boxFor(FcmToken.class).count() == 1
                && App.getBoxStore().boxFor(FcmToken.class).query()
                .equal(FcmTokenEntityInfo.serverIdProperty, 0L).build().count() == 0);
    }

    @Test
    public void feedbackMailsTheAuditLogToSupport() throws Exception {
        MainScreen app = new MainScreen();
        MainFragment main = shown(app.activity.getSupportFragmentManager(), MainFragment.class);
        // withText matches the whole text exactly, and the loop climbs from the label to the row
        // that holds the click listener.
        View entry = withText(main.requireView(), app.activity.getString(R.string.action_drawer_appeal));
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        click(entry);
        // The click starts a chooser, and the mail itself is the chooser's EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // By the time the mail is sent, the audit log zip must already exist in the files
        // directory and must not be empty.
        assertTrue(new File(app.activity.getFilesDir(), "audit_logs/audit_log.zip").length() > 0);
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
    }

    @Test
    public void logoutForgetsTheUserAndReturnsToTheLanguageScreen() throws Exception {
        MainScreen app = new MainScreen();
        MainFragment main = shown(app.activity.getSupportFragmentManager(), MainFragment.class);
        View entry = withText(main.requireView(), app.activity.getString(R.string.action_drawer_logout));
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        click(entry);
        // Logout asks first, and only the positive button goes on to forget the user.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shown(app.activity.getSupportFragmentManager(), LocaleFragment.class);
        // An empty stored login shows that the credentials were cleared, not only the screen
        // changed.
        assertEquals("", SecurePreferences.getString2("loginClean"));
    }

    @Test
    public void aConfirmedTripFromTheBusSearchGoesOnToThePayment() throws Exception {
        MainScreen app = new MainScreen();
        MainFragment main = shown(app.activity.getSupportFragmentManager(), MainFragment.class);
        // two drawer entries share the title: the menu lists the train search first, then the bus one
        List<View> rows = new ArrayList<>();
        // Matches are collected depth-first in view order, so index 1 is the second row with this
        // title; rows.get(1) throws if fewer than two are found.
        rows(main.requireView(), app.activity.getString(R.string.drawer_menu_store), rows);
        click(rows.get(1));
        // The bus search is shown by the same TrainSearchFragment class, inside the main
        // fragment's child manager.
        Fragment search = shown(main.getChildFragmentManager(), com.garratro.billet.clientv2.store.TrainSearchFragment.class);

        // a trip tomorrow, confirmed, goes through passenger, seat and total to the card payment
        View host = search.requireView();
        LabeledAutoComplete<?> from = host.findViewById(R.id.f_store_departure_station);
        // Waits until the field's inner autocomplete has its adapter, that is, until the station
        // list is loaded; station() needs that list to pick from.
        until("the stations", () -> ((AutoCompleteTextView) from.findViewById(2)).getAdapter() != null);
        station(from, "521001");
        station(host.findViewById(R.id.f_store_destination_station), "521002");
        click(host.findViewById(R.id.f_store_btn_search));
        ListView results = host.findViewById(R.id.f_store_list);
        until("the trips", () -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        // The row is built through the adapter rather than taken from the ListView's children, so
        // the test does not depend on layout.
        click(results.getAdapter().getView(0, null, results).findViewById(R.id.item_travel_btn_purchase));
        // The first dialog after purchase is the trip confirmation.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        PassengerPickerDialog picker = dialog(search, PassengerPickerDialog.class);
        addPassenger(picker);
        click(find(picker, R.id.d_passengers_btn_continue));
        SeatSelectDialog seats = dialog(search, SeatSelectDialog.class);
        ListView passengers = (ListView) find(seats, R.id.d_seats_list);
        View row = passengers.getAdapter().getView(0, null, passengers);
        pick(row.findViewById(R.id.item_seat_coach), "Coach 2");
        // The seat is whatever the adapter holds at position 1, so the test does not depend on
        // seat labels.
        pick(row.findViewById(R.id.item_seat_seat), String.valueOf(adapterView(row.findViewById(R.id.item_seat_seat)).getAdapter().getItem(1)));
        click(find(seats, R.id.d_d_seats_btn_continue));
        click(find(dialog(search, PurchaseDialog.class), R.id.d_purchase_btn_purchase));
        // The test ends once the payment dialog is found under the tag "TrainPayDialog".
        dialog(search, PayTrainDialog.class, "TrainPayDialog");
    }

    /**
     * Walks the tree depth-first and adds the parent of every TextView whose text equals the
     * title, so duplicates are kept in on-screen order.
     */
    private static void rows(View root, String title, List<View> rows) {
        if (root instanceof TextView && title.contentEquals(((TextView) root).getText())) rows.add((View) root.getParent());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) rows(((ViewGroup) root).getChildAt(i), title, rows);
        }
    }
}
