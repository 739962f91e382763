/*
 * Adds, refuses and renames cards from the cards screen, as a user would. Helpers open the screen,
 * open the transport or bank card form from the add menu by position, and type into masked fields,
 * while tapCard feeds a card read over NFC through the CardChip shadow set on the class. Results
 * are read from the local ObjectBox NfcTag and Account boxes, and for a rename from the backend's
 * copy of the cards. The reset runs both before and after each test, so no test depends on what an
 * earlier one left behind.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.browse;
import static com.garratro.billet.clientv2.MainScreen.choose;
import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.tapCard;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.transport.NfcTagReaderTest;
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
import org.robolectric.annotation.Config;

import stubs.host.HostRunner;

/** Transport and bank cards added from the cards screen's add menu (typed or read over NFC), and renamed. */
@RunWith(HostRunner.class)
@Config(shadows = NfcTagReaderTest.CardChip.class)
public class CardsTest {

    @Before
    @After
    public void reset() {
        RegisteredUser.leave();
    }

    private static TagsFragment cards(MainScreen app) throws Exception {
        TagsFragment cards = app.open(R.string.drawer_menu_mytags_title, TagsFragment.class);
        // At least one Account in the local box is taken as the sign that the screen has finished
        // its first fetch, before any add menu is opened.
        until("the accounts", () -> App.getBoxStore().boxFor(Account.class).count() > 0);
        return cards;
    }

    /** The form of the add menu's transport card entry. */
    private static View transportCardForm(TagsFragment cards) throws Exception {
        click(cards.requireView().findViewById(R.id.f_tags_fab));
        // Entry 2 of the add menu is the transport card; bankCardForm uses entry 3 for the bank
        // card.
        choose(2);
        return shown(cards.getChildFragmentManager(), AddTagDialog.class).requireView();
    }

    /** The add menu's transport card entry, typed in and saved. */
    private static void addTransportCard(TagsFragment cards, String number, String code) throws Exception {
        View form = transportCardForm(cards);
        type(form, R.id.d_addtag_number_masked, number);
        type(form, R.id.d_addtag_code_masked, code);
        click(form.findViewById(R.id.ac_addtag_btn_save));
    }

    /** Types digits into a masked field of the form, which must be on view. */
    private static CommonMaskedNumber type(View form, int id, String digits) {
        CommonMaskedNumber field = form.findViewById(id);
        // Checking visibility first makes a test fail at a hidden field, instead of setting digits
        // the user could not have typed.
        assertTrue("field on view", field.isShown());
        field.setNumber(digits);
        return field;
    }

