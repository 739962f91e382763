/*
 * Builds the settings screen: onCreateView reads stored values from SecurePreferences,
 * ClientSettings and BiometricAuth into switches and spinners, then attaches listeners that write
 * user changes back. The beacon and language listeners and the whole NFC section are set up only
 * after short posted delays, so the selections made while building the view happen before any
 * listener is set. The NFC switch and tag spinner request a QR token through BilletApi and store
 * it through AlarmReceiver, and any failure unchecks the switch on a later UI pass. The biometric
 * switch starts fingerprint authentication, whose CancellationSignal is kept in a field and
 * cancelled on disable or in onDestroy. The host, resolved in onAttach, receives beacon, profile
 * and back events and decides whether the map options are shown.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.core.util.Pair;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.NfcView;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.clientv2.service.AlarmReceiver;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.biometric.BiometricAuth;
import com.garratro.billet.commonlib.biometric.BiometricException;
import com.garratro.billet.commonlib.biometric.FingerprintAuthenticator;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.RouteRepository;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment related to setting screen.
 */
public class SettingsFragment extends BaseFragment
        implements LocationPickerFragment.OnLocationChosenListener, UserProfileDialog.UserProfileListener {
    /**
     * Shows BiometricAuth.isEnabled(); it is unchecked on a later pass whenever fingerprint
     * authentication cannot be started.
     */
    private SwitchAccent bioSwitch;
    /**
     * Signal of the running fingerprint authentication; null when none was started or after
     * cancelFingerprintAuth.
     */
    private CancellationSignal cancellationSignal = null;

    /**
     * Only onSuccess changes state, by enabling BiometricAuth; errors are just logged and help or
     * failed attempts are ignored, so the switch keeps whatever state it has.
     */
    private final FingerprintAuthenticator.FingerprintCallback fingerprintCallback = new FingerprintAuthenticator.FingerprintCallback() {
        @Override
        public void onError(int errorCode, String errString) {
            ViewUtils.log("ERROR: " + errorCode + " " + errString);
        }

        @Override
        public void onSuccess() {
            BiometricAuth.enable();
        }

        @Override
        public void onHelp(int helpCode, String helpString) {
        }

        @Override
        public void onFailed() {
        }
    };
    private CommonSpinner languageSpinner;
    private SwitchAccent beaconsSwitch;
    private SwitchAccent nfcSwitch;
    private SpinnerNfcTag nfcTagSpinner;
    private TextViewPrimaryDark locationText;
    private SwitchAccent transliterateSwitch;
    private CommonSpinner routeRefreshSpinner;
    private SettingsHost host;

    /**
     * Asks for confirmation before storing the new locale and restarting the activity; declining
     * puts the spinner back on the stored language.
     */
    private final AdapterView.OnItemSelectedListener languageListener = new AdapterView.OnItemSelectedListener() {

        // The locale code is written to preferences before the activity restart is requested.
        private void applyLocale(String localeCode) {
            SecurePreferences.putString2("locale", localeCode);
            ((ActivityMain) getHostActivity()).restartActivity(getHostActivity());
        }

        // Maps the stored locale code back to its display name and reselects it; nothing happens
        // when the code has no name or the spinner is gone.
        private void revertLocale() {
            String currentCode = DateFormatUtils.getLanguageName(SecurePreferences.getString2("locale"));
            if (currentCode != null && languageSpinner != null) {
                languageSpinner.selectValue(currentCode, true);
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // An empty selection or a name that DateFormatUtils cannot map to a code ends here,
            // with no dialog.
            String lang = languageSpinner.getText();
            if (TextUtils.isEmpty(lang)) {
                return;
            }
            String localeCode = DateFormatUtils.getLocaleCode(lang);
            if (localeCode == null) {
                return;
            }
            // The positive button applies the captured localeCode and the negative one reverts to
            // the stored language.
            ViewUtils.showDialog(getHostActivity(),
                    getString(R.string.dlg_title_warning),
                    getString(R.string.locale_msg_restart, lang),
                    getString(R.string.btn_restart),
                    R.drawable.ic_warning_yellow_48dp,
                    () -> applyLocale(localeCode),
                    this::revertLocale);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Built once, so resetNfcSwitch-style code can detach and reattach this exact instance.
     */
    private final CompoundButton.OnCheckedChangeListener beaconListener = this::onBeaconsChanged;
    private final SpinnerField.SelectListener<NfcTag> nfcSelectListener = new SpinnerField.SelectListener<NfcTag>() {
        // Last tag whose token request finished; used to roll the spinner back when a later
        // request fails.
        NfcTag lastTag;

        // An ApiError shows a message, but parsing still runs: a null result is parsed as "",
        // which throws JSONException, so the error path also clears the token, resets the switch
        // and reselects lastTag. A result of {"qr":""} takes the same path through the explicit
        // throw.
        private void handleNfcToken(NfcTag nfcTag, String result, ApiError error) {
            if (getContext() == null) {
                return;
            }
            if (error != null) {
                showConfirmation(getString(error.getMessageResId()), null, null);
            }
            try {
                String token = new JSONObject(result != null ? result : "").getString("qr");
                // just in case when empty token received without error
                if (TextUtils.isEmpty(token)) {
                    throw new JSONException("Empty token received");
                }
                AlarmReceiver.saveNfcToken(nfcTag, token);
            } catch (JSONException e) {
                resetNfcSwitchLater();
                AlarmReceiver.saveNfcToken(null, null);
                if (lastTag != null) {
                    nfcTagSpinner.selectItem(lastTag);
                }
            }
            // Runs after both outcomes; on failure getItem returns the rolled-back tag, so lastTag
            // stays on the last good choice.
            nfcTagSpinner.setEnabled(true);
            lastTag = nfcTagSpinner.getItem();
        }

        @Override
        public void onSelect(NfcTag nfcTag) {
            if (getContext() == null) {
                return;
            }
            // Clearing the selection drops the stored token and forgets lastTag without any
            // request.
            if (nfcTag == null) {
                AlarmReceiver.saveNfcToken(null, null);
                lastTag = null;
                return;
            }
            // The lambda captures the requested tag, so the token is saved for that tag even if
            // the selection changes before the reply.
            StringResultListener listener = (s, e) -> handleNfcToken(nfcTag, s, e);
            nfcTagSpinner.showLoading();
            BilletApi.requestQrToken(nfcTag, listener);
        }
    };
    private final CompoundButton.OnCheckedChangeListener nfcSwitchListener = this::onNfcSwitchChanged;
    private final CompoundButton.OnCheckedChangeListener transliterateListener = this::onTransliterateChanged;
    /**
     * Stores the position of the selected text in the route refresh values array; onCreateView
     * later uses that number as an index into the same array.
     */
    private final AdapterView.OnItemSelectedListener routeRefreshListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int value = Arrays.asList(getResources().getStringArray(R.array.f_settings_route_refresh_values))
                    .indexOf(routeRefreshSpinner.getText());
            SecurePreferences.putInt2("mapRouteUpdatePeriod", value);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Three labels whose positions 0, 1 and 2 are the values stored as qrPaymentLocationIndex.
     */
    private ArrayList<String> qrLocationOptions = new ArrayList<>();

    /**
     * Turning off clears the token and disables the spinner; turning on requests a token for the
     * current tag only when NfcView reports NFC ready, otherwise the switch is flipped back on a
     * later pass.
     */
    private void onNfcSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (getContext() == null) {
            return;
        }
        if (!isChecked) {
            AlarmReceiver.saveNfcToken(null, null);
            nfcTagSpinner.setEnabled(false);
            return;
        }
        if (NfcView.isNfcReady(getContext(), (ActivityMain) getHostActivity())) {
            NfcTag nfcTag = nfcTagSpinner.getItem();
            StringResultListener listener = (s, e) -> onNfcTagSelected(nfcTag, s, e);
            nfcTagSpinner.showLoading();
            BilletApi.requestQrToken(nfcTag, listener);
        } else {
            resetNfcSwitchLater();
            nfcTagSpinner.setEnabled(false);
        }
    }

    private void onTransliterateChanged(CompoundButton buttonView, boolean isChecked) {
        if (getContext() == null) {
            return;
        }
        // Every change also clears RouteRepository.
        SecurePreferences.putBoolean2("mapTransliterate", isChecked);
        RouteRepository.clearAll();
    }

    /**
     * Persists the flag first, then notifies the host if still attached.
     */
    private void onBeaconsChanged(CompoundButton compoundButton, boolean value) {
        SecurePreferences.putBoolean2("clientv2_beaconEnable", value);
        if (host != null) {
            host.onBeaconsToggled(value);
        }
    }

    private void onBioChanged(CompoundButton compoundButton, boolean value) {
        applyBioSetting(value);
    }

    private void attachBeaconListener() {
        beaconsSwitch.setOnCheckedChangeListener(beaconListener);
    }

    private void attachLanguageListener() {
        languageSpinner.setOnSelectListener(languageListener);
    }

    private void setupNfcSection(LinearLayout section) {
        bindNfcSection(section);
    }

    private void onSelectLocation(View view) {
        LocationPickerFragment.newInstance().show(getChildFragmentManager(), LocationPickerFragment.class.getSimpleName());
    }

    /**
     * Stores the label's position in qrLocationOptions, or -1 for a label not in the list.
     */
    private void onQrIndexSelected(String value) {
        SecurePreferences.putInt2("qrPaymentLocationIndex", qrLocationOptions.indexOf(value));
    }

    private void attachNfcSwitchListener() {
        if (nfcSwitch != null) {
            nfcSwitch.setOnCheckedChangeListener(nfcSwitchListener);
        }
    }

    /**
     * The listener is removed before unchecking so onNfcSwitchChanged does not run for this
     * change, then reattached on the next posted pass.
     */
    private void resetNfcSwitch() {
        if (getContext() == null || nfcSwitch == null) {
            return;
        }
        nfcTagSpinner.setEnabled(false);
        nfcSwitch.setOnCheckedChangeListener(null);
        nfcSwitch.setChecked(false);
        ViewUtils.post(this::attachNfcSwitchListener);
    }

    /**
     * The stored instant payment tag decides the switch and spinner state; listeners are attached
     * only at the end, so setChecked and selectItem here send no token request.
     */
    private void restoreNfcState() {
        if (getContext() == null) {
            return;
        }
        NfcTag nfcTag = AlarmReceiver.getInstantPaymentTag();
        if (nfcTag != null) {
            nfcSwitch.setChecked(true);
            nfcTagSpinner.selectItem(nfcTag);
            nfcTagSpinner.setEnabled(true);
        } else {
            nfcSwitch.setChecked(false);
            AlarmReceiver.saveNfcToken(null, null);
            nfcTagSpinner.setEnabled(false);
        }
        nfcSwitch.setEnabled(true);
        nfcSwitch.setOnCheckedChangeListener(nfcSwitchListener);
        nfcTagSpinner.setOnSelectListener(nfcSelectListener);
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Off cancels authentication and disables biometrics; on starts a fresh authentication on API
     * 23 and later; older versions cannot authenticate, so the switch is forced back off.
     */
    private void applyBioSetting(boolean enable) {
        if (!enable) {
            cancelFingerprintAuth();
            BiometricAuth.disable();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stopFingerprintAuth();
        } else {
            bioSwitch.setChecked(false);
        }
    }

    /**
     * Joins city and area with a comma and two spaces, e.g. ("A", "B") gives "A,  B"; an empty
     * second part shows only the first.
     */
    private void updateLocationText() {
        Pair<String, String> loc = ClientSettings.getInstance().getSelectedLocation();
        String cityLocation = loc.first;
        if (!TextUtils.isEmpty(loc.second)) {
            cityLocation += ",  " + loc.second;
        }
        locationText.setText(cityLocation);
    }

    /**
     * Defers the reset to a later UI pass instead of changing the switch inside the current
     * callback.
     */
    private void resetNfcSwitchLater() {
        ViewUtils.post(this::resetNfcSwitch);
    }

    /*********************************************************************
     * NFC Switch
     **********************************************************************/
    private void bindNfcSection(LinearLayout sectionView) {
        // A null tag list (NFC unsupported or neither card kind allowed) clears the token and
        // leaves the switch unbound. An empty list shows an "add a card" hint and never restores
        // state. A non-empty list adds the power link and restores the saved state after 400 ms.
        if (getContext() == null) {
            return;
        }
        sectionView.setVisibility(View.VISIBLE);
        nfcTagSpinner = sectionView.findViewById(R.id.f_settings_nfc_tag);
        List<NfcTag> tags = loadNfcTags();
        if (tags == null) {
            AlarmReceiver.saveNfcToken(null, null);
            return;
        }
        nfcTagSpinner.setValues(tags);

        nfcSwitch = sectionView.findViewById(R.id.f_settings_nfc_switch);
        TextView hintView = sectionView.findViewById(R.id.f_settings_nfc_hint);
        // Both card kinds allowed gives the "any" hint, only virtual cards gives the virtual hint,
        // and any other case gives the transport hint.
        if (tags.size() == 0) {
            AlarmReceiver.saveNfcToken(null, null);
            hintView.setText(ClientSettings.getInstance().isVirtualCardAllowed() && ClientSettings.getInstance().isNfcPayAllowed() ?
                    R.string.f_settings_nfc_hint_add_any :
                    ClientSettings.getInstance().isVirtualCardAllowed() ?
                            R.string.f_settings_nfc_hint_add_virtual :
                            R.string.f_settings_nfc_hint_add_transport);
        } else {
            hintView.setText(R.string.f_settings_nfc_hint);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TextView powerView = sectionView.findViewById(R.id.f_settings_nfc_power);
                powerView.setVisibility(View.VISIBLE);
                powerView.setMovementMethod(LinkMovementMethod.getInstance());
                String part1 = getString(R.string.f_settings_nfc_power);
                String part2 = getString(R.string.f_settings_nfc_power_link);
                String text = part1 + " " + part2;
                Spannable spannable = new SpannableString(text);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        showNfcPowerHint();
                    }

                };
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                        ClientSettings.getInstance().getPrimaryDarkColor());
                // The span runs from the space after part1 to the end of the text: with part1 "Ab"
                // and part2 "Cde" the text "Ab Cde" has length 6 and the span covers 2 to 6, "
                // Cde".
                spannable.setSpan(clickableSpan,
                        part1.length(),
                        part1.length() + part2.length() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(foregroundColorSpan,
                        part1.length(),
                        part1.length() + part2.length() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                powerView.setText(spannable);
            }
            // Posted on hintView, so it runs only while that view is attached.
            hintView.postDelayed(this::restoreNfcState, 400L);
        }
    }

    private void showNfcPowerHint() {
        NfcPowerDialog.newInstance().show(getChildFragmentManager(), NfcPowerDialog.class.getSimpleName());
    }

    /*********************************************************************
     * Bio Switch
     **********************************************************************/
    private void startFingerprintAuth() {
        // The signal is cleared first. A missing context or activity, API below 23, unavailable
        // biometrics, a missing manager or no enrolled fingerprints each uncheck the switch later.
        // A null cipher returns without resetting, and a BiometricException is only logged.
        cancellationSignal = null;
        if (getContext() == null ||
                getHostActivity() == null ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                !BiometricAuth.isAvailable()) {
            resetBioSwitchLater();
            return;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
            resetBioSwitchLater();
            return;
        }
        try {
            javax.crypto.Cipher cipher = BiometricAuth.createCipher();
            if (cipher == null) {
                return;
            }
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            FingerprintAuthenticator authenticator = new FingerprintAuthenticator(getHostActivity());
            // Kept so cancelFingerprintAuth and onDestroy can stop this session.
            cancellationSignal = authenticator
                    .authenticate(fingerprintManager, cryptoObject, fingerprintCallback);
        } catch (BiometricException e) {
            ViewUtils.logException(e);
        }
    }

    /**
     * Cancels any running session and then starts a new one.
     */
    private void stopFingerprintAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        startFingerprintAuth();
    }

    /**
     * Nulling the signal makes repeated calls no-ops.
     */
    private void cancelFingerprintAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Unchecking triggers onBioChanged(false), which cancels authentication and disables
     * BiometricAuth.
     */
    private void resetBioSwitchLater() {
        if (bioSwitch != null) {
            ViewUtils.post(() -> bioSwitch.setChecked(false));
        }
    }

    /**
     * Persists the chosen city through ClientSettings, then refreshes the displayed text.
     */
    @Override
    public void onLocationChosen(String locId, String cityId) {
        ClientSettings.getInstance().selectCity(locId, cityId);
        updateLocationText();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsHost) {
            this.host = (SettingsHost) context;
        } else if (getParentFragment() instanceof SettingsHost) {
            this.host = (SettingsHost) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() +
                    " can be attached only to " +
                    SettingsHost.class.getSimpleName() +
                    " implementation.");
        }
    }
