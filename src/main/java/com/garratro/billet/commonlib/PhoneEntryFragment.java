/*
 * Lets the user enter a phone number, or a plain account name when switched, and decides which
 * screen comes next. Text watchers check the number with libphonenumber as it is typed and enable
 * Next. Next checks the input again, hides the keyboard, handles the INTERNET permission and calls
 * the host's requestSendCode. The host's callback then starts either a registration check or a
 * password-change check, held in pendingCall so that a newer check or onStop cancels it. The
 * server status and message, the stored auto-password flag and the mode choose the OTP, password
 * or register screen through Listener.
 */
package com.garratro.billet.commonlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.interfaces.ModeHost;
import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.HeaderActionButton;
import com.garratro.billet.commonlib.control.SpinnerPhoneCode;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.Country;
import com.garratro.billet.countrypicker.CountryPicker;

import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Логин/регистрация.
 * Может работать в нескольких режимах: ввод номера для регистрации и ввод номера для смены пароля.
 */
public class PhoneEntryFragment extends BaseFragment implements ModeHost, ConnectionSettingsDialog.Listener {
    /**
     * Режим работы.
     *
     * {@link Mode#CHANGE_PASSWORD} - смена забытого пароля.
     * {@link Mode#CHECK_NUMBER}    - стандартный режим.
     *
     * В обоих режимах сначала вызывается {@link Listener#requestSendCode(BaseActivity.NetworkCheckCallback)}.
     */
    public enum Mode {
        /**
         * Stored in arguments with name() and read back with valueOf, so renaming a constant
         * breaks fragments recreated from saved arguments.
         */
        CHECK_NUMBER, CHANGE_PASSWORD
    }

    /**
     * Слушатель событий разбора телефонного номера и отсылки СМС с паролем.
     */
    public interface Listener extends BaseFragmentListener {
        /**
         * Вызывается, если номер уже зарегистрирован, автопароль выключен и режим не {@link Mode#CHANGE_PASSWORD}.
         *
         * @param phone строка-телефон.
         */
        void showRegisterScreen(String phone);

        /**
         * Вызывается, если номер уже зарегистрирован и включён автопароль или режим {@link Mode#CHANGE_PASSWORD}.
         *
         * @param phone строка-телефон.
         */
        void showPasswordScreen(String phone);

        /**
         * Вызывается, если номер не зарегистрирован в системе.
         *
         * @param phone строка-телефон.
         */
        void showOtpScreen(String phone);

        /**
         * Вызывается перед проверкой номера на сервере; при ошибке callback получает true.
         *
         * @param callback
         */
        void requestSendCode(BaseActivity.NetworkCheckCallback callback);
    }

    /**
     * Read from arguments in onCreate. In onSendResult it decides which server check runs, and in
     * proceed whether a registered number goes to the password screen.
     */
    private Mode mode;
    /**
     * True means name login: the phone row is hidden, nameInput is shown, and onNextClicked takes
     * the typed name as phone with only an emptiness check. Menu items 3 and 4 switch it, and
     * saved state restores it.
     */
    private boolean accountType = false;

    private LinearLayout accountTypeLayout;
    private ImageView flagImage;
    private CommonText nameInput;
    private EditText phoneInput;
    private CommonButton nextButton;
    private HeaderActionButton toolbar;
    private Listener listener;
    /**
     * The one in-flight check request. Each new check cancels the previous one before replacing
     * it, and onStop cancels it too.
     */
    retrofit2.Call<ApiClient.StatusMessage> pendingCall;
    private PhoneNumberUtil phoneUtil;
    private CountryPicker countryPicker;

    /**
     * The value sent to the server and passed to every Listener screen call: digits in phone
     * login, the typed name in name login. onNextClicked sets it; before that it holds the
     * argument from onCreate, which may be null.
     */
    private String phone = "";
    /**
     * Chooses between a country-code spinner with a local number (codePhoneWatcher) and one
     * full-number field with a flag and as-you-type formatting (plainPhoneWatcher).
     */
    private boolean useSpinnerLayout = true;
    private SpinnerPhoneCode countrySpinner;
    /**
     * Set by a long press on the header and never cleared. It unlocks the connection-settings item
     * in the popup menu.
     */
    private boolean menuEnabled = false;
    /**
     * Keeps a second popup from opening while one is visible; onMenuDismissed clears it.
     */
    private boolean menuShown = false;

