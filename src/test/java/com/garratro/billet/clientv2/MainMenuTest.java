package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.transport.MessagingService;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.LocaleFragment;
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

/** J12 the push token upload, J38 the feedback mail, J39 the logout and J40 the bus ticket search from the main menu. */
@RunWith(HostRunner.class)
public class MainMenuTest {

    @After
    public void leave() throws Exception {
        RegisteredUser.leave();
    }

    @Test
    public void aPushTokenFromTheMessagingHostIsUploadedByTheMainScreen() throws Exception {
        AppUser.registeredWithPin();
        // the messaging host hands the app a new token, as Firebase does
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-token-1");
        assertEquals(1, App.getBoxStore().boxFor(FcmToken.class).count());
        AppUser.unlocked();
        until("the uploaded token", () -> App.getBoxStore().boxFor(FcmToken.class).count() == 1
                && App.getBoxStore().boxFor(FcmToken.class).query()
                .equal(FcmTokenEntityInfo.serverIdProperty, 0L).build().count() == 0);
    }

    @Test
    public void feedbackMailsTheAuditLogToSupport() throws Exception {
        MainScreen app = new MainScreen();
        MainFragment main = shown(app.activity.getSupportFragmentManager(), MainFragment.class);
        View entry = withText(main.requireView(), app.activity.getString(R.string.action_drawer_appeal));
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        click(entry);
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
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
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shown(app.activity.getSupportFragmentManager(), LocaleFragment.class);
        assertEquals("", SecurePreferences.getString2("loginClean"));
    }

    @Test
    public void theBusTicketEntryOpensTheStoresSearchScreen() throws Exception {
        MainScreen app = new MainScreen();
        MainFragment main = shown(app.activity.getSupportFragmentManager(), MainFragment.class);
        // two drawer entries share the title: the menu lists the train search first, then the bus one
        List<View> rows = new ArrayList<>();
        rows(main.requireView(), app.activity.getString(R.string.drawer_menu_store), rows);
        click(rows.get(1));
        shown(main.getChildFragmentManager(), com.garratro.billet.clientv2.store.TrainSearchFragment.class);
    }

    private static void rows(View root, String title, List<View> rows) {
        if (root instanceof TextView && title.contentEquals(((TextView) root).getText())) rows.add((View) root.getParent());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) rows(((ViewGroup) root).getChildAt(i), title, rows);
        }
    }
}
