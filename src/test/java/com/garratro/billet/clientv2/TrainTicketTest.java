/*
 * Drives the passenger profile screens and the train purchase flow against the registered user's
 * backend. The dialog helpers find a DialogFragment by tag under a parent fragment, wait until it
 * is showing, and let the app run before and after the lookup. The other helpers then work inside
 * its window: pick and adapterView choose a spinner entry by its text, station chooses a
 * suggestion by station id, and fill and addPassenger complete the profile dialog. One test adds,
 * renames and deletes a passenger, reloading the list from the backend. The other goes from
 * station search through passengers, seats and summary to card payment, where the expiry entered
 * decides the error.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LabeledAutoComplete;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.host.AppStart;
import stubs.host.HostRunner;

/** Train search, passengers, seats and card payment; passenger profiles. */
@RunWith(HostRunner.class)
public class TrainTicketTest {

    /**
     * Uses the class's simple name as the fragment tag; a dialog added under any other tag needs
     * the three-argument form.
     */
    static <T extends DialogFragment> T dialog(Fragment parent, Class<T> type) throws Exception {
        return dialog(parent, type, type.getSimpleName());
    }

    static <T extends DialogFragment> T dialog(Fragment parent, Class<T> type, String tag) throws Exception {
        // Lets the app run before the lookup so the requested fragment can be added first, and
        // again once the dialog shows so its content can settle.
        AppStart.run(300);
        T dialog = type.cast(parent.getChildFragmentManager().findFragmentByTag(tag));
        // The fragment can exist before its Dialog does, or before that dialog is showing; both
        // must hold before views are read from its window.
        until(type.getSimpleName(), () -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        AppStart.run(300);
        return dialog;
    }

    static View find(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    /** Picks a value in a spinner field as a tap on its list does. */
    static void pick(View field, String value) {
        // The field may wrap its spinner in a layout, so the first AdapterView found under it is
        // used.
        AdapterView<?> spinner = adapterView(field);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Entries are matched on their String.valueOf text; for example, a gender entry
            // matches when its text equals the localized label.
            if (value.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                spinner.setSelection(i);
                // setSelection may not reach the listener until a later layout pass, so the
                // listener is called at once, with the position as both position and id and no
                // item view.
                if (spinner.getOnItemSelectedListener() != null) spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        }
        throw new AssertionError(value + " is not offered");
    }

    /**
     * A depth-first search in child order that returns the view itself or the first AdapterView
     * beneath it, and null when there is none.
     */
    static AdapterView<?> adapterView(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void station(LabeledAutoComplete<?> field, String id) {
        AutoCompleteTextView text = field.findViewById(2);
        for (int i = 0; i < text.getAdapter().getCount(); i++) {
            // Suggestions are compared by Station id, not by the text they show.
            if (((Station) text.getAdapter().getItem(i)).id.equals(id)) {
                // Calls the item click listener directly with the position and null views, as
                // choosing that suggestion would.
                text.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        // The failure names the id and the number of offered stations, for example "no station
        // 521002 among 0" when the list has not loaded.
        throw new AssertionError("no station " + id + " among " + text.getAdapter().getCount());
    }

    private static String shown(DialogFragment dialog, int id) {
        return ((TextView) find(dialog, id)).getText().toString();
    }

    /** Adds a passenger through the profile dialog; an empty first name is refused first. */
    static void addPassenger(Fragment picker) throws Exception {
        find((DialogFragment) picker, R.id.d_passengers_btn_add).performClick();
        // The profile dialog is added under the picker, so it is looked up in the picker's child
        // fragment manager.
        ProfileDialog profile = dialog(picker, ProfileDialog.class);
        // Saving before anything is entered must show the first-name error in the profile dialog.
        find(profile, R.id.d_profile_btn_save).performClick();
        assertEquals(picker.getString(R.string.err_enter_first_name), shown(profile, R.id.f_common_msg_error));
        fill(profile, "Ivan");
        // One stored TrainPerson shows the save reached the local store; the wait expects the
        // store to be empty before.
        until("the saved passenger", () -> App.getBoxStore().boxFor(TrainPerson.class).count() == 1);
    }

    /**
     * Fills every field needed to save, with a fixed last name, gender and ID number, then saves;
     * only the first name differs between calls.
     */
    private static void fill(ProfileDialog profile, String firstName) {
        ((CommonText) find(profile, R.id.d_profile_name_first)).getEditText().setText(firstName);
        ((CommonText) find(profile, R.id.d_profile_name_last)).getEditText().setText("Petrov");
        pick(find(profile, R.id.d_profile_personal_gender), profile.getString(R.string.gender_male));
        ((CommonText) find(profile, R.id.d_profile_personal_id_number)).getEditText().setText("645123789");
        find(profile, R.id.d_profile_btn_save).performClick();
    }

    /** Chooses an item of a passenger row's menu. */
    private static void rowMenu(ListView list, int item) {
        // Builds a fresh view of row 0 through the adapter, so its menu icon can be clicked
        // whether or not the list has laid that row out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_profile_icon_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen item, as tapping that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @After
    public void leave() {
        RegisteredUser.leave();
    }

    @Test
    public void passengerProfilesAreAddedRenamedAndDeletedAtTheBackend() throws Exception {
        MainScreen app = new MainScreen();
        ProfilesFragment profiles = app.open(R.string.drawer_menu_profile, ProfilesFragment.class);
        View host = profiles.requireView();
        ListView list = host.findViewById(R.id.f_profile_list);
        until("the add button", () -> host.findViewById(R.id.f_accounts_fab).getVisibility() == View.VISIBLE);
        host.findViewById(R.id.f_accounts_fab).performClick();
        // The profiles screen adds the profile dialog under the tag DialogProfile rather than
        // under its class name.
        fill(dialog(profiles, ProfileDialog.class, "DialogProfile"), "Ivan");
        until("the new passenger", () -> list.getAdapter().getCount() == 1);
        assertEquals(profiles.getString(R.string.msg_person_saved), ((TextView) host.findViewById(R.id.f_common_msg_message)).getText().toString());

        rowMenu(list, R.id.item_profile_menu_edit);
        fill(dialog(profiles, ProfileDialog.class, "DialogProfile"), "Georgi");
        until("the renamed passenger", () -> ((TrainPerson) list.getAdapter().getItem(0)).firstName.equals("Georgi"));
        // the backend holds the new name: the screen opened again lists it from there
        App.getBoxStore().boxFor(TrainPerson.class).removeAll();
        app.open(R.string.action_drawer_store, TicketsFragment.class);
        ListView again = app.open(R.string.drawer_menu_profile, ProfilesFragment.class).requireView().findViewById(R.id.f_profile_list);
        until("the list from the backend", () -> again.getAdapter() != null && again.getAdapter().getCount() == 1
                && ((TrainPerson) again.getAdapter().getItem(0)).firstName.equals("Georgi"));

        // the screen settles: its list may be loaded twice as it comes on view
        AppStart.run(1000);
        rowMenu(again, R.id.item_profile_menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the deletion", () -> again.getAdapter().getCount() == 0);
        assertEquals(0, App.getBoxStore().boxFor(TrainPerson.class).count());
    }

    @Test
    public void aTrainIsFoundSeatedAndPaidForUpToTheCardsExpiryWindow() throws Exception {
        MainScreen app = new MainScreen();
        TrainSearchFragment search = app.open(R.string.drawer_menu_store, TrainSearchFragment.class);
        View host = search.requireView();
        LabeledAutoComplete<?> from = host.findViewById(R.id.f_store_departure_station);
        until("the stations", () -> ((AutoCompleteTextView) from.findViewById(2)).getAdapter() != null && ((AutoCompleteTextView) from.findViewById(2)).getAdapter().getCount() > 0);
        station(from, "521001");
        // a trip needs two stations
        station(host.findViewById(R.id.f_store_destination_station), "521001");
        host.findViewById(R.id.f_store_btn_search).performClick();
        // Searching with the same station at both ends must show the equal-stations error.
        assertEquals(search.getString(R.string.err_departure_equals_destination), ((TextView) host.findViewById(R.id.f_common_msg_error)).getText().toString());
        station(host.findViewById(R.id.f_store_destination_station), "521002");
        // tomorrow: today's trains may have left
        ((CommonText) host.findViewById(R.id.f_store_departure_date)).getEditText().performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar months are zero-based, which is what updateDate expects, so they pass through
        // unchanged.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.run(100);
        host.findViewById(R.id.f_store_btn_search).performClick();
        ListView results = host.findViewById(R.id.f_store_list);
        until("the trains", () -> results.getAdapter() != null && results.getAdapter().getCount() > 0);

        // A view of the first train built through the adapter; it is kept for the price comparison
        // further down.
        View train = results.getAdapter().getView(0, null, results);
        train.findViewById(R.id.item_travel_btn_purchase).performClick();
        PassengerPickerDialog picker = dialog(search, PassengerPickerDialog.class);
        find(picker, R.id.d_passengers_btn_continue).performClick();
        // Continuing with no passenger chosen must show the select-passenger error.
        assertEquals(search.getString(R.string.err_select_passenger_profile), shown(picker, R.id.f_common_msg_error));
        addPassenger(picker);
        find(picker, R.id.d_passengers_btn_continue).performClick();

        SeatSelectDialog seats = dialog(search, SeatSelectDialog.class);
        find(seats, R.id.d_d_seats_btn_continue).performClick();
        // Continuing without a seat must name the passenger who has none, here Ivan.
        assertTrue(shown(seats, R.id.f_common_msg_error).contains("Ivan"));
        ListView passengers = (ListView) find(seats, R.id.d_seats_list);
        View row = passengers.getAdapter().getView(0, null, passengers);
        pick(row.findViewById(R.id.item_seat_coach), "Coach 2");
        AdapterView<?> places = adapterView(row.findViewById(R.id.item_seat_seat));
        // The seat taken is the second entry the seat spinner offers once Coach 2 is chosen.
        pick(row.findViewById(R.id.item_seat_seat), String.valueOf(places.getAdapter().getItem(1)));
        // a second-class seat costs the train's price in the list
        String price = ((TextView) row.findViewById(R.id.item_seat_price)).getText().toString();
        // The seat's price text must appear in the train row's price view; on failure, the
        // assertion message is that price.
        assertTrue(price, MainScreen.withText(train.findViewById(R.id.item_travel_price), price) != null);
        find(seats, R.id.d_d_seats_btn_continue).performClick();

        PurchaseDialog purchase = dialog(search, PurchaseDialog.class);
        // The total arrives later, so the wait ends once its text contains a digit.
        until("the total", () -> shown(purchase, R.id.d_purchase_total).matches(".*\\d.*"));
        find(purchase, R.id.d_purchase_btn_purchase).performClick();

        PayTrainDialog pay = dialog(search, PayTrainDialog.class, "TrainPayDialog");
        ((CommonMaskedNumber) find(pay, R.id.c_addcard_pan)).setNumber("4111111111111111");
        ((CommonMaskedNumber) find(pay, R.id.c_addcard_cvc)).setNumber("123");
        ((CommonText) find(pay, R.id.c_addcard_holder)).getEditText().setText("IVAN PETROV");
        // the card expiry window is 2021-2025: a card valid until 2027 is refused here
        ((CommonMaskedNumber) find(pay, R.id.c_addcard_expiry)).setNumber("1227");
        find(pay, R.id.d_pay_train_btn_pay).performClick();
        assertEquals(search.getString(R.string.err_saving_card_invalid_expiry), shown(pay, R.id.d_pay_train_msg_error));
        // one inside the window has expired by now, and the bank refuses it
        ((CommonMaskedNumber) find(pay, R.id.c_addcard_expiry)).setNumber("1225");
        find(pay, R.id.d_pay_train_btn_pay).performClick();
        // The bank's refusal reaches the dialog as the network error text once the app's call
        // returns.
        until("the bank's answer", () -> search.getString(R.string.err_network).equals(shown(pay, R.id.d_pay_train_msg_error)));
    }
}
