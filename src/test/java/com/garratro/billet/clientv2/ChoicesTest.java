package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.ScreenHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;
import com.garratro.billet.commonlib.data.dto.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppStart;
import stubs.host.HostRunner;

/** J34 user profile, J32 saved searches, J3 location change and J30 map settings: what the user chooses, and where it goes. */
@RunWith(HostRunner.class)
public class ChoicesTest {

    private static <T extends DialogFragment> T open(ScreenHost host, T dialog) throws Exception {
        dialog.show(host.getSupportFragmentManager(), dialog.getClass().getSimpleName());
        until(dialog.getClass().getSimpleName(), () -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        AppStart.run(500);
        return dialog;
    }

    private static View find(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    private static void pick(View field, int position) {
        AdapterView<?> spinner = adapterView(field);
        spinner.setSelection(position);
        if (spinner.getOnItemSelectedListener() != null) spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static AdapterView<?> adapterView(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theUserProfileNeedsBothNamesAndIsKeptOnceTheBackendTakesIt() throws Exception {
        ScreenHost.signIn();
        ScreenHost host = ScreenHost.show(new androidx.fragment.app.Fragment());
        UserProfileDialog dialog = open(host, UserProfileDialog.newInstance());
        ((CommonText) find(dialog, R.id.d_user_profile_name_first)).getEditText().setText("Maria");
        find(dialog, R.id.d_user_profile_btn_save).performClick();
        assertEquals(host.getString(R.string.err_enter_last_name), ((TextView) find(dialog, R.id.f_common_msg_error)).getText().toString());
        ((CommonText) find(dialog, R.id.d_user_profile_name_last)).getEditText().setText("Ivanova");
        pick(find(dialog, R.id.d_user_profile_personal_gender), 2);
        find(dialog, R.id.d_user_profile_btn_save).performClick();
        until("the backend's answer", () -> host.said.contains("profile Maria Ivanova"));
        UserProfile kept = UserProfileDialog.loadProfile();
        assertEquals("Ivanova", kept.lastName);
        assertEquals(true, kept.isFemale());
    }

    @Test
    public void aSavedSearchIsRemovedOnlyAfterConfirmingAndItsUseIsCounted() throws Exception {
        for (int uses = 1; uses <= 2; uses++) {
            TicketsItemFavorite favorite = new TicketsItemFavorite();
            favorite.setUseCount(uses);
            App.getBoxStore().boxFor(TicketsItemFavorite.class).put(favorite);
        }
        ScreenHost host = ScreenHost.show(FavoritesFragment.newInstance());
        ListView list = host.findViewById(R.id.f_favorites_list);
        until("the saved searches", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TicketsItemFavorite least = (TicketsItemFavorite) list.getAdapter().getItem(0);
        assertEquals(1, least.getUseCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.item_favorite_btn_use).performClick();
        assertEquals("favorite " + least.getId(), host.said.get(0));
        assertEquals(2, App.getBoxStore().boxFor(TicketsItemFavorite.class).get(least.getId()).getUseCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.item_favorite_btn_remove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.run(100);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_favorite_btn_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.run(100);
        assertEquals(1, list.getAdapter().getCount());
        assertNull(App.getBoxStore().boxFor(TicketsItemFavorite.class).get(least.getId()));
    }

    @Test
    public void theLocationPickerOffersTheSavedCountrysCitiesAndHandsTheChoiceOn() throws Exception {
        ScreenHost.signIn();
        ScreenHost host = ScreenHost.show(new androidx.fragment.app.Fragment());
        LocationPickerFragment picker = open(host, LocationPickerFragment.newInstance());
        // the saved country is chosen, and its one city offered
        Object city = adapterView(find(picker, R.id.d_location_city)).getAdapter().getItem(0);
        assertEquals(1, adapterView(find(picker, R.id.d_location_city)).getAdapter().getCount());
        find(picker, R.id.d_location_save).performClick();
        until("the choice", () -> host.said.contains("location BG " + city));
    }

    @Test
    public void mapSettingsHandTheMarkerSizeAndIconOn() throws Exception {
        ScreenHost host = ScreenHost.show(new androidx.fragment.app.Fragment());
        MapSettingsDialog dialog = open(host, MapSettingsDialog.newInstance(16, R.mipmap.marker_stop_normal));
        ((SeekBar) find(dialog, R.id.d_map_settings_seeker_size)).setProgress(24);
        assertEquals("24", ((TextView) find(dialog, R.id.f_map_settings_txt_size)).getText().toString());
        pick(find(dialog, R.id.d_map_settings_spinner_icon), 2);
        find(dialog, R.id.ac_addaccount_add).performClick();
        assertEquals("map 24 marker_stop_normal_dot_red", host.said.get(0));
    }
}
