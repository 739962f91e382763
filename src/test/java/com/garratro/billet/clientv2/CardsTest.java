package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.browse;
import static com.garratro.billet.clientv2.MainScreen.choose;
import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;

import io.objectbox.query.QueryBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

/** J14, J15, J17: transport and bank cards added from the cards screen's add menu, and renamed. */
@RunWith(HostRunner.class)
public class CardsTest {

    @Before
    @After
    public void reset() {
        RegisteredUser.leave();
    }

    private static TagsFragment cards(MainScreen app) throws Exception {
        TagsFragment cards = app.open(R.string.drawer_menu_mytags_title, TagsFragment.class);
        until("the accounts", () -> App.getBoxStore().boxFor(Account.class).count() > 0);
        return cards;
    }

    /** The add menu's transport card entry, filled in and saved. */
    private static AddTagDialog addTransportCard(TagsFragment cards, String number, String code) throws Exception {
        click(cards.requireView().findViewById(R.id.f_tags_fab));
        choose(2);
        AddTagDialog dialog = shown(cards.getChildFragmentManager(), AddTagDialog.class);
        View form = dialog.requireView();
        ((CommonMaskedNumber) form.findViewById(R.id.d_addtag_number_masked)).setNumber(number);
        ((CommonMaskedNumber) form.findViewById(R.id.d_addtag_code_masked)).setNumber(code);
        click(form.findViewById(R.id.ac_addtag_btn_save));
        return dialog;
    }

    private static NfcTag stored(String property, String value) {
        return App.getBoxStore().boxFor(NfcTag.class).query()
                .equal(NfcTagEntityInfo.aliasProperty.name.equals(property) ? NfcTagEntityInfo.aliasProperty : NfcTagEntityInfo.typeProperty,
                        value, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
    }

    @Test
    public void aTransportCardIsRegisteredWithItsNumberAndCode() throws Exception {
        MainScreen app = new MainScreen();
        addTransportCard(cards(app), "1000000002", "1937");
        until("the saved card", () -> app.says(R.string.f_tags_save_success));
        NfcTag card = stored("alias", "1000000002");
        assertTrue(card.getId() > 0);
        assertEquals("1937", card.getCode());
        assertEquals(App.getBoxStore().boxFor(Account.class).getAll().get(0).getId(), card.getAccountId());
    }

    @Test
    public void aWrongCodeAndACardRegisteredElsewhereAreRefused() throws Exception {
        MainScreen app = new MainScreen();
        RegisteredUser.cardOfAnotherUser("1000000004", "2258");
        TagsFragment cards = cards(app);

        addTransportCard(cards, "1000000003", "0000");
        until("code 4", () -> app.says(R.string.err_saving_tag_4));
        addTransportCard(cards, "1000000004", "2258");
        until("code 9", () -> app.says(R.string.err_saving_tag_9));
        assertEquals(0, App.getBoxStore().boxFor(NfcTag.class).count());
    }

    @Test
    public void aCardIsRenamedButNotToTheNameOfAnother() throws Exception {
        MainScreen app = new MainScreen();
        for (String[] c : new String[][]{{"Card A", "1000000001", "4821"}, {"Card B", "1000000002", "1937"}}) {
            app.user.addCard(c[0], c[1], c[2]);
        }
        TagsFragment cards = cards(app);
        until("the card rows", () -> cards.requireView().findViewById(R.id.item_tag_action_icon) != null);
        click(cards.requireView().findViewById(R.id.item_tag_action_icon));
        choose(2);
        TagEditDialog edit = shown(cards.getChildFragmentManager(), TagEditDialog.class);
        CommonText name = edit.requireView().findViewById(R.id.ac_addtag_tag_name);
        String before = name.getText();
        name.setText(before.equals("Card A") ? "Card B" : "Card A");
        click(edit.requireView().findViewById(R.id.ac_addtag_btn_save));
        View dialog = edit.requireDialog().getWindow().getDecorView();
        until("the name message", () -> withText(dialog, app.activity.getString(R.string.err_saving_tag_duplicate_name)) != null);
        name.setText("Commute");
        click(edit.requireView().findViewById(R.id.ac_addtag_btn_save));
        until("the saved name", () -> App.getBoxStore().boxFor(NfcTag.class).getAll().stream().anyMatch(c -> c.getName().equals("Commute")));
        String onServer = RegisteredUser.cards().toString();
        assertTrue(onServer.contains("\"Commute\"") && !onServer.contains("\"" + before + "\""));
    }

    /** The bank card form of the add menu's bank card entry (3-D Secure is on in the config). */
    private static NfcPaymentDialog bankCardForm(TagsFragment cards, String expiry) throws Exception {
        click(cards.requireView().findViewById(R.id.f_tags_fab));
        choose(3);
        NfcPaymentDialog payment = shown(cards.getChildFragmentManager(), NfcPaymentDialog.class);
        AddCardDialog form = shown(payment.getChildFragmentManager(), AddCardDialog.class);
        View view = form.requireView();
        ((CommonMaskedNumber) view.findViewById(R.id.c_addcard_pan)).setNumber("4111111111111111");
        ((CommonMaskedNumber) view.findViewById(R.id.c_addcard_expiry)).setNumber(expiry);
        ((CommonMaskedNumber) view.findViewById(R.id.c_addcard_cvc)).setNumber("123");
        ((CommonText) view.findViewById(R.id.c_addcard_holder)).setText("IVAN PETROV");
        click(view.findViewById(R.id.c_addcard_btn_save));
        return payment;
    }

    @Test
    public void aBankCardPassesThe3dsCheckAndIsAdded() throws Exception {
        MainScreen app = new MainScreen();
        NfcPaymentDialog payment = bankCardForm(cards(app), "1230");
        WebDialogFragment page = shown(payment.getChildFragmentManager(), WebDialogFragment.class);
        WebView browser = page.requireView().findViewById(R.id.d_webview_webview);
        // the WebView, with no engine here, keeps no posted page: the browser opens the one the dialog was given
        browse(browser, page.requireArguments().getString("argUrl"), page.requireArguments().getString("argPostData"));
        until("the page closed", () -> !page.isAdded());
        until("the bank card", () -> stored("type", "bank_card") != null);
        NfcTag card = stored("type", "bank_card");
        assertTrue(card.getId() > 0);
        assertEquals("203012", card.getCode());
    }

    @Test
    public void aBankCardExpiringAfter2030IsRefusedBeforeAnyCheck() throws Exception {
        MainScreen app = new MainScreen();
        View dialog = bankCardForm(cards(app), "1231").requireDialog().getWindow().getDecorView();
        until("the expiry message", () -> withText(dialog, app.activity.getString(R.string.err_saving_card_invalid_expiry)) != null);
        assertEquals(0, App.getBoxStore().boxFor(NfcTag.class).count());
    }
}
