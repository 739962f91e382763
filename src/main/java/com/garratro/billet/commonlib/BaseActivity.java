/*
 * Runs the sign-in and onboarding flow as a single activity that swaps BaseFragment screens inside
 * one container and acts as the listener every screen reports back to. Screen events arrive
 * through the host interface methods near the end of the class, which forward to navigation
 * helpers that all end in replaceCurrentFragment; it records the screen in currentFragment and
 * pushes or replaces it with animation on the UI thread. Account state is shared through
 * SecurePreferences keys such as "loginClean", "autoPassword" and "licenseAccepted" and through
 * the object boxes, which logout and a change of login wipe. onPause stores a timestamp that
 * onResume compares with sessionTimeoutMillis to lock the app again, and onBackPressed maps each
 * screen to its predecessor before falling back to press-twice-to-exit.
 */
package com.garratro.billet.commonlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garratro.billet.commonlib.biometric.BiometricAuth;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.LinkFareTag;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RouteDtoFav;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.interfaces.AuthHost;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.interfaces.ErrorHost;
import com.garratro.billet.commonlib.interfaces.MessageHost;
import com.garratro.billet.commonlib.interfaces.ModeHost;
import com.garratro.billet.commonlib.interfaces.NavigationHost;
import com.garratro.billet.commonlib.interfaces.NumberProvider;
import com.garratro.billet.commonlib.interfaces.OverlayHost;
import com.garratro.billet.commonlib.interfaces.PinScreen;
import com.garratro.billet.commonlib.interfaces.SessionHost;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiException;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.TipQueue;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.Country;
import com.garratro.billet.countrypicker.CountryPicker;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lint's unregistered-activity warning is suppressed here; restartActivity builds its Intent from
 * activityClass, so setActivityClass has to be called before any restart.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements BaseFragmentListener, NavigationHost, OverlayHost,
        SessionHost, PhoneEntryFragment.Listener, PinLoginFragment.PinLoginListener, ErrorHost,
        AuthFragment.Host, SmsPasswordFragment.Listener, MessageHost {

    /**
     * The screen last passed to replaceCurrentFragment, or after recreation the first BaseFragment
     * the FragmentManager reports; back handling, the resume lock and the same-screen check all
     * decide by its type.
     */
    protected BaseFragment currentFragment;
    /**
     * Zero, the value set by the constructor, turns the resume lock off; only setSessionTimeout
     * makes it positive.
     */
    private long sessionTimeoutMillis;

    private CustomFragmentContainerRelative fragmentContainer;
    private LinearLayout messageLayout;
    private Class<? extends BaseActivity> activityClass;
    /**
     * Set by the first unhandled back press and cleared 2000 ms later or on resume, so only a
     * second press inside that window leaves the activity.
     */
    private boolean backPressedOnce;
    /**
     * Created lazily by getOverlay and cleared on every screen change and on pause, so tips never
     * outlive the screen that queued them.
     */
    private TipQueue overlay;
    /**
     * Run by unlockApp each time a packet password is found; it is never reset here, so it repeats
     * on every later unlock.
     */
    private Runnable pendingAction = null;


    /**
     * applyOverrideConfiguration only works before resources are first used, which is why the
     * stored locale is applied in the constructor rather than in onCreate.
     */
    public BaseActivity() {
        sessionTimeoutMillis = 0;
        DateFormatUtils.initialize(App.getContext());

        // On the very first launch the key is still empty; onCreate then stores default_locale, so
        // the override takes effect from the next activity instance.
        if (!TextUtils.isEmpty(SecurePreferences.getString2("locale"))) {
            Configuration override = new Configuration();
            override.setLocale(new Locale(SecurePreferences.getString2("locale")));
            applyOverrideConfiguration(override);
        }
    }


    private void openStartScreen() {
        replaceCurrentFragment(FingerprintPinFragment.newInstance(null, null), true);
    }

    private void showFragment(BaseFragment fragment) {
        replaceCurrentFragment(fragment, true);
    }

    private void openHome() {
        // Mode 1 is the plain start step that decideInitialScreen also uses by default; it
        // replaces the current screen without adding to the back stack.
        replaceCurrentFragment(DelayedActionFragment.newInstance(1), false);
    }

    private void openSecondaryScreen() {
        replaceCurrentFragment(LocaleFragment.newInstance(), false);
    }

    private void openWelcome() {
        replaceCurrentFragment(CountrySelectFragment.newInstance(), false);
    }

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Touches views directly, so it must run on the main thread; updateMessage posts it there.
     * Hiding uses INVISIBLE so the bar keeps its layout space, and the visibility checks skip
     * redundant changes.
     */
    private void updateMessageView(boolean show, String text) {
        if (show) {
            TextView messageView = messageLayout.findViewById(ViewIds.message_text);
            if (messageView != null) {
                messageView.setText(text);
            }

            if (messageLayout.getVisibility() != View.VISIBLE) {
                ViewUtils.setVisibility(messageLayout, View.VISIBLE);
            }
        } else {
            if (messageLayout.getVisibility() != View.INVISIBLE) {
                ViewUtils.setVisibility(messageLayout, View.INVISIBLE);
            }
        }
    }

    private void showSnackbar(Runnable action, String actionLabel, String text) {
        // The bar only gets an action button when both a callback and a non-empty label are given;
        // otherwise a plain message is shown.
        if (action != null && (!TextUtils.isEmpty(actionLabel))) {
            MessageBar.create(fragmentContainer, text, -1).showWithCallback(action, actionLabel);
        } else {
            MessageBar.create(fragmentContainer, text, -1).show();
        }
    }

    private void openHomeStep(int mode) {
        replaceCurrentFragment(DelayedActionFragment.newInstance(mode), true);
    }

    /**
     * The password-change check runs on its own thread and its outcome is ignored; the restore
     * screen is shown at once without waiting for it.
     */
    private void restoreAccount(String phoneNumber) {
        Runnable pwdCheck = () -> {
            try {
                BilletApi.checkPasswordChange(ViewUtils.prepare(phoneNumber));
            } catch (ApiException e) {
                // the result of the request is not needed here
            }
        };
        Thread doCheck = new Thread(pwdCheck);
        doCheck.start();

        replaceCurrentFragment(AuthFragment.newInstance(AuthFragment.VerificationMode.RESTORE_ACCOUNT, phoneNumber), true);
    }

    /**
     * Drops the stored login, packet password, card id, licence flag and notification ids, so
     * after this checkNumber shows the licence page again whenever a country list exists.
     */
    private void clearAccountData() {
        SecurePreferences.putString2("loginClean", "");
        SecurePreferences.getInstance().setPacketPassword(null);
        SecurePreferences.putLong2("nfcIPCardId", 0L);
        SecurePreferences.putBoolean2("licenseAccepted", false);
        SecurePreferences.putString2("tagBlockNotifyIds", "");
        Runnable dropData = () -> {
            App.getBoxStore().boxFor(RouteDto.class).removeAll();
            App.getBoxStore().boxFor(RouteDtoFav.class).removeAll();
            App.getBoxStore().boxFor(RoutePoint.class).removeAll();
            App.getBoxStore().boxFor(Stop.class).removeAll();
            App.getBoxStore().boxFor(Fare.class).removeAll();
            App.getBoxStore().boxFor(Ticket.class).removeAll();
            App.getBoxStore().boxFor(NfcTag.class).removeAll();
            App.getBoxStore().boxFor(Account.class).removeAll();
            App.getBoxStore().boxFor(AccountLimit.class).removeAll();
            App.getBoxStore().boxFor(LinkFareTag.class).removeAll();
            App.getBoxStore().boxFor(EventEntry.class).removeAll();
        };
        // All eleven boxes are emptied inside one transaction, so the store never ends up holding
        // part of the old account; audit events are not among them.
        App.getBoxStore().runInTx(dropData);
    }

    private void showCertificateError(SecurityErrorFragment.Mode mode) {
        replaceCurrentFragment(SecurityErrorFragment.newInstance(mode), true);
    }


    /**
     * Mode starts at 1 and becomes 2 when a saved selection is restored. The first run after
     * install tries the city selection once and marks it checked; later runs try the country
     * selection. Mode 3 is only reached from 1 when localeSwitchFlag is set, and the flag is
     * consumed. Example: checked flag set, country restore fails, localeSwitchFlag true gives mode
     * 3 and clears the flag.
     */
    private void decideInitialScreen() {
        ClientSettings settings = ClientSettings.getInstance();
        int mode = 1;
        if (!SecurePreferences.getBoolean2("tmpIsOldSelectionChecked")) {
            if (settings.restoreCitySelection()) {
                mode = 2;
            }

            SecurePreferences.putBoolean2("tmpIsOldSelectionChecked", true);
        } else {
            if (settings.restoreCountrySelection()) {
                mode = 2;
            }
        }

        if (mode == 1) {
            if (SecurePreferences.getBoolean2("localeSwitchFlag")) {
                SecurePreferences.putBoolean2("localeSwitchFlag", false);
                mode = 3;
            }
        }

        // The lambda needs an effectively final copy of the chosen mode.
        int finalMode = mode;
        ViewUtils.runOnUi(() -> openHomeStep(finalMode));
    }


    /**
     * Runs a probe request with a fixed argument on the calling thread. Success reports
     * failed=false; certificate-unknown or TLS-unavailable errors open SecurityErrorFragment and
     * never call the callback; any other ApiException reports failed=true.
     */
    private void checkNetworkCapabilities(NetworkCheckCallback callback) {
        try {
            AuditEvent.logEvent("log", "checking device net caps");
            BilletApi.checkPasswordChange("YVw6vEAoCtqxP42wBHl9s8vHZZSFPvn6");
        } catch (ApiException e) {
            AuditEvent.logException(e);
            ViewUtils.logException(e);

            SecurityErrorFragment.Mode mode = null;
            switch (e.getErrorType()) {
                case NETWORK_CERTIFICATE_UNKNOWN:
                    mode = SecurityErrorFragment.Mode.NO_CERTIFICATE;
                    break;
                case NETWORK_TLS_UNAVAILABLE:
                    mode = SecurityErrorFragment.Mode.NO_TLS;
                    break;
                default:
                    break;
            }

            if (mode != null) {
                SecurityErrorFragment.Mode finalMode = mode;
                ViewUtils.runOnUi(() -> showCertificateError(finalMode));
                return;
            }
            callback.onResult(true);
            return;
        }
        callback.onResult(false);
    }


    private void openLanding() {
        replaceCurrentFragment(LocaleFragment.newInstance(), true);
    }

    /**
     * The FragmentManager is read before posting; pushFragmentAnimated is used here, while
     * returnFragment goes through replaceFragmentAnimated.
     */
    private void pushFragment(final BaseFragment fragment) {
        if (overlay != null) {
            overlay.clear();
        }

        ViewUtils.logDebug("SET FRAGMENT " + fragment.getClass().getSimpleName());

        FragmentManager fm = getSupportFragmentManager();
        ViewUtils.runOnUi(() -> CustomFragmentContainerRelative.pushFragmentAnimated(ViewIds.fragment_container, fm, fragment, true));
    }

    private void returnFragment(final BaseFragment fragment) {
        if (overlay != null) {
            overlay.clear();
        }

        ViewUtils.logDebug("RETURN FRAGMENT " + fragment.getClass().getSimpleName());

        FragmentManager fm = getSupportFragmentManager();
        ViewUtils.runOnUi(() -> CustomFragmentContainerRelative.replaceFragmentAnimated(ViewIds.fragment_container, fm, fragment));
    }

    @Override
    public void checkNumber(String number) {
        // The API client singleton is reset before a number is checked, since the chosen country
        // may have changed.
        ApiClient.getInstance().clearInstance();
        ViewUtils.setStatusBarColor(this, ClientSettings.getInstance().getPrimaryDarkColor());

        BaseFragment fragment;
        // The licence page comes first only when a country list exists and the licence is not yet
        // accepted; acceptLicense then sets the flag and opens the same phone entry screen.
        if ((ClientSettings.getInstance().getCountryList().size() > 0) && !SecurePreferences.getBoolean2("licenseAccepted")) {
            fragment = AssetPageFragment.newInstance(number);
        } else {
            fragment = PhoneEntryFragment.newInstance(PhoneEntryFragment.Mode.CHECK_NUMBER, number);
        }

        replaceCurrentFragment(fragment, true);
    }

    protected void setPendingAction(Runnable newAction) {
        pendingAction = newAction;
    }


    @Override
    public void acceptLicense(String number) {
        SecurePreferences.putBoolean2("licenseAccepted", true);
        replaceCurrentFragment(PhoneEntryFragment.newInstance(PhoneEntryFragment.Mode.CHECK_NUMBER, number), true);
    }

    public void setActivityClass(Class<? extends BaseActivity> activityClass) {
        this.activityClass = activityClass;
    }

    @Override
    public void resetPin(String phoneNumber) {
        // An empty number falls back to the login saved by saveCredentials.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = SecurePreferences.getString2("loginClean");
        }
        replaceCurrentFragment(PinLoginFragment.newInstance(PinLoginFragment.LoginMode.RESET_PIN, phoneNumber, false), false);
    }

    protected void setSessionTimeout(long timeout) {
        sessionTimeoutMillis = timeout;
    }

    @Override
    public void promptRestore(String phoneNumber) {
        showRestoreDialog(phoneNumber);
    }

    @Override
    public void showFieldError(String errorMessage, View fallbackView) {
        // The action is a no-op, so the cross label serves only as the bar's button.
        MessageBar.create(fallbackView, errorMessage, -2)
                .showWithCallback(() -> {}, " \u2573 ");
    }

    @Override
    public void showWelcome() {
        ViewUtils.runOnUi(this::openLanding);
    }

    @Override
    public void showOtpScreen(String phoneNumber) {
        BaseFragment next;
        // "autoPassword", set by chooseCountry when the settings allow it, picks the SMS password
        // screen; otherwise the code-verification screen is used. showPasswordScreen makes the
        // same choice.
        if (SecurePreferences.getBoolean2("autoPassword")) {
            next = SmsPasswordFragment.newInstance(SmsPasswordFragment.Mode.REGISTER, phoneNumber);
        } else {
            next = AuthFragment.newInstance(AuthFragment.VerificationMode.REGISTER, phoneNumber);
        }
        replaceCurrentFragment(next, true);
    }

    @Override
    public void showPasswordScreen(String phoneNumber) {
        BaseFragment next;
        if (SecurePreferences.getBoolean2("autoPassword")) {
            next = SmsPasswordFragment.newInstance(SmsPasswordFragment.Mode.CHANGE_PASSWORD, phoneNumber);
        } else {
            next = AuthFragment.newInstance(AuthFragment.VerificationMode.CHANGE_PASSWORD, phoneNumber);
        }
        replaceCurrentFragment(next, true);
    }

    @Override
    public void handleException(ApiException e) {
        String msg = e.getMessage() != null ? e.getMessage() : "";
        showError(msg, e);
    }

    @Override
    public TipQueue getOverlay() {
        // Bound to fragmentContainer, so it should only be requested after onCreate has looked
        // that view up.
        if (overlay == null) {
            overlay = new TipQueue(fragmentContainer);
        }

        return overlay;
    }


    @Override
    public void showRegisterScreen(String phoneNumber) {
        // With automatic passwords there is no PIN login step, so registration goes straight to
        // the password screen.
        if (SecurePreferences.getBoolean2("autoPassword")) {
            showPasswordScreen(phoneNumber);
        } else {
            replaceCurrentFragment(PinLoginFragment.newInstance(PinLoginFragment.LoginMode.LOGIN, phoneNumber, false), true);
        }
    }

    @Override
    public void chooseCountry() {
        // Turns automatic passwords on when allowed; nothing in this class turns them off again
        // except by preference changes elsewhere.
        if (ClientSettings.getInstance().isAutoPasswordAllowed()) {
            SecurePreferences.putBoolean2("autoPassword", true);
        }

        BaseFragment next;
        // When a single city is picked automatically, the ISO code in the selected location's
        // first element yields the dial code that prefills the phone screen, and the country
        // screen is skipped.
        if (ClientSettings.getInstance().autoSelectSingleCity()) {
            CountryPicker picker = new CountryPicker.Builder().with(this).build();
            Country cache = picker.getCountryByIso(ClientSettings.getInstance().getSelectedLocation().first);
            if ((ClientSettings.getInstance().getCountryList().size() > 0) && !SecurePreferences.getBoolean2("licenseAccepted")) {
                next = AssetPageFragment.newInstance(cache.getDialCode());
            } else {
                next = PhoneEntryFragment.newInstance(PhoneEntryFragment.Mode.CHECK_NUMBER, cache.getDialCode());
            }
            ApiClient.getInstance().clearInstance();
        } else {
            next = CountrySelectFragment.newInstance();
        }
        // May be called from a worker thread, so the screen change is posted to the UI thread.
        ViewUtils.runOnUi(() -> showFragment(next));
    }

    @Override
    public void onCodeConfirmed(String phoneNumber, String passCode) {
        openAuthScreen(phoneNumber, passCode);
    }

    @Override
    public void showLogoutDialog() {
        ViewUtils.showDialog(this, getString(StringIds.dialog_title), getString(StringIds.logout_message), getString(android.R.string.ok), IconRes.ic_logout, this::logout, null);
    }

    @Override
    public AssetManager getAssets() {
        // Only on API 21 and 22 are assets taken from the resources; every other level uses the
        // default.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getAssets();
        }
        return super.getAssets();
    }

    @Override
    public void updateMessage(boolean showMessage, String text) {
        // Calls before onCreate has found the message layout are dropped; otherwise the update is
        // posted to the main looper so any thread can call this.
        if (messageLayout == null) {
            return;
        }

        Runnable update = () -> updateMessageView(showMessage, text);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(update);
    }

    @Override
    public void onCredentialsReady(String phoneNumber, String passCode) {
        onCodeConfirmed(phoneNumber, passCode);
    }

    @Override
    public void showMessage(String text, Runnable listener, String actionLabel) {
        runOnUiThread(() -> showSnackbar(listener, actionLabel, text));
    }

    /**
     * Selection and account data are cleared and biometrics reset before the start step is shown,
     * so the new screen sees no old account.
     */
    protected void logout() {
        ClientSettings.getInstance().clearSelection();
        clearAccountData();

        BiometricAuth.reset();
        ViewUtils.runOnUi(this::openHome);
    }

    @Override
    public void openPasswordChange(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = SecurePreferences.getString2("loginClean");
        }
        replaceCurrentFragment(PhoneEntryFragment.newInstance(PhoneEntryFragment.Mode.CHANGE_PASSWORD, phoneNumber), false);
    }

    @Override
    public void saveCredentials(String login, String packetPassword) {
        // A different login wipes the previous account's data first; the same login keeps routes,
        // tickets and the rest.
        if (!SecurePreferences.getString2("loginClean").equals(login)) {
            clearAccountData();
        }

        SecurePreferences.putString2("loginClean", login);
        SecurePreferences.getInstance().setPacketPassword(packetPassword);

        // unlockApp now finds the new packet password, unless it was empty, and runs any pending
        // action.
        unlockApp();
    }


    @Override
    public void onBackPressed() {
        ViewUtils.logDebug("BASE ON BACK PRESSED");
        // The order of these checks matters, because a fragment may implement several of these
        // host interfaces and the first match decides. SmsPasswordFragment is assumed to implement
        // NumberProvider.
        if (currentFragment instanceof SmsPasswordFragment) {
            String phoneNumber = ((NumberProvider) currentFragment).getNumber();
            replaceCurrentFragment(PhoneEntryFragment.newInstance(PhoneEntryFragment.Mode.CHECK_NUMBER, phoneNumber), false);
            return;
        }

        if (currentFragment instanceof CountrySelectFragment) {
            ViewUtils.runOnUi(this::openSecondaryScreen);
            return;
        }

        if (currentFragment instanceof AssetPageFragment) {
            ViewUtils.runOnUi(this::openWelcome);
            return;
        }

        // Phone entry in CHECK_NUMBER mode goes back to the language screen when language
        // selection is enabled, otherwise to the country screen.
        if ((currentFragment instanceof ModeHost) &&
                (((ModeHost) currentFragment).getMode() == PhoneEntryFragment.Mode.CHECK_NUMBER)) {
            replaceCurrentFragment(ClientSettings.getInstance().isLanguageSelectionEnabled() ?
                    LocaleFragment.newInstance() : CountrySelectFragment.newInstance(), false);
            return;
        }

        // A PIN screen in any other mode falls through to the exit handling below.
        if (currentFragment instanceof PinScreen) {
            if (((PinScreen) currentFragment).getMode() == PinLoginFragment.LoginMode.LOGIN) {
                String number = ((PinScreen) currentFragment).getPhone();
                replaceCurrentFragment(PhoneEntryFragment.newInstance(PhoneEntryFragment.Mode.CHECK_NUMBER, number), false);
                return;
            }
            if (((PinScreen) currentFragment).getMode() == PinLoginFragment.LoginMode.RESET_PIN) {
                replaceCurrentFragment(FingerprintPinFragment.newInstance(null, null), true);
                return;
            }
        }

        // With automatic passwords every verification mode returns to phone entry; without them
        // RESTORE_ACCOUNT matches neither branch and falls through to the exit handling.
        if (currentFragment instanceof AuthHost) {
            if (SecurePreferences.getBoolean2("autoPassword")) {
                replaceCurrentFragment(PhoneEntryFragment.newInstance(PhoneEntryFragment.Mode.CHECK_NUMBER, ((AuthHost) currentFragment).getPhone()), false);
                return;
            }
            if (((AuthHost) currentFragment).getMode() == AuthFragment.VerificationMode.REGISTER) {
                replaceCurrentFragment(PhoneEntryFragment.newInstance(PhoneEntryFragment.Mode.CHECK_NUMBER, ((AuthHost) currentFragment).getPhone()), false);
                return;
            }
            if (((AuthHost) currentFragment).getMode() == AuthFragment.VerificationMode.CHANGE_PASSWORD) {
                replaceCurrentFragment(PinLoginFragment.newInstance(PinLoginFragment.LoginMode.LOGIN, ((AuthHost) currentFragment).getPhone(), false), false);
                return;
            }
        }

        // Example: a press at t=0 shows the toast and sets the flag, a second press at t=1500 ms
        // finishes via super, while one at t=2500 ms only shows the toast again.
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, StringIds.press_back_again, Toast.LENGTH_SHORT).show();
            this.backPressedOnce = true;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(this::resetBackPressed, 2000);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ViewUtils.logDebug("ON CREATE");

        // The default locale is stored before super.onCreate so the next instance's constructor
        // can apply it.
        if (TextUtils.isEmpty(SecurePreferences.getString2("locale"))) {
            SecurePreferences.putString2("locale", getString(StringIds.default_locale));
        }
        AuditEvent.purgeEvents(false);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_base);

        fragmentContainer = findViewById(ViewIds.fragment_container);
        messageLayout = findViewById(ViewIds.message_layout);

        // After recreation the restored fragments are already attached, so only currentFragment is
        // recovered and no start screen is pushed; a fresh start lets decideInitialScreen choose.
        if (savedInstanceState != null) {
            FragmentManager manager = getSupportFragmentManager();
            List<Fragment> attachedFragments = manager.getFragments();
            for (Fragment f : attachedFragments) {
                if (f instanceof BaseFragment) {
                    currentFragment = (BaseFragment) f;
                    break;
                }
            }

        } else {
            ViewUtils.runOnUi(this::decideInitialScreen);
        }

        // Updates the Play services security provider; failure is logged and startup continues.
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(App.getContext());
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException | com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            ViewUtils.logException(e);
            ViewUtils.logDebug("Provider update failed");
        }

        ViewUtils.setStatusBarColor(this, ClientSettings.getInstance().getPrimaryDarkColor());
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.logDebug("ON PAUSE");
        Date timeStamp = new Date();
        // Kept in preferences rather than a field, so the lock check still works after the process
        // was killed while paused.
        SecurePreferences.putLong2("pauseMillis", timeStamp.getTime());

        if (overlay != null) {
            overlay.clear();
        }
    }

    @Override
    protected void onResume() {
        ViewUtils.logDebug("ON RESUME");
        super.onResume();

        if (currentFragment != null) {
            // Screens of the login and error flow are exempt, since locking them would only show
            // another login screen.
            if (!((currentFragment instanceof SecurityErrorFragment) || (currentFragment instanceof LocaleFragment) || (currentFragment instanceof CountrySelectFragment) ||
                    (currentFragment instanceof PhoneEntryFragment) || (currentFragment instanceof PinLoginFragment) || (currentFragment instanceof FingerprintPinFragment) ||
                    (currentFragment instanceof AuthFragment))) {

                if (sessionTimeoutMillis > 0) {
                    Date nowDate = new Date();
                    long checkMills = SecurePreferences.getLong2("pauseMillis");
                    // Example: timeout 300000 ms, paused at 1000000, resumed at 1400000 gives a
                    // span of 400000, which exceeds it and opens the fingerprint/PIN screen
                    // without a back stack entry.
                    long sessionSpan = nowDate.getTime() - checkMills;

                    if (sessionSpan > sessionTimeoutMillis) {
                        replaceCurrentFragment(FingerprintPinFragment.newInstance(null, null), false);
                    }
                }
            }
        }

        // Leaving and returning must not count as the first of two exit presses.
        backPressedOnce = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void requestSendCode(NetworkCheckCallback callback) {
        Runnable check = () -> checkNetworkCapabilities(callback);
        // A network request is not allowed on the main thread, so from there the check gets its
        // own thread; otherwise it runs inline. Either way the callback runs off the UI thread.
        if (ViewUtils.isMainThread()) {
            Thread doCheck = new Thread(check);
            doCheck.start();

        } else {
            check.run();
        }
    }

    @Override
    public void openStartScreenAsync() {
        ViewUtils.runOnUi(this::openStartScreen);
    }

    protected boolean dismissOverlay() {
        // Returns true only when a showing tip was dismissed, so a caller can treat the event as
        // consumed.
        if ((overlay != null) && (overlay.isShowing())) {
            overlay.dismiss(true);
            return true;
        }
        return false;
    }


    public void showError(String message, ApiException e) {
        // "%1s" is a minimum width of one, so an empty message as passed by handleException
        // becomes a single space: code 7 gives " [7]", and "Timeout" gives "Timeout [7]".
        String text = String.format("%1s [%2s]", message, e.getCode());
        showMessage(text, null, null);
    }


    protected void replaceCurrentFragment(BaseFragment fragment, boolean addToBackStack) {
        AuditEvent.logEvent("log", "ActivityBase.replaceCurrentFragment: " + fragment.getClass().getName());

        if (overlay != null) {
            overlay.clear();
        }

        // Names are compared, so a request for the screen type already shown is ignored even with
        // new arguments; for example openAuthScreen while FingerprintPinFragment is current does
        // nothing. currentFragment changes at once, before the posted transaction runs.
        if ((currentFragment == null) || !currentFragment.getClass().getName().equals(fragment.getClass().getName())) {
            currentFragment = fragment;

            if (addToBackStack) {
                pushFragment(fragment);
            } else {
                returnFragment(fragment);
            }
        }
    }

    @Override
    public void unlockApp() {
        String packetPassword = null;
        // A failure to read the password is logged and treated like a missing one.
        try {
            packetPassword = SecurePreferences.getInstance().getPacketPassword();
        } catch (Exception e) {
            AuditEvent.logException(e);
            ViewUtils.logException(e);
        }

        if (TextUtils.isEmpty(packetPassword)) {
            // Without a packet password the user must log in again with the saved login; the
            // screen replaces the current one without a back stack entry.
            replaceCurrentFragment(PinLoginFragment.newInstance(PinLoginFragment.LoginMode.LOGIN, SecurePreferences.getString2("loginClean"), true), false);
        } else {
            App.setPassword(packetPassword);
            // try to go to intended place after success sign in
            if (pendingAction != null) {
                pendingAction.run();
            }
        }
    }


    @Override
    public void openAuthScreen(String phoneNumber, String password) {
        replaceCurrentFragment(FingerprintPinFragment.newInstance(phoneNumber, password), true);
    }

    public void restartActivity(Activity activity) {
        // CLEAR_TOP with finish-then-start replaces the given activity with a fresh activityClass
        // instance.
        Intent restartIntent = new Intent(activity, activityClass);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.finish();
        activity.startActivity(restartIntent);
    }


    protected void showRestoreDialog(String phoneNumber) {
        // Only confirming the dialog starts restoreAccount with the same number.
        Runnable onConfirm = () -> restoreAccount(phoneNumber);
        ViewUtils.showConfirmDialog(this, getString(StringIds.dialog_title), getString(StringIds.restore_account_message, phoneNumber), getString(StringIds.restore_account), IconRes.ic_restore, onConfirm);
    }


    /**
     * The callback runs on whichever thread ran checkNetworkCapabilities, normally a worker
     * thread, so UI work in it needs posting to the main thread.
     */
    public interface NetworkCheckCallback {
        // argument is 'true' if the check failed, otherwise 'false'
        void onResult(boolean failed);
    }

    // The host members that the screens call by their own names

    @Override
    public void onApiError(ApiException e) {
        handleException(e);
    }

    @Override
    public void setLockState(boolean show, String status) {
        updateMessage(show, status);
    }

    @Override
    public void confirmOperation(String message, Runnable action, String actionLabel) {
        showMessage(message, action, actionLabel);
    }

    @Override
    public TipQueue getTipQueue() {
        return getOverlay();
    }

    /**
     * The country screen has stored the chosen location; as when chooseCountry picks the only city
     * itself, its dial code starts the phone number.
     */
    @Override
    public void onCountryConfirmed(String countryName) {
        // Relies on a location already stored by the country screen; unlike chooseCountry it goes
        // through checkNumber, which also resets the API client and recolours the status bar.
        CountryPicker picker = new CountryPicker.Builder().with(this).build();
        Country country = picker.getCountryByIso(ClientSettings.getInstance().getSelectedLocation().first);
        checkNumber(country.getDialCode());
    }

    @Override
    public void onAccepted(String code) {
        acceptLicense(code);
    }

    @Override
    public void onLoginSucceeded(String number, String password) {
        openAuthScreen(number, password);
    }

    @Override
    public void onPinRequired(String number) {
        // A missing PIN is treated as an account to restore, which asks for confirmation first.
        promptRestore(number);
    }

    /**
     * The password login screen's help menu: a forgotten password is changed with an SMS code.
     */
    @Override
    public void onHelperRequested(String number) {
        openPasswordChange(number);
    }

    @Override
    public void onLogin(String number, String password) {
        saveCredentials(number, password);
    }

    @Override
    public void onFingerprintCancelled() {
        // Cancelling the fingerprint prompt still unlocks when a packet password is stored;
        // otherwise unlockApp falls back to PIN login.
        unlockApp();
    }

    @Override
    public void onSwitchUser() {
        // Switching user goes through the logout confirmation, so cancelling the dialog keeps the
        // current account.
        showLogoutDialog();
    }

    /**
     * The PIN screen's "log in with the password" item.
     */
    @Override
    public void openScreen(String login) {
        resetPin(login);
    }
}
