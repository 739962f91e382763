/*
 * Collects a six-digit SMS code, typed on the keypad or taken from an SMS caught by the SMS
 * Retriever. The code is confirmed with the server together with a newly generated password. An
 * entered code passes a permission check, then submitRequest sends code, number and password
 * through the registration or password-change call chosen by mode. handleResponse either hands
 * number and password to the listener or shows an error and re-enables input for another try.
 */
package com.garratro.billet.commonlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.control.HeaderActionButton;
import com.garratro.billet.commonlib.control.PinKeypadNew;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.interfaces.NumberProvider;
import com.garratro.billet.commonlib.network.SmsRetrieverReceiver;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsPasswordFragment extends BaseFragment implements NumberProvider {

    public enum Mode {
        REGISTER,
        CHANGE_PASSWORD
    }

    interface Listener extends BaseFragmentListener {
        void onCredentialsReady(String number, String stringSms);
    }

    /**
     * The mode is stored by name and read back with Mode.valueOf in onCreate.
     */
    public static SmsPasswordFragment newInstance(final Mode mode, final String number) {
        final SmsPasswordFragment fragment = new SmsPasswordFragment();
        final Bundle args = new Bundle();
        args.putString("argNumber", number);
        args.putString("argMode", mode.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the first run of six digits in the message. For "Your code 123456." the match is
     * 123456, and a longer run such as 1234567 gives its first six digits, 123456. A message with
     * no six-digit run is ignored.
     */
    private void onSmsReceived(final String message) {
        final Pattern p = Pattern.compile("\\d{6}");
        final Matcher m = p.matcher(message);
        if(m.find()) {
            final String pin = message.substring(m.start(), m.end());
            // Before the view exists, or while a request is pending, the code is dropped. Otherwise
            // it is shown and submitted directly, without waiting for keypad input.
            if (pinKeypad != null && !requestPending) {
                pinKeypad.setPin(pin);
                pinReadyListener.onPinReady(pin);
            }
        }
    }

    private Mode mode;
    private HeaderActionButton header;
    private PinKeypadNew pinKeypad;
    private String number;
    private String code = "";
    private String password = "";
    /**
     * True from submitRequest until an error response; an OK response leaves it set.
     */
    private boolean requestPending;

    private Listener listener;

    private final PinKeypadNew.OnPinReadyListener pinReadyListener = this::onPinEntered;

    /**
     * Started in onCreateView; onStart registers the SMS receiver only when it is non-null.
     */
    private com.google.android.gms.tasks.Task<Void> smsTask;

    /**
     * On API 23 and above a missing INTERNET permission is requested with request code 1, which
     * onRequestPermissionsResult matches. On older versions, or when the permission is granted,
     * the request is sent at once.
     */
    private void requestSmsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.INTERNET }, 1);
        } else {
            submitRequest();
        }
    }

    /**
     * Disables the keypad and sets requestPending before the call, so neither typing nor an
     * incoming SMS can start another submission until handleResponse clears them. Each submission
     * generates a new password, and that same password is later passed to onCredentialsReady.
     */
    private void submitRequest() {

        final ApiClient.ResultListener<ApiClient.StatusMessage> listener = this::handleResponse;

        pinKeypad.setInputEnabled(false);
        requestPending = true;

        password = generatePassword();
        if (mode == Mode.CHANGE_PASSWORD) {
            ApiClient.getInstance().confirmPasswordChange(code, number, password, listener);
        } else {
            ApiClient.getInstance().confirmRegistration(code, number, password, listener);
        }
    }

    /**
     * Builds a fixed ten-character pattern with SecureRandom: three uppercase letters, two digits,
     * three lowercase letters, then two of the seven special characters. An example result is
     * QWE47abc!%.
     */
    private String generatePassword() {
        final Random random = new SecureRandom();
        final StringBuilder builder = new StringBuilder();

        // 3 заглавные буквы
        final String uppercaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < 3; i++) {
            builder.append(uppercaseLetters.charAt(random.nextInt(uppercaseLetters.length())));
        }

        // 2 цифры
        final String digits = "0123456789";
        for (int i = 0; i < 2; i++) {
            builder.append(digits.charAt(random.nextInt(digits.length())));
        }

        // 3 строчные буквы
        final String lowercaseLetters = "abcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < 3; i++) {
            builder.append(lowercaseLetters.charAt(random.nextInt(lowercaseLetters.length())));
        }

        // 2 специальных символа
        final String specialCharacters = "!@#$%^&";
        for (int i = 0; i < 2; i++) {
            builder.append(specialCharacters.charAt(random.nextInt(specialCharacters.length())));
        }

        return builder.toString();
    }

    /**
     * Does nothing once the fragment is detached. A transport error, or a result without status or
     * message, shows a generic message. A status other than OK shakes the keypad and shows the SMS
     * error. Each of these clears requestPending and re-enables input. Only OK passes the number
     * and the password sent with the request to the listener, and input stays disabled.
     */
    private void handleResponse(final ApiClient.StatusMessage result, final ApiException error) {
        if (getContext() == null) {
            return;
        }

        final int error_message_id;

        if (error != null) {
            error_message_id = StringIds.ERROR_NETWORK;
        } else if(result == null || result.message == null || result.status == null) {
            error_message_id = StringIds.ERROR_UNKNOWN;
        } else {
            if(!"OK".equals(result.status)) {
                // подтверждение смс прошло не успешно
                pinKeypad.shake();
                showConfirmation(getString(StringIds.ERROR_SMS), null, null);
                requestPending = false;
                pinKeypad.setInputEnabled(true);
            }
            else {
                if (this.listener != null) {
                    this.listener.onCredentialsReady(number, password);
                }
            }
            return;
        }

        showConfirmation(getString(error_message_id), null, null);
        requestPending = false;
        pinKeypad.setInputEnabled(true);
    }

    /**
     * Keypad and SMS entries both arrive here. The code is kept in a field because submission may
     * wait for the permission result.
     */
    private void onPinEntered(final String pin) {
        code = pin;
        requestSmsPermission();
    }

    @Override
    public String getNumber() {
        return number;
    }


    /**
     * Looks for Listener first on the host context, then on the parent fragment; if neither
     * implements it, attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object listener = context;
        if (!(listener instanceof Listener)) {
            listener = getParentFragment();
            if (!(listener instanceof Listener)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + Listener.class.getSimpleName() + " implementation.");
            }
        }
        this.listener = (Listener) listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Mode.valueOf throws if argMode is absent or is not a Mode name; newInstance writes
            // it with mode.name().
            mode = Mode.valueOf(getArguments().getString("argMode"));
            number = getArguments().getString("argNumber");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.SMS_PASSWORD, container, false);

        header = new HeaderActionButton(view.findViewById(ViewIds.HEADER), "");

        pinKeypad = view.findViewById(ViewIds.SMS_PIN_KEYPAD);
        pinKeypad.setPinSize(6);
        pinKeypad.setDisplay(PinKeypadNew.DisplayMode.ALWAYS);
        pinKeypad.setOnReadyListener(pinReadyListener);

        // The retriever is started on each view creation. A failure to start is logged and
        // audited, and the code can still be typed by hand.
        smsTask = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(getContext()).startSmsRetriever();
        smsTask.addOnFailureListener(e -> {
            ViewUtils.log("--- ERROR starting sms retriever task");
            AuditEvent.logException(e);
            ViewUtils.logThrowable(e);
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled. A denial shows the permission error only while the
        // fragment is attached, and the code is not sent.
        if (requestCode == 1) {
            if (permissions.length > 0 && Manifest.permission.INTERNET.equals(permissions[0])
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                submitRequest();
            } else {
                if (getContext() != null) {
                    showConfirmation(getString(StringIds.ERROR_PERMISSION), null, null);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the digits typed so far; onViewStateRestored puts them back if any were saved.
        if (pinKeypad != null) {
            outState.putString("fo_keySms", pinKeypad.getPin());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (smsTask != null) {
            // The receiver is registered only between onStart and onStop, so SMS arriving while
            // the fragment is stopped are not handled.
            SmsRetrieverReceiver.register(getContext(), this::onSmsReceived);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SmsRetrieverReceiver.unregister(getContext());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final String entered_sms = savedInstanceState.getString("fo_keySms");
            // Only a non-empty saved code is restored.
            if (!TextUtils.isEmpty(entered_sms) && pinKeypad != null) {
                pinKeypad.setPin(entered_sms);
            }
        }
        // The label is set here on every view creation, because this callback runs even without
        // saved state.
        header.setLabelText(getString(StringIds.SMS_HINT));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