/*********************************************************************
 * Fragment lifecycle
 **********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Null means the section has nothing to bind. Otherwise the stored NfcTag box is filtered by
     * allowed kind: with only NFC pay allowed, tags [transport, virtual] give [transport].
     */
    private List<NfcTag> loadNfcTags() {
        if (getContext() == null) {
            return null;
        }
        if (!SecurePreferences.getBoolean2("nfcSupported")) {
            return null;
        }
        boolean nfcPayEnabled = ClientSettings.getInstance().isNfcPayAllowed();
        boolean virtualCardEnabled = ClientSettings.getInstance().isVirtualCardAllowed();
        if (nfcPayEnabled || virtualCardEnabled) {
            List<NfcTag> tags = new ArrayList<>();
            for (NfcTag tag : App.getBoxStore().boxFor(NfcTag.class).getAll()) {
                if ((tag.isTransportCard() && nfcPayEnabled)
                        || (tag.isVirtualCard() && virtualCardEnabled)) {
                    tags.add(tag);
                }
            }
            return tags;
        } else {
            return null;
        }
    }

    /**
     * Same token parsing as the spinner path, but a failure does not roll the spinner back to an
     * earlier tag.
     */
    private void onNfcTagSelected(NfcTag nfcTag, String result, ApiError error) {
        if (getContext() == null) {
            return;
        }
        if (error != null) {
            showConfirmation(getString(error.getMessageResId()), null, null);
        }
        try {
            String token = new JSONObject(result != null ? result : "").getString("qr");
            // just in case when empty token received without error
            if (TextUtils.isEmpty(token)) {
                throw new JSONException("Empty token received");
            }
            AlarmReceiver.saveNfcToken(nfcTag, token);
        } catch (JSONException e) {
            resetNfcSwitchLater();
            AlarmReceiver.saveNfcToken(null, null);
        }
        nfcTagSpinner.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // The header's back action is delegated to the host.
        new ExpandableContainer(v.findViewById(R.id.header_inner), getString(R.string.action_drawer_settings),
                () -> host.onBackRequested());

        TextView tv = v.findViewById(R.id.f_settings_profile_text);
        UserProfile profile = UserProfileDialog.loadProfile();
        // A full name is shown only when both parts are present; otherwise the "not set" text is
        // used.
        if (profile != null && profile.firstName != null && profile.lastName != null) {
            tv.setText(profile.firstName + " " + profile.lastName);
        } else {
            tv.setText(R.string.not_set);
        }
        ImageButtonAccent btn = v.findViewById(R.id.f_settings_profile_btn);
        btn.setOnClickListener(pv -> UserProfileDialog.newInstance().show(getChildFragmentManager(), UserProfileDialog.class.getSimpleName()));

        languageSpinner = v.findViewById(R.id.f_settings_language);
        languageSpinner.setLabel(R.string.f_settings_language_label);
        List<String> langItems = Arrays.asList(DateFormatUtils.getLanguages());
        languageSpinner.setValues(langItems);
        // The stored locale code is mapped to its display name before selection; the language
        // listener is not attached yet.
        String localeCode = DateFormatUtils.getLanguageName(SecurePreferences.getString2("locale"));
        if (localeCode != null) {
            languageSpinner.selectValue(localeCode, true);
        }

        bioSwitch = v.findViewById(R.id.f_settings_bio_switch);
        // The switch is disabled when biometrics are unavailable. It is checked before its
        // listener is set, so restoring it starts no authentication, and the promo hint appears
        // only when biometrics are available but off.
        bioSwitch.setEnabled(BiometricAuth.isAvailable());
        bioSwitch.setChecked(BiometricAuth.isEnabled());
        if (bioSwitch.isEnabled() && !bioSwitch.isChecked()) {
            AppCompatTextView tvBioHint = v.findViewById(R.id.f_settings_bio_hint);
            tvBioHint.setText(R.string.f_settings_hint_bio_promo);
        }
        bioSwitch.setOnCheckedChangeListener(this::onBioChanged);

        SwitchAccent tipSwitch = v.findViewById(R.id.f_settings_switch_hint);
        // Passes the opposite of the switch state to App.resetTipSettings.
        tipSwitch.setOnCheckedChangeListener((cb, checked) -> App.resetTipSettings(!checked));

        beaconsSwitch = v.findViewById(R.id.f_settings_switch_beacons);
        if (ClientSettings.getInstance().isBeaconsAllowed()) {
            beaconsSwitch.setVisibility(View.VISIBLE);
            beaconsSwitch.setChecked(SecurePreferences.getBoolean2("clientv2_beaconEnable"));

            // The beacon switch and its delayed listener exist only when beacons are allowed.
            v.postDelayed(this::attachBeaconListener, 200L);
        }

        v.postDelayed(this::attachLanguageListener, 200L);

        // NFC needs instant NFC or NFC pay allowed plus the stored nfcSupported flag; setup runs
        // after 250 ms and state restore 400 ms after that.
        if ((ClientSettings.getInstance().isInstantNfcAllowed() ||
                ClientSettings.getInstance().isNfcPayAllowed()) &&
                SecurePreferences.getBoolean2("nfcSupported")) {
            LinearLayout nfcSection = v.findViewById(R.id.f_settings_container_nfc);
            v.postDelayed(() -> setupNfcSection(nfcSection), 250L);
        }

        transliterateSwitch = v.findViewById(R.id.f_settings_switch_transliterate);
        // A null host or a host with the map disabled hides both map options.
        if (host != null && host.isMapEnabled()) {
            transliterateSwitch.setChecked(SecurePreferences.getBoolean2("mapTransliterate"));
            transliterateSwitch.setOnCheckedChangeListener(transliterateListener);
        } else {
            transliterateSwitch.setVisibility(View.GONE);
        }

        routeRefreshSpinner = v.findViewById(R.id.f_settings_route_refresh);
        if (host != null && host.isMapEnabled()) {
            String[] entries = getResources().getStringArray(R.array.f_settings_route_refresh_values);
            routeRefreshSpinner.setValues(Arrays.asList(entries));
            // The stored period is used directly as an index, e.g. 2 selects entries[2];
            // selectValueSilently sets it before the listener is attached.
            routeRefreshSpinner.selectValueSilently(entries[SecurePreferences.getInt2(
                    "mapRouteUpdatePeriod")]);
            routeRefreshSpinner.setOnSelectListener(routeRefreshListener);
        } else {
            routeRefreshSpinner.setVisibility(View.GONE);
        }

        LinearLayout locSection = v.findViewById(R.id.f_settings_container_location);
        locSection.setVisibility(View.VISIBLE);
        locationText = locSection.findViewById(R.id.f_settings_value_location);
        updateLocationText();
        CommonButtonLightAccent locBtn = locSection.findViewById(R.id.f_settings_location_select);
        locBtn.setOnClickListener(this::onSelectLocation);

        // The QR section appears only with at least one prefix; the list is rebuilt on each view
        // creation, so positions stay 0 ask, 1 no, 2 yes.
        String[] qrPrefixes = ClientSettings.getInstance().getQrPrefixes();
        if (qrPrefixes != null && qrPrefixes.length > 0) {
            LinearLayout section = v.findViewById(R.id.f_settings_container_qr);
            section.setVisibility(View.VISIBLE);
            SpinnerString spinner = v.findViewById(R.id.f_settings_qr_index_spinner);
            qrLocationOptions.clear();
            qrLocationOptions.add(0, getString(R.string.f_settings_qr_location_ask));
            qrLocationOptions.add(1, getString(R.string.f_settings_qr_location_no));
            qrLocationOptions.add(2, getString(R.string.f_settings_qr_location_yes));
            spinner.setValues(qrLocationOptions);
            spinner.selectItem(qrLocationOptions.get(SecurePreferences.getInt2("qrPaymentLocationIndex")));
            spinner.setOnSelectListener(this::onQrIndexSelected);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Stops any running fingerprint session so its callback does not outlive the fragment.
        cancelFingerprintAuth();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; callers check host for null before using it.
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onProfileSaved(UserProfile profile) {
        // Called by UserProfileDialog; the name is read from the passed profile, and the host is
        // told when attached.
        TextView profileText = getView().findViewById(R.id.f_settings_profile_text);
        String value = profile.firstName + " " + profile.lastName;
        profileText.setText(value);
        if (host != null) {
            host.onProfileUpdated();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Contract that onAttach requires from the activity or parent fragment.
     */
    public interface SettingsHost extends BaseFragmentListener {
        void onBeaconsToggled(boolean value);

        boolean isMapEnabled();

        void onProfileUpdated();

        void onBackRequested();
    }
}
