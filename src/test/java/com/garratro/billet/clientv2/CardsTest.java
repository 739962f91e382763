package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.PopupMenu;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.BilletApi;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.host.AppStart;
import stubs.host.HostRunner;

/** J13, J18, J19: the card screen (TagsFragment) of a signed-in user against the backend. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardsTest {

    @After
    public void tearDown() throws Exception {
        AppUser.newProcess();
    }

    private AppStart cards() throws Exception {
        NfcTag card = new NfcTag();
        card.setName("Metro card");
        card.setAlias("1000000001");
        card.setCode("4821");
        card.setType("transport_card");
        AppUser.registeredWithPin().addCard(card);
        AppStart app = AppUser.unlocked();
        AppUser.drawer(app, R.string.drawer_menu_mytags_title);
        assertTrue(app.describe(), app.waitFor(TagsFragment.class, 20));
        AppStart.run(2000);
        return app;
    }

    @Test
    public void myCardsShowTheCardsTheBackendHolds() throws Exception {
        AppStart app = cards();
        assertEquals(1, App.getBoxStore().boxFor(NfcTag.class).count());
        AppUser.find(app, "Metro card");
    }

    @Test
    public void deletingACardFromItsMenuRemovesItOnTheBackend() throws Exception {
        AppStart app = cards();
        app.activity().findViewById(R.id.item_tag_action_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(5));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.run(2000);
        assertEquals(0, new JSONArray(AppUser.reply(BilletApi::getTags)).length());
        assertEquals(0, App.getBoxStore().boxFor(NfcTag.class).count());
    }

    @Test
    public void theCardsQrButtonShowsATokenTheBackendIssued() throws Exception {
        AppStart app = cards();
        app.activity().findViewById(R.id.item_tag_btn_qr).performClick();
        AppStart.run(2000);
        app.picture();
        assertTrue(app.activity().findViewById(R.id.f_tags_qr_container).isShown());
    }
}
