/*
 * Checks choices the user makes in settings, saved searches and the map. Each test opens a screen
 * through MainScreen, taps into a dialog, drives the dialog's views directly (text fields,
 * spinners, seek bar, buttons) and then reads where the choice landed: the settings screen and
 * drawer, ObjectBox, ClientSettings or Stop's marker settings. The dialog helper finds a dialog by
 * its simple class name used as the fragment tag, and pick fires the spinner's listener by hand.
 * Stop's overrides last for the whole process, so the map test puts them back itself.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.navigation.NavigationPanel;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.ClientSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppStart;
import stubs.host.HostRunner;

/** User profile, saved searches, location change and map settings: what the user chooses, and where it goes. */
@RunWith(HostRunner.class)
public class ChoicesTest {

    @After
    public void leave() {
        RegisteredUser.leave();
    }

    /** The dialog a tap opened in the screen. */
    private static <T extends DialogFragment> T dialog(Fragment screen, Class<T> type) throws Exception {
        // A fragment transaction is committed later, so time is let pass before the dialog is
        // looked up by the tag it was shown under, its simple class name. Time passes again once
        // the dialog shows, so its views are filled before the test reads them.
        AppStart.run(300);
        T dialog = type.cast(screen.getChildFragmentManager().findFragmentByTag(type.getSimpleName()));
        until(type.getSimpleName(), () -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        AppStart.run(500);
        return dialog;
    }

    private static View find(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    private static void pick(View field, int position) {
        AdapterView<?> spinner = adapterView(field);
        spinner.setSelection(position);
        // setSelection may not reach the listener at once, so the listener is called directly,
        // with the position also passed as the id. A spinner without a listener is only set.
        if (spinner.getOnItemSelectedListener() != null) spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static AdapterView<?> adapterView(View view) {
        return find(view, AdapterView.class);
    }

    /** The first view of the type under root. */
    private static <T> T find(View root, Class<T> type) {
        // The search is depth-first: the root itself counts, children are searched in order, the
        // first match wins, and null comes back when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theUserProfileNeedsBothNamesAndIsKeptOnceTheBackendTakesIt() throws Exception {
        MainScreen app = new MainScreen();
        SettingsFragment settings = app.open(R.string.action_drawer_settings, SettingsFragment.class);
        click(settings.requireView().findViewById(R.id.f_settings_profile_btn));
        UserProfileDialog dialog = dialog(settings, UserProfileDialog.class);
        assertEquals("My profile", ((TextView) find(dialog, R.id.d_user_profile_title)).getText().toString());
        ((CommonText) find(dialog, R.id.d_user_profile_name_first)).getEditText().setText("Maria");
        find(dialog, R.id.d_user_profile_btn_save).performClick();
        // With only the first name typed, saving shows the last-name error and leaves the dialog
        // open.
        assertEquals(settings.getString(R.string.err_enter_last_name), ((TextView) find(dialog, R.id.f_common_msg_error)).getText().toString());
        ((CommonText) find(dialog, R.id.d_user_profile_name_last)).getEditText().setText("Ivanova");
        // Gender position 2 is what isFemale() reads back below as true.
        pick(find(dialog, R.id.d_user_profile_personal_gender), 2);
        find(dialog, R.id.d_user_profile_btn_save).performClick();
        // The dialog closes only after the save has gone through, so the wait also covers the
        // backend's answer.
        until("the backend's answer", () -> !dialog.isAdded());
        // the settings and the drawer show the new name
        assertEquals("Maria Ivanova", ((TextView) settings.requireView().findViewById(R.id.f_settings_profile_text)).getText().toString());
        assertNotNull(withText(find(settings.requireParentFragment().requireView(), NavigationPanel.class), "Maria Ivanova"));
        // The profile is read back from what the dialog stored, not from its views.
        UserProfile kept = UserProfileDialog.loadProfile();
        assertEquals("Ivanova", kept.lastName);
        assertEquals(true, kept.isFemale());
    }

    @Test
    public void aSavedSearchIsRemovedOnlyAfterConfirmingAndItsUseIsCounted() throws Exception {
        MainScreen app = new MainScreen();
        // Two saved searches are stored with use counts 1 and 2, and row 0 of the list holds the
        // one used once.
        for (int uses = 1; uses <= 2; uses++) {
            TicketsItemFavorite favorite = new TicketsItemFavorite();
            favorite.setUseCount(uses);
            App.getBoxStore().boxFor(TicketsItemFavorite.class).put(favorite);
        }
        ListView list = app.open(R.string.drawer_menu_favorites, FavoritesFragment.class).requireView().findViewById(R.id.f_favorites_list);
        until("the saved searches", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TicketsItemFavorite least = (TicketsItemFavorite) list.getAdapter().getItem(0);
        assertEquals(1, least.getUseCount());

        // Using the search raises its stored count from 1 to 2.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_favorite_btn_use).performClick();
        assertEquals(2, App.getBoxStore().boxFor(TicketsItemFavorite.class).get(least.getId()).getUseCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.item_favorite_btn_remove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirmation keeps both entries in the list.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.run(100);
        assertEquals(2, list.getAdapter().getCount());
        // Only the positive button removes the entry, from the list and from ObjectBox alike.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_favorite_btn_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.run(100);
        assertEquals(1, list.getAdapter().getCount());
        assertNull(App.getBoxStore().boxFor(TicketsItemFavorite.class).get(least.getId()));
    }

    @Test
    public void theLocationPickerOffersTheSavedCountrysCitiesAndHandsTheChoiceOn() throws Exception {
        MainScreen app = new MainScreen();
        SettingsFragment settings = app.open(R.string.action_drawer_settings, SettingsFragment.class);
        click(settings.requireView().findViewById(R.id.f_settings_location_select));
        // Save before the saved country is chosen (400 ms after the view): the picker stays open
        settings.getChildFragmentManager().findFragmentByTag("LocationPickerFragment").requireView().findViewById(R.id.d_location_save).performClick();
        // The dialog helper then waits until the picker is showing with the saved country chosen.
        LocationPickerFragment picker = dialog(settings, LocationPickerFragment.class);
        // the saved country is chosen, and its one city offered
        Object city = adapterView(find(picker, R.id.d_location_city)).getAdapter().getItem(0);
        // The saved country offers exactly one city, and that city is the one expected in the
        // saved location.
        assertEquals(1, adapterView(find(picker, R.id.d_location_city)).getAdapter().getCount());
        find(picker, R.id.d_location_save).performClick();
        until("the choice", () -> !picker.isAdded());
        AppStart.run(300);
        // Saving stores the pair country "BG" and city in ClientSettings, read back as first and
        // second.
        assertEquals("BG", ClientSettings.getInstance().getSelectedLocation().first);
        assertEquals(city, ClientSettings.getInstance().getSelectedLocation().second);
    }

    @Test
    public void mapSettingsGiveTheStopMarkersTheirSizeAndIcon() throws Exception {
        MainScreen app = new MainScreen();
        // the user lets the map use the location
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapFragment map = app.open(R.string.action_drawer_maps, MapFragment.class);
        // The settings button can be present before it has its click listener, so the wait checks
        // both.
        until("the map's settings button", () -> map.requireView().findViewById(R.id.f_map_btn_settings) != null
                && map.requireView().findViewById(R.id.f_map_btn_settings).hasOnClickListeners());
        click(map.requireView().findViewById(R.id.f_map_btn_settings));
        MapSettingsDialog dialog = dialog(map, MapSettingsDialog.class);
        ((SeekBar) find(dialog, R.id.d_map_settings_seeker_size)).setProgress(24);
        // Moving the seek bar to 24 updates the size label straight away.
        assertEquals("24", ((TextView) find(dialog, R.id.f_map_settings_txt_size)).getText().toString());
        // Icon position 2 gives the red dot marker checked below.
        pick(find(dialog, R.id.d_map_settings_spinner_icon), 2);
        click(find(dialog, R.id.ac_addaccount_add));
        // The dialog's confirm button applies both choices to Stop's static settings within the
        // click itself, since the checks follow the click directly.
        assertEquals(24, Stop.getMarkerSize());
        assertEquals(R.mipmap.marker_stop_normal_dot_red, Stop.getIconRes());
        // the choice lasts as long as the process: the next test starts from the defaults
        Stop.setMarkerSizeOverride(0);
        Stop.setIconResOverride(0);
    }
}
