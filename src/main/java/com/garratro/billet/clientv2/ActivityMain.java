/*
 * Main host activity, which switches fragments and hands NFC and Google Pay events to them. On
 * creation it configures the base class with a 30 min session timeout and sets checkAuthAndProceed
 * as the pending action. That method either starts the session at once or, when a bank card is
 * required, relies on locally known bank cards or fetches the tag list from the API. Once tags are
 * loaded it shows either the add-card screen or the session. startSession turns on the boot
 * receiver and the alarm and shows MainFragment; endSession clears the NFC token, turns both off
 * and logs out. NFC tags arriving through onNewIntent go to the current fragment according to the
 * interfaces it implements.
 */
package com.garratro.billet.clientv2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.TagLostException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.devicesecurity.GooglePayClient;
import com.garratro.billet.clientv2.di.BalanceView;
import com.garratro.billet.clientv2.di.NfcTagChecker;
import com.garratro.billet.clientv2.di.NfcTagEventListener;
import com.garratro.billet.clientv2.di.NfcTagRemovable;
import com.garratro.billet.clientv2.map.ActivityResult;
import com.garratro.billet.clientv2.service.AlarmReceiver;
import com.garratro.billet.clientv2.service.BootReceiver;
import com.garratro.billet.clientv2.transport.NfcTagReader;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseActivity;
import com.garratro.billet.commonlib.AuthFragment;
import com.garratro.billet.commonlib.PhoneEntryFragment;
import com.garratro.billet.commonlib.PinLoginFragment;
import com.garratro.billet.commonlib.callbacks.MainScreenCallbacks;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class ActivityMain extends BaseActivity implements AuthFragment.Host, MainScreenCallbacks, BalanceView, PhoneEntryFragment.Listener, NfcTagEventListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityClass(ActivityMain.class);
        App.setCrashData(getString(R.string.app_name), "v5.6484.release");
        // 30 * 60 * 1000 = 1,800,000 ms.
        setSessionTimeout(30 * 60 * 1000); // 30 min
        setPendingAction(this::checkAuthAndProceed);
        // Registered with this activity as scope, so the Tasks API drops the listener when the
        // activity stops. The token is only logged, and only when retrieval succeeds.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this,
                token -> ViewUtils.logDebug("----- FCM TOKEN:" + token));
    }

    @Override
    public void onBeaconsToggled(boolean enabled) {
        // do nothing
    }

    @Override
    public void onCancel() {
        endSession();
    }

    @Override
    public void onAppealRequested(long eventId) {
        // The event id is passed as the first argument, balance, which sendAppealEmail writes as
        // the "eventId" line. The zero route and transport ids add no lines.
        sendAppealEmail(eventId, 0L, 0L);
    }

    @Override
    public void onLoginRequired() {
        // Goes through runOnUi so the dialog is built on the UI thread whichever thread reports
        // the login requirement.
        ViewUtils.runOnUi(() -> showJumpToLoginWarning());
    }

    @Override
    public void endSession() {
        // Undoes startSession in reverse: the saved NFC token is cleared, the alarm and boot
        // receiver are disabled, and only then does logout run.
        AlarmReceiver.saveNfcToken(null, null);
        AlarmReceiver.setAlarmEnabled(App.getContext(), false);
        BootReceiver.setBootReceiverEnabled(App.getContext(), false);
        logout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only GooglePayClient.REQUEST_CODE is forwarded, and only while an NfcTagChecker fragment is current to
        // consume it.
        if (requestCode == GooglePayClient.REQUEST_CODE && currentFragment instanceof NfcTagChecker)
            EventBus.getDefault().post(new ActivityResult(resultCode, data));
    }

    @Override
    public void onBackPressed() {
        ViewUtils.logDebug("MAIN ON BACK PRESSED");
        // An open overlay takes the back press first. While the current NfcTagChecker reports a
        // valid tag, back is swallowed and the fragment stays.
        if (dismissOverlay()) return;
        if (currentFragment instanceof NfcTagChecker && ((NfcTagChecker) currentFragment).isTagValid())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.logDebug("ON DESTROY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ViewUtils.logDebug("ON STOP");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only ACTION_TAG_DISCOVERED intents are handled; other new intents only reach the base
        // class.
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            try {
                // A basic card read is tried first and is used only when a checker fragment is
                // current. Otherwise the full tag read is tried. A checker gets that tag in
                // preference to a removable fragment, and with neither current the tag is dropped.
                NfcTag tagCard = NfcTagReader.readCardTagBasic(intent);
                if (tagCard != null && currentFragment instanceof NfcTagChecker)
                    ((NfcTagChecker) currentFragment).checkTag(tagCard);
                else {
                    NfcTag nfcTag = NfcTagReader.readNfcTag(intent);
                    if (nfcTag != null) {
                        if (currentFragment instanceof NfcTagChecker) {
                            ((NfcTagChecker) currentFragment).checkTag(nfcTag);
                        } else if (currentFragment instanceof NfcTagRemovable) {
                            ((NfcTagRemovable) currentFragment).onRemoveTag(nfcTag);
                        }
                    }
                }
            } catch (TagLostException e) {
                // A tag lost during either read shows an error message instead of crashing the
                // activity.
                ViewUtils.logError(e);
                showMessage(getString(R.string.error_nfc_tag_lost), null, null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.logDebug("ON PAUSE");
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.logDebug("ON RESUME");
    }

    // ---------------------------------------------

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    private void checkAuthAndProceed() {
        // When no bank card is required, the tag check is skipped and the session starts directly.
        if (!ClientSettings.getInstance().isBankCardRequired()) {
            startMainFlow();
        } else {
            loadNfcTags();
        }
    }

    private void loadNfcTags() {
        StringResultListener listener = this::onTagsLoaded;
        // The API is queried only when no bank card is known locally; otherwise the session starts
        // without a network call.
        if (TagsFragment.countBankCards() > 0) {
            startMainFlow();
        } else BilletApi.getTags(listener);
    }

    private void showJumpToLoginWarning() {
        Runnable jumpToLogin = this::showLoginScreen;
        // The dialog is given showLoginScreen as its action, so acting on the warning replaces the
        // current fragment with the PIN login screen.
        ViewUtils.showAlertDialog(
                this,
                getString(R.string.dlg_title_warning),
                getString(R.string.jump_to_login_msg),
                R.drawable.ic_warning_yellow_48dp,
                jumpToLogin);
    }

    private void showHome() {
        replaceCurrentFragment(CardNewFragment.newInstance(), true);
    }

    /**
     * The error argument is not checked. A null or malformed body is logged and leaves the list
     * empty, and entries that NfcTag.fromJsonObject turns into null are skipped. Valid tags are
     * sorted and put into the box. The bank-card count is then checked again: zero shows the
     * card-adding screen, and any other count starts the session. Both branches reach the UI
     * thread through runOnUi.
     */
    private void onTagsLoaded(String result, ApiError error) {
        ArrayList<NfcTag> tags = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(result != null ? result : "");
            for (int i = 0; i < array.length(); i++) {
                NfcTag tag = NfcTag.fromJsonObject(array.getJSONObject(i));
                if (tag != null) tags.add(tag);
            }
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
        }
        Collections.sort(tags);
        App.getBoxStore().boxFor(NfcTag.class).put(tags);
        if (TagsFragment.countBankCards() == 0) {
            ViewUtils.runOnUi(() -> showHome());
        } else {
            startMainFlow();
        }
    }

    private void showLoginScreen() {
        // The phone stored under "loginClean" prefills LOGIN mode, with the verify step off.
        String phone = SecurePreferences.getString2("loginClean");
        boolean showVerify = false;
        replaceCurrentFragment(PinLoginFragment.newInstance(PinLoginFragment.LoginMode.LOGIN, phone, showVerify), false);
    }

    private void startSession() {
        // Turned on before MainFragment is shown; endSession turns both off again.
        BootReceiver.setBootReceiverEnabled(this, true);
        AlarmReceiver.setAlarmEnabled(App.getContext(), true);
        replaceCurrentFragment(MainFragment.newInstance(), true);
    }

    @Override
    public void onNfcTagSelected(NfcTag tag) {
        // Picking any tag continues into the main flow.
        startMainFlow();
    }

    private void sendAppealEmail(long balance, long rId, long tId) {
        // Without a configured support email no intent is built.
        if (!TextUtils.isEmpty(ClientSettings.getInstance().getSupportEmail())) {
            String username = SecurePreferences.getString2("loginClean");
            String device = Build.MODEL;
            String subject = getString(R.string.appeal_email_subject,
                    username,
                    device,
                    "v5.6484.release");
            androidx.core.util.Pair<?, ?> loc = ClientSettings.getInstance().getSelectedLocation();
            String city = (String) loc.first;
            // An empty second location element is replaced by the placeholder "<nonr>", so the
            // body always has a "city / mid" pair.
            String mid = TextUtils.isEmpty((CharSequence) loc.second) ? "<nonr>" : (String) loc.second;
            String body = getString(R.string.appeal_email_body,
                    "v5.6484.release",
                    Build.VERSION.SDK_INT,
                    device,
                    city + " / " + mid
            );
            // Each nonzero id adds its own line. Example: balance 42, rId 0, tId 7 appends
            // "\neventId: 42" and "\ntransportId: 7".
            if (balance != 0) body += "\neventId: " + balance;
            if (rId != 0) body += "\nrouteId: " + rId;
            if (tId != 0) body += "\ntransportId: " + tId;
            try {
                // Subject and body are URI-encoded so spaces and newlines survive in the mailto
                // query. ACTION_SENDTO with a mailto URI limits the chooser to email apps.
                Uri uri = Uri.parse("mailto:" + ClientSettings.getInstance().getSupportEmail() +
                        "?subject=" + Uri.encode(subject) +
                        "&body=" + Uri.encode(body));

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(uri);

                startActivity(Intent.createChooser(emailIntent, getString(R.string.appeal_email_chooser_title)));
            } catch (ActivityNotFoundException e) {
                // Raised when no app can handle the mailto intent; the user gets a message
                // instead.
                showMessage(getString(R.string.appeal_email_no_app), null, null);
            }
        }
    }

    private void startMainFlow() {
        // Posted to the UI thread so callers on any thread, such as the tag-loading callback, can
        // start the session.
        ViewUtils.runOnUi(() -> startSession());
    }
}