    private static NfcTag stored(String property, String value) {
        // Matches the alias property when property is "alias" and the type property for any other
        // name. The match is case-sensitive, and findFirst gives null when nothing matches, which
        // the waits on stored() rely on.
        return App.getBoxStore().boxFor(NfcTag.class).query()
                .equal(NfcTagEntityInfo.aliasProperty.name.equals(property) ? NfcTagEntityInfo.aliasProperty : NfcTagEntityInfo.typeProperty,
                        value, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
    }

    @Test
    public void aTransportCardReadOverNfcIsRegisteredWithABalanceOfItsOwn() throws Exception {
        MainScreen.nfcOn();
        MainScreen app = new MainScreen();
        app.user.addCard("Card A", "1000000001", "4821");
        View form = transportCardForm(cards(app));
        // The chip's data carries the number 1000000002, which the form fills in by itself, so
        // only the code is typed afterwards.
        tapCard(app.activity, "9000", "00 1000000002 000000" + " 00".repeat(12));
        CommonMaskedNumber number = form.findViewById(R.id.d_addtag_number_masked);
        assertTrue("the number on view", number.isShown() && number.getText().equals("1000000002"));
        type(form, R.id.d_addtag_code_masked, "1937");
        // Picking the balance option before saving gives the card its own account, which is
        // checked below through an account name built from account_name_template and the card's
        // name.
        click(form.findViewById(R.id.d_addtag_balance_common));
        click(form.findViewById(R.id.ac_addtag_btn_save));
        until("the saved card", () -> app.says(R.string.f_tags_save_success));
        // A saved transport card keeps its number as its alias, so the card is looked up by the
        // number.
        NfcTag card = stored("alias", "1000000002");
        assertEquals("1937", card.getCode());
        assertEquals(app.activity.getString(R.string.account_name_template, card.getName()),
                App.getBoxStore().boxFor(Account.class).get(card.getAccountId()).getName());
    }

    @Test
    public void aWrongCodeAndACardRegisteredElsewhereAreRefused() throws Exception {
        MainScreen app = new MainScreen();
        // The backend registers 1000000004 to another user before the screen opens, so adding it
        // here must meet that refusal.
        RegisteredUser.cardOfAnotherUser("1000000004", "2258");
        TagsFragment cards = cards(app);

        addTransportCard(cards, "1000000003", "0000");
        // 1000000003 with code 0000 is refused with err_saving_tag_4, and the other user's card is
        // refused with err_saving_tag_9.
        until("code 4", () -> app.says(R.string.err_saving_tag_4));
        addTransportCard(cards, "1000000004", "2258");
        until("code 9", () -> app.says(R.string.err_saving_tag_9));
        // Neither refusal leaves a card in the local box.
        assertEquals(0, App.getBoxStore().boxFor(NfcTag.class).count());
    }

    @Test
    public void aCardIsRenamedButNotToTheNameOfAnother() throws Exception {
        MainScreen app = new MainScreen();
        for (String[] c : new String[][]{{"Card A", "1000000001", "4821"}, {"Card B", "1000000002", "1937"}}) {
            app.user.addCard(c[0], c[1], c[2]);
        }
        TagsFragment cards = cards(app);
        // The first row's menu is used, but which card that row holds is not fixed. The new name
        // is therefore set to whichever of the two names the row does not carry, which forces a
        // duplicate.
        until("the card rows", () -> cards.requireView().findViewById(R.id.item_tag_action_icon) != null);
        click(cards.requireView().findViewById(R.id.item_tag_action_icon));
        choose(2);
        TagEditDialog edit = shown(cards.getChildFragmentManager(), TagEditDialog.class);
        CommonText name = edit.requireView().findViewById(R.id.ac_addtag_tag_name);
        String before = name.getText();
        name.setText(before.equals("Card A") ? "Card B" : "Card A");
        click(edit.requireView().findViewById(R.id.ac_addtag_btn_save));
        // The duplicate-name message is looked for in the edit dialog's own window, not in the
        // activity.
        View dialog = edit.requireDialog().getWindow().getDecorView();
        until("the name message", () -> withText(dialog, app.activity.getString(R.string.err_saving_tag_duplicate_name)) != null);
        name.setText("Commute");
        click(edit.requireView().findViewById(R.id.ac_addtag_btn_save));
        until("the saved name", () -> App.getBoxStore().boxFor(NfcTag.class).getAll().stream().anyMatch(c -> c.getName().equals("Commute")));
        String onServer = RegisteredUser.cards().toString();
        // The quotes around each name match whole JSON string values, so the backend must hold
        // "Commute" and no longer the old name.
        assertTrue(onServer.contains("\"Commute\"") && !onServer.contains("\"" + before + "\""));
    }

    /** The bank card form of the add menu's bank card entry (3-D Secure is on in the config). */
    private static View bankCardForm(TagsFragment cards) throws Exception {
        click(cards.requireView().findViewById(R.id.f_tags_fab));
        choose(3);
        NfcPaymentDialog payment = shown(cards.getChildFragmentManager(), NfcPaymentDialog.class);
        // The form lives in AddCardDialog, which is itself a child of NfcPaymentDialog, so two
        // fragment managers are walked to reach it.
        return shown(payment.getChildFragmentManager(), AddCardDialog.class).requireView();
    }

    /** The bank card form with its code and holder typed, saved. */
    private static void saveBankCard(View form) throws Exception {
        type(form, R.id.c_addcard_cvc, "123");
        ((CommonText) form.findViewById(R.id.c_addcard_holder)).setText("IVAN PETROV");
        click(form.findViewById(R.id.c_addcard_btn_save));
    }

    @Test
    public void aBankCardReadOverNfcPassesThe3dsCheckAndIsAdded() throws Exception {
        MainScreen.nfcOn();
        MainScreen app = new MainScreen();
        TagsFragment cards = cards(app);
        View form = bankCardForm(cards);
        // Reading the bank card fills the number and holder fields, so the saveBankCard helper
        // only adds the CVC and sets the holder again.
        tapCard(app.activity, MainScreen.BANK_CARD);
        assertEquals("4111111111111111", ((CommonMaskedNumber) form.findViewById(R.id.c_addcard_pan)).getText());
        assertEquals("IVAN PETROV", ((CommonText) form.findViewById(R.id.c_addcard_holder)).getText());
        saveBankCard(form);
        NfcPaymentDialog payment = shown(cards.getChildFragmentManager(), NfcPaymentDialog.class);
        WebDialogFragment page = shown(payment.getChildFragmentManager(), WebDialogFragment.class);
        WebView browser = page.requireView().findViewById(R.id.d_webview_webview);
        // the WebView, with no engine here, keeps no posted page: the browser opens the one the dialog was given
        browse(browser, page.requireArguments().getString("argUrl"), page.requireArguments().getString("argPostData"));
        // After the posted page has been loaded, the page dialog closes and the card is saved.
        until("the page closed", () -> !page.isAdded());
        until("the bank card", () -> stored("type", "bank_card") != null);
        NfcTag card = stored("type", "bank_card");
        // The saved bank card has a positive id. Its stored code is the asserted value, not the
        // CVC 123 that was typed.
        assertTrue(card.getId() > 0);
        assertEquals("202912", card.getCode());
    }

    @Test
    public void aBankCardExpiringAfter2030IsRefusedBeforeAnyCheck() throws Exception {
        MainScreen app = new MainScreen();
        TagsFragment cards = cards(app);
        View form = bankCardForm(cards);
        type(form, R.id.c_addcard_pan, "4111111111111111");
        // The expiry 1231 is refused with the invalid-expiry message on the payment dialog, before
        // any 3-D Secure page, and nothing is stored.
        type(form, R.id.c_addcard_expiry, "1231");
        saveBankCard(form);
        View dialog = shown(cards.getChildFragmentManager(), NfcPaymentDialog.class).requireDialog().getWindow().getDecorView();
        until("the expiry message", () -> withText(dialog, app.activity.getString(R.string.err_saving_card_invalid_expiry)) != null);
        assertEquals(0, App.getBoxStore().boxFor(NfcTag.class).count());
    }
}