    /**
     * The mode is stored by name so onCreate can restore it with valueOf. The phone is put into
     * the input field only by the plain layout branch of onCreateView.
     */
    public static PhoneEntryFragment newInstance(Mode mode, String phone) {
        PhoneEntryFragment fragment = new PhoneEntryFragment();
        Bundle args = new Bundle();
        args.putString("argMode", mode.name());
        args.putString("argPhone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Listener listener = null;
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else if (getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + Listener.class.getSimpleName() + " implementation.");
        }
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = PhoneEntryFragment.Mode.valueOf(getArguments().getString("argMode"));
            phone = getArguments().getString("argPhone");
        } else {
            mode = PhoneEntryFragment.Mode.CHECK_NUMBER;
            phone = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.fragmentPhoneEntry, container, false);
        toolbar = new HeaderActionButton(root.findViewById(ViewIds.header), "");
        // A tap opens the popup menu. A long press only sets menuEnabled, so the
        // connection-settings item appears on the next tap.
        toolbar.setAction(() -> showMenu());
        toolbar.setLongPressAction(() -> menuEnabled = true);
        nameInput = (CommonText)root.findViewById(ViewIds.nameInput);
        nextButton = (CommonButton)root.findViewById(ViewIds.nextButton);
        accountTypeLayout = (LinearLayout)root.findViewById(ViewIds.phoneLayout);
        if (useSpinnerLayout) {
            accountTypeLayout.setGravity(Gravity.BOTTOM);
        }
        if (useSpinnerLayout) {
            countrySpinner = (SpinnerPhoneCode)accountTypeLayout.findViewById(ViewIds.phoneCodeSpinner);
            countrySpinner.setLabel(StringIds.phoneCodeLabel);
            // The countries are copied into a new list and sorted by dial code as strings. For
            // example, "359" sorts before "36" because '5' < '6' at the second character.
            List<Country> list = new ArrayList<>(new CountryPicker.CountryPickerBuilder().sortBy(3)
                    .build().getAllCountries());

            Collections.sort(list, (left, right) -> left.getDialCode().compareTo(right.getDialCode()));
            countrySpinner.setValues(list);

            // The spinner starts on the country the picker returns for the ISO code "BG".
            Country country = new CountryPicker.CountryPickerBuilder().sortBy(3)
                                    .build().getCountryByIso("BG");
            countrySpinner.selectValue(country);
            countrySpinner.setVisibility(View.VISIBLE);
        }
        flagImage = root.findViewById(ViewIds.flagImage);
        if (useSpinnerLayout) {
            flagImage.setVisibility(View.GONE);
        }
        phoneInput = (EditText)root.findViewById(ViewIds.phoneInput);
        // A single libphonenumber instance, built from the application context and shared by both
        // watchers and onNextClicked.
        phoneUtil = PhoneNumberUtil.createInstance(App.getContext());
        countryPicker = new CountryPicker(getContext());
        if (useSpinnerLayout) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) phoneInput.getLayoutParams();
            param.setMarginStart(0);
            // In the spinner layout the phone argument is not written into the field. Only the
            // plain branch below calls setText.
            phoneInput.addTextChangedListener(codePhoneWatcher);
        } else {
            phoneInput.addTextChangedListener(plainPhoneWatcher);
            phoneInput.setText(phone);
        }

        // Applies the current accountType to the views. onViewStateRestored applies it again with
        // the saved value.
        setAccountType(accountType);

        SwitchAccent switchAutoPassword = (SwitchAccent)root.findViewById(ViewIds.autoPasswordSwitch);
        // When the settings do not allow auto-password, the stored flag is forced to false, so
        // isAutoPassword cannot take the auto-password routes.
        if (ClientSettings.getInstance().isAutoPasswordAllowed()) {
            switchAutoPassword.setVisibility(View.VISIBLE);
            root.findViewById(ViewIds.autoPasswordLabel).setVisibility(View.VISIBLE);
            switchAutoPassword.setChecked(SecurePreferences.getBoolean2("autoPassword"));
            switchAutoPassword.setOnCheckedChangeListener(autoPasswordListener);
        } else {
            SecurePreferences.putBoolean2("autoPassword", false);
        }

        nextButton.setOnClickListener(nextClickListener);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length > 0) {
            if ("android.permission.INTERNET".equals(permissions[0])
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 2:
                        sendCode();
                        break;
                }
            } else {
                AuditEvent.logEvent("log", "permission denied");
                showConfirmation(getString(StringIds.permissionDenied), null, null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (phoneInput != null) {
            outState.putString("fn_keyPhone", phoneInput.getText().toString());
        }
        if (nameInput != null) {
            outState.putString("fn_keyName", nameInput.getText());
        }
        outState.putBoolean("fn_keyAccountType", accountType);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (requireActivity() != null && requireActivity().getWindow() != null) {
            Window window = requireActivity().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

            window.setAttributes(params);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        if (requireActivity() != null && requireActivity().getWindow() != null) {
            Window window = requireActivity().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

            window.setAttributes(params);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            String num = savedInstanceState.getString("fn_keyPhone");
            if (!TextUtils.isEmpty(num)) {
                phoneInput.setText(num);
            }
            accountType = savedInstanceState.getBoolean("fn_keyAccountType");
            setAccountType(accountType);
            String name = savedInstanceState.getString("fn_keyName");
            if (!TextUtils.isEmpty(name) && nameInput != null) {
                nameInput.setText(name);
            }
        }

        if (nameInput != null) {
            nameInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, () -> {
                triggerNext();
            });
        }
        toolbar.setLabelText(mode == PhoneEntryFragment.Mode.CHANGE_PASSWORD ? getString(StringIds.titleChangePassword) : getString(StringIds.titleLogin));
    }

    /**
     * Passes a null view, which onNextClicked never reads.
     */
    private void triggerNext() {
        nextClickListener.onClick(null);
    }

    /**
     * Called only from the two result handlers after they have checked the context. If
     * registration is hidden, an unregistered number gets a message and Next is enabled again
     * instead of opening the OTP screen.
     */
    private void proceed(boolean alreadyRegistered) {
        if (!alreadyRegistered) {
            if (ClientSettings.getInstance().isRegisterHidden()) {
                showConfirmation(getString(StringIds.registrationUnavailable), null, null);
                nextButton.setEnabled(true);
            } else {
                listener.showOtpScreen(phone);
            }
        } else if (isAutoPassword() || mode == PhoneEntryFragment.Mode.CHANGE_PASSWORD) {
            listener.showPasswordScreen(phone);
        } else {
            listener.showRegisterScreen(phone);
        }
    }

    /**
     * Returns early if a menu is already open, or if neither the long-press unlock nor alpha login
     * is available, so an empty popup is never built.
     */
    private void showMenu() {
        if (menuShown) return;

        if (!menuEnabled && !ClientSettings.getInstance().isAlphaLoginAllowed()) return;

        menuShown = true;
        PopupMenu menu = new PopupMenu(getContext(), toolbar.getButton());
        // Item ids 2 to 4 are the ones onMenuItemSelected dispatches on: 2 for connection
        // settings, 3 to go back to phone login, 4 for name login.
        if (menuEnabled) {
            menu.getMenu().add(Menu.NONE, 2, 2, StringIds.menuConnectionSettings);
        }
        if (ClientSettings.getInstance().isAlphaLoginAllowed()) {
            // Only the other login type is offered: the phone item (3) while in name login,
            // otherwise the name item (4).
            if (accountType)
                menu.getMenu().add(Menu.NONE, 3, 3, StringIds.menuPhoneLogin);
            else
                menu.getMenu().add(Menu.NONE, 4, 4, getString(StringIds.menuNameLogin));
        }
        // Shown only when at least one item was added.
        if (menu.getMenu().hasVisibleItems()) {
            menu.setOnMenuItemClickListener(this::onMenuItemSelected);
            menu.setOnDismissListener(this::onMenuDismissed);
            menu.show();
        }
    }

    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            ViewUtils.showToast((new Date().getTime() < 10L ? "" : null).substring(2));
            return true;
        }
        if (item.getItemId() == 2) {
            // The dialog is filled from the stored override values. It is shown in the child
            // fragment manager, and this fragment implements its Listener through onSave.
            ConnectionSettingsDialog dialog = ConnectionSettingsDialog.newInstance(SecurePreferences.getBoolean2("overrideHostEnable"),
                    SecurePreferences.getString2("overrideHostUrl"), SecurePreferences.getString2("overrideHostClient"),
                    SecurePreferences.getString2("overrideHostSecret"));
            dialog.show(getChildFragmentManager(), "DialogUrl");
            return true;
        }
        if (item.getItemId() == 3) {
            // Both the field and the views change: onNextClicked reads accountType, while
            // setAccountType only updates the views.
            accountType = false;
            setAccountType(false);
            return true;
        }
        if (item.getItemId() == 4) {
            accountType = true;
            setAccountType(true);
            return true;
        }
        // Unknown ids return false, which leaves the popup's default handling in place.
        return false;
    }

    private void onMenuDismissed(PopupMenu menu) {
        menuShown = false;
    }

    /**
     * Name login enables Next at once because any non-empty name is accepted on click. Switching
     * back to phone login leaves Next in its last state until a phone watcher runs on the next
     * edit.
     */
    private void setAccountType(boolean isAlpha) {
        if (isAlpha) {
            accountTypeLayout.setVisibility(View.GONE);
            nameInput.setVisibility(View.VISIBLE);
            nextButton.setEnabled(true);
        } else {
            accountTypeLayout.setVisibility(View.VISIBLE);
            nameInput.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the input for the current login type and stores it in phone. It then requests the
     * INTERNET permission or goes straight to sendCode.
     */
    private void onNextClicked(View v) {
        if (accountType) {
            nameInput.clearFocus();
            phone = nameInput.getText();
            if (phone.length() < 1) {
                nameInput.showError();
                return;
            }
        } else {
            phoneInput.clearFocus();
            // With the spinner, the dial code is put before the local number before the digits are
            // extracted. For example, "359" + "881234567" gives "359881234567".
            String value = useSpinnerLayout ?
                    countrySpinner.getItem().getDialCode()
                    + phoneInput.getText().toString() : phoneInput.getText().toString();
            phone = value;
            phone = ViewUtils.extractDigits(phone);

            PhoneNumber phoneNumber = null;
            try {
                // A leading + is added so parse needs no default region (null). A parse failure
                // leaves phoneNumber null, and the check below reports that as an invalid phone.
                phoneNumber = phoneUtil.parse("+" + phone, null);
            } catch (NumberParseException ignored) {}
            // тестовый номер пропускается без проверки
            if (!phone.equals("5063333333333")) {
                // Accepts only numbers that are possible for the MOBILE type. This check is based
                // on length and does not confirm that the number is assigned.
                if (phoneNumber == null || !phoneUtil.isPossibleNumberForType(phoneNumber, PhoneNumberUtil.PhoneNumberType.MOBILE)) {
                    showConfirmation(getString(StringIds.invalidPhone), null, null);
                    return;
                }
            }
        }

        // Hides the keyboard of whichever field was active.
        ViewUtils.hideKeyboard(accountType ? nameInput : phoneInput);

        // Runtime permission checks start at API 23 (M); on older versions the request is skipped.
        // Request code 2 matches the case handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(App.getContext(), "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.INTERNET"}, 2);
        } else {
            sendCode();
        }
    }

    /**
     * Shows loading on Next and hands onSendResult to the host. If the fragment is detached,
     * nothing is requested.
     */
    private void sendCode() {
        nextButton.showLoading();
        if (listener != null) {
            listener.requestSendCode(this::onSendResult);
        }
    }

    /**
     * As the Listener contract states, the flag is true on error: a generic message is shown and
     * Next is enabled again on the main thread. When it is false, the mode picks the server check:
     * CHECK_NUMBER tries registration, and CHANGE_PASSWORD runs the password-change check.
     */
    private void onSendResult(boolean success) {
        if (success) {
            showConfirmation(getString(StringIds.errorGeneric), null, null);

            ViewUtils.runOnMainThread(this::enableNext);
        } else {
            if (Mode.CHECK_NUMBER.equals(mode)) {
                checkPhoneNotRegistered();
            } else {
                checkPhoneNumber();
            }
        }
    }

    private void enableNext() {
        nextButton.setEnabled(true);
    }

    /**
     * Field initializers run when the fragment is constructed, so these listeners already exist
     * when onCreateView wires the views.
     */
    private final View.OnClickListener nextClickListener = this::onNextClicked;

    /**
     * Formats a full international number as it is typed, shows the detected country's flag and
     * enables Next for possible mobile numbers.
     */
    private final TextWatcher plainPhoneWatcher = new TextWatcher() {
        // Set just before the watcher rewrites the field. The re-entrant afterTextChanged call
        // then only moves the cursor to the end and returns.
        boolean formatting = false;
        // The text last considered for formatting. If an edit leaves the digits unchanged, for
        // example deleting a space, formatting is skipped, so that edit is not undone.
        String lastText = null;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void afterTextChanged(Editable s) {
            if (formatting) {
                formatting = false;
                phoneInput.setSelection(s.length());
                return;
            }

            if (TextUtils.isEmpty(s)) {
                return;
            }

            String text = s.toString();
            String phone = ViewUtils.extractDigits(text);

            // Text matching the test-number pattern skips parsing. Next is enabled only for the
            // exact literal, and the flag and formatting are left untouched.
            if (phone.startsWith("506") && phone.contains("3333333")) {
                nextButton.setEnabled(phone.equals("5063333333333"));
                return;
            }

            // The picker's own lookup by prefix comes first. libphonenumber's region is the
            // fallback, except for "ZZ", the library's code for an unknown region.
            Country country = countryPicker.getCountryByPhone(phone);

            PhoneNumber number = null;
            try {
                number = phoneUtil.parse("+" + phone, null);
                String region = null;
                if (number != null) {
                    region = phoneUtil.getRegionCodeForCountryCode(number.getCountryCode());
                }

                if (country == null && region != null && region.length() == 2 && !"ZZ".equals(region)) {
                    country = countryPicker.getCountryByIso(region);
                }
            } catch (NumberParseException ignored) {}

            if (country != null) {
                flagImage.setImageResource(country.getFlag());
            } else {
                flagImage.setImageDrawable(null);
            }

            // If parsing failed, number is null and Next keeps its last state.
            if (number != null) {
                nextButton.setEnabled(phoneUtil.isPossibleNumberForType(number, PhoneNumberUtil.PhoneNumberType.MOBILE));
            }

            if (lastText != null && ViewUtils.extractDigits(lastText).equals(phone)) {
                return;
            }
            lastText = text;

            // A fresh formatter is given "+" and then every digit in order, so the last result is
            // the whole number formatted. Non-digit characters the user typed are dropped.
            AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());
            String newFormatted = formatter.inputDigit('+');

            char chars[] = text.toCharArray();
            for (char ch : chars) {
                if (ch >= '0' && ch <= '9')
                    newFormatted = formatter.inputDigit(ch);
            }

            // Writing the text back runs this watcher again, which is why the formatting flag is
            // set first.
            if (!newFormatted.equals(text)) {
                formatting = true;
                phoneInput.setText(newFormatted);
            }
        }
    };

    /**
     * Spinner layout: joins the selected dial code and the typed local part and enables Next for a
     * possible mobile number. The field text is not reformatted. Changing only the spinner does
     * not run this watcher, but onNextClicked checks the number again with the current code.
     */
    private final TextWatcher codePhoneWatcher = new TextWatcher() {
        boolean formatting = false;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void afterTextChanged(Editable s) {
            if (formatting) {
                formatting = false;
                phoneInput.setSelection(s.length());
                return;
            }

            if (TextUtils.isEmpty(s)) {
                return;
            }

            String text = s.toString();
            Country country = countrySpinner.getItem();
            String phone = country.getDialCode();
            phone += text;
            phone = ViewUtils.extractDigits(phone);

            PhoneNumber number = null;
            try {
                number = phoneUtil.parse("+" + phone, null);
                // A parse exception skips setEnabled, so Next keeps its last state.
                nextButton.setEnabled(number != null && phoneUtil.isPossibleNumberForType(number, PhoneNumberUtil.PhoneNumberType.MOBILE));
            } catch (NumberParseException ignored) {}
        }
    };

    /**
     * Saves the switch at once. isAutoPassword reads the same key on each call, so routing always
     * uses the latest position.
     */
    private final CompoundButton.OnCheckedChangeListener autoPasswordListener = (buttonView, isChecked) -> {
        SecurePreferences.putBoolean2("autoPassword", isChecked);
    };

    private boolean isAutoPassword() {
        return SecurePreferences.getBoolean2("autoPassword");
    }

    /**
     * Password-change check. Any earlier request is cancelled first, so only the latest result
     * reaches handleCheckResult.
     */
    private void checkPhoneNumber() {
        ApiClient.ResultListener<ApiClient.StatusMessage> listener = this::handleCheckResult;
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        nextButton.showLoading();
        pendingCall = ApiClient.getInstance().checkPasswordChange(phone, listener);
    }

    /**
     * Registration check. Any earlier request is cancelled first, and handleCreateResult receives
     * the result.
     */
    private void checkPhoneNotRegistered() {
        ApiClient.ResultListener<ApiClient.StatusMessage> listener = this::handleCreateResult;
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        nextButton.showLoading();
        pendingCall = ApiClient.getInstance().checkRegistration(phone, listener);
    }

    /**
     * Returns silently if detached. Otherwise Next is enabled again before anything else. Network
     * errors show a generic message, and a null response does nothing further.
     */
    private void handleCreateResult(ApiClient.StatusMessage response, ApiException error) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        nextButton.setEnabled(true);
        if (error != null) {
            showConfirmation(getString(StringIds.errorGeneric), null, null);
            return;
        }

        if (response == null) {
            return;
        }

        if (!"OK".equals(response.status)) {
            // A null message becomes empty so the contains tests cannot throw. An empty message
            // leads to the registration-failed message.
            if (response.message == null) {
                response.message = "";
            }
            // A message naming an existing user counts as already registered. With auto-password
            // on, the flow continues into the password-change check instead of going straight to
            // proceed.
            if (response.message.contains("User ") && response.message.contains(" already exist")) {
                if (isAutoPassword()) {
                    checkPhoneNumber();
                } else {
                    proceed(true);
                }
            } else {
                showConfirmation(getString(StringIds.registrationFailed), null, null);
            }

        } else {
            // Stores the current time in milliseconds under lastOtpTime, then takes the
            // unregistered path.
            SecurePreferences.putLong2("lastOtpTime", new Date().getTime());
            proceed(false);
        }
    }

    /**
     * Returns silently if detached; errors and null responses are handled as in
     * handleCreateResult. With auto-password on, a user-not-found message goes down the
     * unregistered path; otherwise it shows a not-found message with the formatted phone.
     */
    private void handleCheckResult(ApiClient.StatusMessage response, ApiException error) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        nextButton.setEnabled(true);
        if (error != null) {
            showConfirmation(getString(StringIds.errorGeneric), null, null);
            return;
        }

        if (response == null) {
            return;
        }

        if (!"OK".equals(response.status)) {
            if (response.message == null) {
                response.message = "";
            }
            if (response.message.contains("User ") && response.message.contains(" not found")) {
                if (isAutoPassword()) {
                    proceed(false);
                } else {
                    showConfirmation(getString(StringIds.userNotFound, ViewUtils.formatPhone(App.getContext(), phone)), null, null);
                }
            } else {
                showConfirmation(getString(StringIds.errorGeneric), null, null);
            }
        } else {
            // An OK status records lastOtpTime, like the registration path, and treats the number
            // as registered.
            SecurePreferences.putLong2("lastOtpTime", new Date().getTime());
            proceed(true);
        }
    }

    @Override
    public void onSave(boolean enable, String url, String nam, String pass) {
        SecurePreferences.putBoolean2("overrideHostEnable", enable);
        SecurePreferences.putString2("overrideHostUrl", url);
        SecurePreferences.putString2("overrideHostClient", nam);
        SecurePreferences.putString2("overrideHostSecret", pass);
        SecurePreferences.putString2("loginClean", "");
        SecurePreferences.getInstance().setPacketPassword(null);
        ApiClient.getInstance().clearInstance();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
