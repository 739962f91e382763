/*
 * Drives the SMS-code confirmation that finishes registration, account restore or password change:
 * the user types a password twice, unless an auto-password preference hides those fields, plus a
 * six-digit code, and the fragment submits them through ApiClient and reports success to its Host.
 * newInstance packs mode and phone into arguments that onCreate reads; onCreateView wires the
 * views and starts the resend countdown and the SMS Retriever; onViewStateRestored sets the mode
 * texts and keyboard actions. Submit validates, checks the INTERNET permission and calls sendCode,
 * whose answer arrives in onConfirmResult. A Timer counts down from the last stored request time
 * and then re-enables resend.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.interfaces.AuthHost;
import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.HeaderActionButton;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.network.SmsRetrieverReceiver;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthFragment
        extends BaseFragment
        implements AuthHost {

    /**
     * The listeners are built once here as lambdas over private methods, so the same instances are
     * handed to the views each time onCreateView runs.
     */
    public AuthFragment() {
        // The lookaheads require at least one digit, one ASCII letter, one of !@#$%*^&+= and no
        // whitespace, and .{7,} requires a length of seven or more; Pattern.matches tests the
        // whole string. Example: "abc123!" passes at exactly seven characters, "abc1234" fails for
        // lack of a special character, and "ab 12!cd" fails on the space.
        passwordPattern = "(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[!@#$%*^&+=])(?=\\S+$).{7,}";
        onResendClickListener = v -> AuthFragment.this.onResendClick(v);
        onSubmitClickListener = v -> AuthFragment.this.onSubmitClick(v);
        onSmsTextChangeListener = text -> AuthFragment.this.onSmsTextChanged(text);
    }

    /**
     * This fires on every edit of the masked code field. Once the text holds six digits, which
     * fills the mask, the keyboard is hidden, posted to the UI thread. Fewer digits leave it open,
     * and non-digit characters are not counted.
     */
    private void onSmsTextChanged(String text) {
        if (ViewUtils.digitsOnly(text).length() == 6) {
            ViewUtils.runOnUiThread(() -> hideSmsError());
        }
    }

    /**
     * The mode is chosen at creation through newInstance. It selects the prompt and button texts
     * and the ApiClient calls used for resend and confirm; RESTORE_ACCOUNT and CHANGE_PASSWORD
     * share the password-change calls.
     */
    public enum VerificationMode {
        REGISTER,
        RESTORE_ACCOUNT,
        CHANGE_PASSWORD
    }

    /**
     * The attaching activity or parent fragment must implement this contract. onCodeConfirmed
     * receives the phone and the password that was sent, which is the generated one in
     * auto-password mode. showFieldError is asked to mark passwordField1 when the server rejects a
     * password.
     */
    public interface Host extends BaseFragmentListener {

        void onCodeConfirmed(
                final String phone,
                final String password
        );

        void showFieldError(
                final String msg,
                final View field
        );
    }

    // ================ Lifecycle ================
    @Override
    public void onAttach(final Context ctx) {
        super.onAttach(ctx);
        // The host is looked up on the context first and only then on the parent fragment.
        // Anything else fails at once with a RuntimeException, so the later host calls have a
        // target.
        if (ctx instanceof Host) {
            host = (Host) ctx;
        } else if (getParentFragment() instanceof Host) {
            host = (Host) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName()
                    + " can be attached only to "
                    + Host.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // Without arguments, mode stays null and the switch in onViewStateRestored throws, so the
        // fragment must be built with newInstance. The raw phone is kept as the display text
        // before formatting is tried.
        if (getArguments() != null) {
            mode = AuthFragment.VerificationMode.valueOf(
                    getArguments().getString(argMode)
            );
            setPhone(getArguments().getString(argNumber));
            setFormattedPhone(phone);

            try {
                // The stored phone is prefixed with "+" and parsed with no default region, so it
                // parses only if it carries a country code. Any parse failure is logged, and
                // formattedPhone keeps the raw digits.
                final io.michaelrocks.libphonenumber.android.PhoneNumberUtil phoneUtil = io.michaelrocks.libphonenumber.android.PhoneNumberUtil.createInstance(getContext());
                setFormattedPhone(phoneUtil.format(
                        phoneUtil.parse("+" + phone, null),
                        io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
                ));
            } catch (final Exception e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);
            }
        }

    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedState
    ) {
        final View view = inflater.inflate(
                LayoutIds.fragmentAuth,
                container,
                false
        );
        phoneHeader = new HeaderActionButton(
                view.findViewById(ViewIds.authHeader),
                ""
        );
        passwordContainer = view.findViewById(ViewIds.authPasswordContainer);
        passwordField1 = view.findViewById(ViewIds.authPassword1);
        passwordField2 = view.findViewById(ViewIds.authPassword2);
        // With the auto-password preference on, the password inputs are hidden and validation
        // skips them; sendCode then generates the password instead.
        if (SecurePreferences.getBoolean2(SP_AUTO_PASSWORD)) {
            passwordContainer.setVisibility(View.GONE);
        }
        smsCodeField = view.findViewById(ViewIds.authSmsCode);
        // Six '#' placeholders give six digit slots. This matches CODE_LENGTH and the six-digit
        // checks in onSmsTextChanged and extractSmsCode.
        smsCodeField.setMask("######", '#');
        smsCodeField.setOnTextChangeListener(onSmsTextChangeListener);
        resendButton = view.findViewById(ViewIds.authResendButton);
        // Resend stays disabled until ResendTimerTask finds that the timeout since the last stored
        // request time has passed.
        resendButton.setEnabled(false);
        resendButton.setOnClickListener(onResendClickListener);
        submitButton = view.findViewById(ViewIds.authSubmitButton);
        submitButton.setOnClickListener(onSubmitClickListener);
        startResendTimer();

        // This starts the Play services SMS Retriever, so an incoming message can reach
        // extractSmsCode through the receiver registered in onStart. A failure to start is only
        // logged, and the code can still be typed by hand.
        smsRetrieverTask = SmsRetriever.getClient(getContext())
                .startSmsRetriever();
        smsRetrieverTask.addOnFailureListener(e -> {
                    ViewUtils.log("--- ERROR starting sms retriever task");
                    AuditEvent.logException(e);
                    ViewUtils.logError(e);
                });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is cleared here, so network callbacks that arrive after detach see null;
        // onConfirmResult checks for this before calling back.
        host = null;
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults
    ) {
        // Only the first entry of the result is examined. A grant leads straight to sendCode; a
        // denial shows a message if the fragment is still attached.
        if (requestCode == PERMISSION_REQUEST) {
            if (permissions.length > 0
                    && PERMISSION_INTERNET.equals(permissions[0])
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendCode();
            } else if (getContext() != null) {
                showConfirmation(
                        getString(StringIds.permissionDenied),
                        null,
                        null
                );
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The phone, both passwords and the typed code are saved so onViewStateRestored can refill
        // them after recreation. The view fields are null-checked because the view may never have
        // been created.
        outState.putString(fr_keyPhone, phone);
        if (passwordField1 != null) {
            outState.putString(fr_keyPass1, passwordField1.getText());
        }
        if (passwordField2 != null) {
            outState.putString(fr_keyPass2, passwordField2.getText());
        }
        if (smsCodeField != null) {
            outState.putString(fr_keySms, smsCodeField.getText());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // While the fragment is visible, the window fills the screen and resizes for the keyboard,
        // which keeps the submit button reachable; onStop switches back to pan mode.
        final Window wnd = requireActivity().getWindow();
        if (wnd != null) {
            final WindowManager.LayoutParams lparams = wnd.getAttributes();
            lparams.width = WindowManager.LayoutParams.MATCH_PARENT;
            lparams.height = WindowManager.LayoutParams.MATCH_PARENT;
            lparams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            wnd.setAttributes(lparams);
        }

        // The receiver passes retrieved SMS text to extractSmsCode. It is registered in each
        // onStart and removed in onStop, so no message is delivered to a stopped fragment.
        if (null != smsRetrieverTask) {
            SmsRetrieverReceiver.register(getContext(), this::extractSmsCode);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        final Window wnd = requireActivity().getWindow();
        if (wnd != null) {
            final WindowManager.LayoutParams lparams = wnd.getAttributes();
            lparams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            wnd.setAttributes(lparams);
        }

        SmsRetrieverReceiver.unregister(getContext());
    }

    @Override
    public void onViewStateRestored(final Bundle savedState) {
        super.onViewStateRestored(savedState);

        // Restored values override those read from the arguments. Empty strings are skipped, so
        // blank saved fields clear nothing.
        if (savedState != null) {
            final String phoneRes = savedState.getString(fr_keyPhone);
            if (phoneRes != null) {
                setPhone(phoneRes);
            }
            final String pass1Res = savedState.getString(fr_keyPass1);
            if (!TextUtils.isEmpty(pass1Res) && passwordField1 != null) {
                passwordField1.setText(pass1Res);
            }
            final String pass2Res = savedState.getString(fr_keyPass2);
            if (!TextUtils.isEmpty(pass2Res) && passwordField2 != null) {
                passwordField2.setText(pass2Res);
            }
            final String smsCode = savedState.getString(fr_keySms);
            if (!TextUtils.isEmpty(smsCode) && smsCodeField != null) {
                smsCodeField.setText(smsCode);
            }
        }

        // Each prompt string is formatted with formattedPhone. For example, REGISTER shows
        // registerPrompt with the internationally formatted number and puts registerButton on the
        // submit button.
        switch (mode) {
            case REGISTER:
                phoneHeader.setLabelText(getString(
                        StringIds.registerPrompt,
                        formattedPhone
                ));
                submitButton.setText(getString(StringIds.registerButton));
                break;

            case CHANGE_PASSWORD:
                phoneHeader.setLabelText(getString(
                        StringIds.changePasswordPrompt,
                        formattedPhone
                ));
                submitButton.setText(getString(StringIds.changePasswordButton));
                break;

            case RESTORE_ACCOUNT:
                phoneHeader.setLabelText(getString(
                        StringIds.restorePrompt,
                        formattedPhone
                ));
                submitButton.setText(getString(StringIds.restoreButton));
                break;

            default:
                throw new RuntimeException("Invalid mode: " + mode.name());
        }

        // Set kb editor actions
        passwordField1.setEditorAction(
                EditorInfo.IME_ACTION_NEXT,
                this::onPasswordComplete
        );
        // The keyboard actions chain the form. Next on the first password validates it and moves
        // to the confirmation field; Next there checks both passwords and moves to the code; Go on
        // the code validates everything and clicks submit.
        passwordField2.setEditorAction(
                EditorInfo.IME_ACTION_NEXT,
                this::onConfirmFieldComplete
        );
        smsCodeField.setEditorAction(
                EditorInfo.IME_ACTION_GO,
                this::onSmsCodeComplete
        );
    }

    // ================ Internal ================
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // ================ Data ================
    // --- Constants
    /** Resend timeout. */
    static final int RESEND_TIMEOUT_MILIS           = 60000;
    /** One second in milliseconds. */
    private static final long SEC_IN_MS             = 1000L;

    /**
     * This SecurePreferences flag is read in onCreateView, validateSmsInput and sendCode. When it
     * is true, the password fields are hidden and a generated password is sent.
     */
    static final String SP_AUTO_PASSWORD            = "autoPassword";
    /** Preference key of the last code request time. */
    private static final String PREF_LAST_OTP_TIME  = "lastOtpTime";
    /**
     * This permission is checked before the code is submitted. PERMISSION_REQUEST is the request
     * code matched in onRequestPermissionsResult.
     */
    static final String PERMISSION_INTERNET         = "android.permission.INTERNET";
    static final int PERMISSION_REQUEST             = 1;

    /**
     * The SMS code length is used by validateSmsInput and extractSmsCode; the field mask and
     * onSmsTextChanged hard-code the same six.
     */
    private static final int CODE_LENGTH            = 6;

    /**
     * newInstance writes the arg keys and onCreate reads them. The fr_ keys name the Bundle
     * entries of onSaveInstanceState and onViewStateRestored.
     */
    static final String argMode                     = "argMode";
    static final String argNumber                   = "argNumber";
    static final String fr_keyPhone                 = "fr_keyPhone";
    static final String fr_keySms                   = "fr_keySms";
    static final String fr_keyPass1                 = "fr_keyPass1";
    static final String fr_keyPass2                 = "fr_keyPass2";

    final private String passwordPattern;

    // --- UI
    /** Registration mode */
    private VerificationMode mode;
    /** Phone number */
    private String phone;
    /** Formatted phone number */
    private String formattedPhone;

    // timer that updates the resend button caption
    private volatile Timer timer;

    /** Listener */
    private Host host;
    /** First pwd line */
    private String password1 = "";
    /** Entered sms code */
    private String smsCode = "";

    // --- UI
    /** Form header field */
    private HeaderActionButton phoneHeader;
    /** Form password container */
    private RelativeLayout passwordContainer;
    /** Form password field */
    private CommonPassword passwordField1;
    /** Form confirmation field */
    private CommonPassword passwordField2;
    /** Form field: sms code */
    private CommonMaskedNumber smsCodeField;
    /** Code resend button */
    private volatile CommonButton resendButton;
    /** Submit request button */
    private CommonButton submitButton;
    /** OTP command call */
    private retrofit2.Call<ApiClient.StatusMessage> otpCall;

    /**
     * These listeners are built in the constructor and attached in onCreateView;
     * onSmsTextChangeListener drives onSmsTextChanged.
     */
    private final View.OnClickListener onResendClickListener;
    private final View.OnClickListener onSubmitClickListener;
    private final CommonMaskedNumber.TextChangeListener onSmsTextChangeListener;
    
    /**
     * This is the Task from starting the SMS Retriever. onStart registers the receiver only once
     * it exists, which is after onCreateView.
     */
    private com.google.android.gms.tasks.Task<Void> smsRetrieverTask;

    /**
     * This is the callback for confirmRegistration and confirmPasswordChange. It returns early
     * when detached, re-enables submit, and then maps the answer. A transport error shows
     * requestError; a missing result, message or status shows defaultError; status "OK" hands
     * phone and password1 to the host; otherwise the message text picks what is shown.
     */
    private void onConfirmResult(final ApiClient.StatusMessage result,
                                 final ApiException error) {
        if (getContext() == null) {
            return;
        }

        if (submitButton != null) {
            submitButton.setEnabled(true);
        }

        if (error != null) {
            showConfirmation(
                    getString(StringIds.requestError),
                    null,
                    null
            );
            return;
        }

        if (result == null || result.message == null || result.status == null) {
            showConfirmation(
                    getString(StringIds.defaultError),
                    null,
                    null
            );
            return;
        }

        if ("OK".equals(result.status)) {
            if (host != null) {
                host.onCodeConfirmed(phone, password1);
            }
        } else {
            // Pattern.matches needs the whole message to equal these literal texts, so "Invalid
            // confirmation code." with a trailing period falls through to defaultError. The two
            // password cases need a host; with none, an "Invalid password" message reaches the
            // last else and shows defaultError.
            if (Pattern.matches(
                    /* regex */ "Invalid confirmation code",
                    /* detection target */ result.message
            )) {
                showConfirmation(
                        getString(StringIds.confirmationCodeInvalid),
                        null,
                        null
                );
                return;
            } else if (Pattern.matches(
                    /* regex */ "Invalid password",
                    /* detection target */ result.message
            ) && host != null) {
                host.showFieldError(
                        getString(StringIds.invalidPassword),
                        passwordField1
                );
                return;
            } else if (Pattern.matches(
                    /* regex */ "Password has already been used",
                    /* detection target */ result.message
            ) && host != null) {
                host.showFieldError(
                        getString(StringIds.passwordAlreadyUsed),
                        passwordField1
                );
                return;
            } else if (Pattern.matches(
                    /* regex */ "Confirmation code has expired",
                    /* detection target */ result.message
            )) {
                showConfirmation(getString(StringIds.codeExpired), null, null);
            } else {
                showConfirmation(
                        getString(StringIds.defaultError),
                        null,
                        null
                );
            }
        }
    }

    /**
     * Submit re-runs full validation, which also copies the code and password into smsCode and
     * password1 for sendCode. It then hides the keyboard and goes through the permission check
     * that leads to sendCode.
     */
    private void onSubmitClick(final View ignored) {
        if (!validateSmsInput()) {
            return;
        }

        ViewUtils.hideKeyboard(smsCodeField);
        // Request INTERNET permission
        requestSmsPermission();
    }

    // async callback
    private void onResendResult(final ApiClient.StatusMessage result,
                                final ApiException e) {

        // A successful resend stores the current time as the last request time and restarts the
        // countdown, which reads that time back. On failure the button is re-enabled at once so
        // the user can retry.
        if (e == null) {

            SecurePreferences.putLong2(
                    PREF_LAST_OTP_TIME, new Date().getTime());

            startResendTimer();

        } else{

            resendButton.setEnabled(true);

            if (getContext() != null) {
                showConfirmation(
                        getString(StringIds.requestError),
                        null,
                        null
                );
            }
        }
    }

    /**
     * The button is disabled before the request so repeated taps cannot send several;
     * onResendResult either restarts the countdown or re-enables it. REGISTER calls
     * checkRegistration, and the other two modes call checkPasswordChange.
     */
    private void onResendClick(final View ignored) {
        final ApiClient.ResultListener<ApiClient.StatusMessage> resultListener =
                this::onResendResult;

        resendButton.setEnabled(false);

        switch (mode) {
            case CHANGE_PASSWORD:
            case RESTORE_ACCOUNT:
                ApiClient.getInstance().checkPasswordChange(phone, resultListener);
                break;

            case REGISTER:
                ApiClient.getInstance().checkRegistration(phone, resultListener);
                break;
        }
    }

    /**
     * Hides the keyboard of the sms code field once the full code is typed.
     * */
    private void hideSmsError() {
        smsCodeField.setKeyboardVisible(false);
    }

    /**
     * Focus moves on only when the first password passes, so an invalid entry keeps the cursor
     * where it is.
     */
    private void onPasswordComplete() {
        if (validatePassword()) {
            passwordField2.requestInputFocus();
        }
    }

    private void onConfirmFieldComplete() {
        if (validatePasswords()) {
            smsCodeField.requestInputFocus();
        }
    }

    private void onSmsCodeComplete() {
        if (validateSmsInput()) {
            submitButton.performClick();
        }
    }

    /**
     * The mode is stored by its toString, which for this enum is its name, so onCreate can read it
     * back with valueOf.
     */
    public static AuthFragment newInstance(
            final AuthFragment.VerificationMode mode,
            final String phone
    ) {
        final AuthFragment fragment = new AuthFragment();
        final Bundle args = new Bundle();
        args.putString(argMode, mode.toString());
        args.putString(argNumber, phone);
        fragment.setArguments(args);
        return fragment;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    private void setFormattedPhone(String fphone) {
        this.formattedPhone = fphone;
    }

    /**
     * This takes the first run of six digits anywhere in the message. "code 123456 valid" yields
     * 123456, and a longer run such as 12345678 yields its first six digits, 123456. Without a
     * six-digit run, nothing is filled.
     */
    private void extractSmsCode(final String msg) {
        final int code_len = CODE_LENGTH;

        final Matcher m = Pattern
                .compile("\\d{" + code_len + "}")
                .matcher(msg);

        if (m.find()) {
            final String code = msg.substring(m.start(), m.end());

            if (smsCodeField != null) {
                smsCodeField.fillMask(code);
            }
        }
    }

    /**
     * Any running timer is cancelled first, so at most one countdown ticks. The task first runs
     * after one second and then every second, on the timer's own thread.
     */
    private void startResendTimer() {
        stopResendTimer();
        timer = new Timer();
        timer.schedule(
                new ResendTimerTask(),
                SEC_IN_MS,
                SEC_IN_MS
        );
    }

    /**
     * cancel stops further runs and purge drops the cancelled tasks. The field keeps the cancelled
     * Timer until startResendTimer replaces it.
     */
    private void stopResendTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * @return true if the passwords (unless generated) and the sms code are valid
     * */
    private boolean validateSmsInput() {
        // smsCode is written here and read by sendCode, so sendCode depends on this method having
        // run first. The code must be exactly six characters; otherwise focus returns to the
        // field.
        if (!SecurePreferences.getBoolean2(SP_AUTO_PASSWORD)) {
            if (!validatePasswords()) {
                return false;
            }
        }

        smsCode = smsCodeField.getText();
        if (TextUtils.isEmpty(smsCode) || smsCode.length() != CODE_LENGTH) {
            smsCodeField.requestInputFocus();
            smsCodeField.applyDefaultColors();
            return false;
        }

        return true;
    }

    /**
     * The first password is stored in password1, which validatePasswords and sendCode then use.
     * Empty input only moves the focus, while a pattern failure also shows passwordFormatError.
     */
    private boolean validatePassword() {
        password1 = passwordField1.getText();

        if (TextUtils.isEmpty(password1)) {
            passwordField1.requestInputFocus();
            passwordField1.applyDefaultColors();
            return false;
        }

        if (!Pattern.matches(passwordPattern, password1)) {
            passwordField1.requestInputFocus();
            passwordField1.applyDefaultColors();

            showConfirmation(
                    getString(StringIds.passwordFormatError),
                    null,
                    null
            );
            return false;
        }

        return true;
    }

    /**
     * @return true if both passwords are valid and the same
     */
    private boolean validatePasswords() {
        // The confirmation must pass the same pattern and then equal password1 exactly; the check
        // uses equals, so case matters.
        if (!validatePassword()) {
            return false;
        }

        String password2 = passwordField2.getText();
        if (TextUtils.isEmpty(password2)) {
            passwordField2.requestInputFocus();
            passwordField2.applyDefaultColors();
            return false;
        }

        if (!Pattern.matches(passwordPattern, password2)) {
            passwordField2.requestInputFocus();
            passwordField2.applyDefaultColors();

            showConfirmation(
                    getString(StringIds.passwordFormatError),
                    null,
                    null
            );
            return false;
        }

        if (!password1.equals(password2)) {
            passwordField2.requestInputFocus();
            passwordField2.applyDefaultColors();

            if (getContext() != null) {
                showConfirmation(
                        getString(StringIds.passwordMismatch),
                        null,
                        null
                );
            }
            return false;
        }

        return true;
    }

    /**
     * Check if permission is granted.
     */
    private void requestSmsPermission() {
        // Before Android 6.0, permissions are granted at install, so the code is sent at once.
        // From 6.0 on, a missing grant triggers the runtime request, whose answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sendCode();
            return;
        }

        if (ContextCompat.checkSelfPermission(
                App.getContext(),
                PERMISSION_INTERNET
        ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{PERMISSION_INTERNET},
                    PERMISSION_REQUEST
            );

        } else {
            sendCode();
        }
    }

    /**
     * Send code to server.
     * */
    private void sendCode() {

        final ApiClient.ResultListener<ApiClient.StatusMessage> resultListener =
                this::onConfirmResult;

        // Submit shows loading until onConfirmResult re-enables it. An earlier unfinished call is
        // cancelled, so only the newest answer is awaited.
        submitButton.showLoading();

        // Cancel a pending request.
        if (otpCall != null) {
            otpCall.cancel();
        }

        // In auto-password mode a fresh password is generated on every send, and onConfirmResult
        // passes that value to the host.
        if (SecurePreferences.getBoolean2(SP_AUTO_PASSWORD)) {
            password1 = generatePassword();
        }

        switch (mode) {
            case CHANGE_PASSWORD:
            case RESTORE_ACCOUNT:
                otpCall = ApiClient.getInstance().confirmPasswordChange(
                        smsCode,
                        phone,
                        password1,
                        resultListener
                );
                break;

            case REGISTER:
                otpCall = ApiClient.getInstance().confirmRegistration(
                        smsCode,
                        phone,
                        password1,
                        resultListener
                );
                break;
        }
    }

    /**
     * Generate random password: 3 upper case letters, 2 digits,
     * 3 lower case letters and 2 special characters.
     * */
    private String generatePassword() {
        // SecureRandom picks each character. The fixed 3+2+3+2 layout gives ten characters with a
        // digit, letters and specials drawn from !@#$%^&, all inside the set passwordPattern
        // allows, so a generated password satisfies that pattern.
        final Random r = new SecureRandom();
        final StringBuilder code = new StringBuilder();

        final String lowerpart = "abcdefghijklmnopqrstuvwxyz";
        final String upperpart = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final String numpart = "0123456789";
        final String specialpart = "!@#$%^&";

        for (int i = 0; i < 3; i++) {
            code.append(upperpart.charAt(r.nextInt(upperpart.length())));
        }
        for (int i = 0; i < 2; i++) {
            code.append(numpart.charAt(r.nextInt(numpart.length())));
        }
        for (int i = 0; i < 3; i++) {
            code.append(lowerpart.charAt(r.nextInt(lowerpart.length())));
        }
        for (int i = 0; i < 2; i++) {
            code.append(specialpart.charAt(r.nextInt(specialpart.length())));
        }

        return code.toString();
    }

    /**
     * These are the AuthHost accessors. Both values come from the arguments read in onCreate, and
     * saved state may replace the phone.
     */
    @Override
    public VerificationMode getMode() {
        return mode;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    // timer task to update resend button
    private class ResendTimerTask extends TimerTask {
        /**
         * This runs on the Timer thread. It stops itself when detached, when the button is gone or
         * once the button is enabled; otherwise it posts the remaining time to the UI thread.
         * Example: a last request 15,500 ms ago gives 60,000 - 15,500 = 44,500 ms, shown as
         * resendLabel followed by " (44)". Once the remainder goes negative, the label is reset
         * and the button enabled.
         */
        public void run() {
            // Cancel timer if fragment is unattached or the button is already enabled
            if (getContext() == null
                    || resendButton == null
                    || resendButton.isEnabled()) {
                stopResendTimer();
                return;
            }

            final long now = new Date().getTime();
            final long lastOtpTime = SecurePreferences.getLong2(PREF_LAST_OTP_TIME);
            final long timeInMillis = lastOtpTime + RESEND_TIMEOUT_MILIS - now;

            if (timeInMillis < 0) {
                stopResendTimer();
                ViewUtils.runOnUiThread(() -> showResendReady());
            } else {
                final String caption =
                        getString(StringIds.resendLabel)
                                + " (" + timeInMillis / SEC_IN_MS
                                + ")";
                ViewUtils.runOnUiThread(() -> showResendCountdown(caption));
            }
        }

        /**
         * This runs on the UI thread after the timer has been stopped.
         */
        private void showResendReady() {
            resendButton.setText(getString(StringIds.resendLabel));
            resendButton.setEnabled(true);
        }

        private void showResendCountdown(String caption) {
            resendButton.setText(caption);
        }
    }
}
