/*
 * Shows a four-digit PIN screen whose behaviour depends on whether a number was passed in. With a
 * number, the PIN is typed on one keypad and then retyped on a second keypad that animates into
 * view. A match stores the PIN, sets the biometric flag and hands the number and password to the
 * listener. Without a number, one keypad checks the PIN against the stored value, and each resume
 * starts a fingerprint scan or queues a hint. A correct PIN and a successful scan both end in
 * stopFingerprint.
 */
package com.garratro.billet.commonlib;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garratro.billet.commonlib.biometric.BiometricAuth;
import com.garratro.billet.commonlib.biometric.BiometricException;
import com.garratro.billet.commonlib.biometric.FingerprintAuthenticator;
import com.garratro.billet.commonlib.control.HeaderActionButton;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.PinKeypadNew;
import com.garratro.billet.commonlib.interfaces.PinFragmentListener;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.TipConfig;
import com.garratro.billet.commonlib.tip.TipQueue;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.finger.FingerPrintView;

import javax.crypto.Cipher;

/**
 * <i>FragmentPin</i> - фрагмент для ввода PIN-кода
 *
 */

public class FingerprintPinFragment extends BaseFragment {

    /**
     * Counts how many of the two arguments are non-empty. A count of 0 or 2 is accepted and 1
     * throws: number "x" with an empty password gives 1 + 0 = 1 and is rejected. Both values go
     * into the arguments bundle and are read back in onCreate.
     */
    public static FingerprintPinFragment newInstance(final String number, final String password) {
        ViewUtils.log("FRAGMENT PIN NEW INSTANCE");
        final int result = (TextUtils.isEmpty(number) ? 0 : 1) +
                (TextUtils.isEmpty(password) ? 0 : 1);

        if (!(result == 0 || result == 2)) {
            throw new IllegalArgumentException("Number and password are not both empty or set ");
        }
        final FingerprintPinFragment fragment = new FingerprintPinFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("argNumber", number);
        bundle.putString("argPassword", password);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inflated lazily by animateSwitch on first use and then reused; each switch replaces their
     * targets and listeners.
     */
    private AnimatorSet showAnimator = null;
    private AnimatorSet hideAnimator = null;

    /**
     * Set by startFingerprint when a scan begins and cancelled in onPause; it stays null when no
     * scan was started.
     */
    private CancellationSignal cancellationSignal = null;

    private HeaderActionButton header;

    private PinKeypadNew pinKeypad;
    private PinKeypadNew confirmPinKeypad;

    /**
     * numberEmpty is derived once in onCreate and selects the mode. It decides the main keypad's
     * listener, label and display, whether the header menu exists, and whether fingerprint runs on
     * resume.
     */
    private String number;
    private String password;
    private boolean numberEmpty;

    /**
     * Two-entry state for set-PIN mode. Step 1 waits for the first PIN, and step 2 holds it in
     * firstPin until the confirmation matches; resetPin restores both.
     */
    private int step = 1;
    private String firstPin = "";

    /**
     * Zero means the keypads' camera distance has not been applied yet; animateSwitch sets it
     * once.
     */
    private int cameraDistance = 0;

    /**
     * Given as the message bar action after a mismatch, so the user can restart from the first
     * entry.
     */
    private final Runnable resetRunnable = this::resetPin;

    /**
     * Handles PINs from both keypads in set-PIN mode, branching on step. Step 1 stores the PIN,
     * clears the confirm keypad and switches to it after 700 ms. In step 2 a different PIN shakes
     * the keypad and offers a reset. A matching PIN, only while a listener is attached, records
     * whether biometrics are usable, stores the PIN and calls login after 700 ms. Step stays 2
     * after a mismatch, so a retyped PIN is compared with firstPin again.
     */
    private void onFirstPinEntered(final String pin) {
        if(step == 1) {
            firstPin = pin;
            step = 2;
            confirmPinKeypad.setPin("");
            confirmPinKeypad.postDelayed(this::showConfirmPin, 700);
        }
        else if(!firstPin.equals(pin)) {
            confirmPinKeypad.shake();
            MessageBar.create(pinKeypad, getString(StringIds.PIN_MISMATCH), -1)
                    .showWithAction(null, null, resetRunnable);
        }
        else if(listener != null) {

            if (BiometricAuth.isAvailable()) {
                BiometricAuth.enableBiometric();
            }
            else {
                BiometricAuth.disableBiometric();
            }

            SecurePreferences.getInstance().setPacketInternalName(pin);
            confirmPinKeypad.postDelayed(this::login, 700);
        }
    }

    private final PinKeypadNew.OnPinReadyListener firstPinListener = this::onFirstPinEntered;

    private void clearPin() {
        pinKeypad.setPin("");
    }

    /**
     * Runs 300 ms after a correct PIN; the context check skips it if the fragment was detached in
     * the meantime.
     */
    private void finishLogin() {
        if(getContext() != null) {
            stopFingerprint();
        }
    }

    /**
     * Unlock mode checks the PIN against the stored value. A wrong PIN shakes the keypad, and the
     * keypad is cleared when the message bar's callback runs. A right PIN finishes after 300 ms.
     */
    private void onConfirmPinEntered(final String pin) {
        if(!SecurePreferences.getInstance().matchesInternalName(pin)) {
            MessageBar.create(pinKeypad, getString(StringIds.WRONG_PIN), -1).showWithCallback(this::clearPin);
            pinKeypad.shake();
        }
        else {
            pinKeypad.postDelayed(this::finishLogin, 300);
        }
    }

    /**
     * Runs 700 ms after the confirmation, so it rechecks context and listener before passing on
     * the number and password from the arguments.
     */
    private void login() {

        if (getContext() != null && listener != null) {
            listener.onLogin(number, password);
        }
    }

    private final PinKeypadNew.OnPinReadyListener confirmPinListener = this::onConfirmPinEntered;

    /**
     * Restarts the set-PIN flow: clears firstPin and the main keypad, then animates back to it
     * with the enter label.
     */
    private void resetPin() {
        firstPin = "";
        step = 1;
        pinKeypad.setPin("");
        animateSwitch(1);
    }

    /**
     * Posted with a 700 ms delay, so it does nothing if the fragment was detached by then.
     */
    private void showConfirmPin() {
        if(getContext() != null) {
            animateSwitch(2);
        }
    }

    /**
     * Swaps the keypads. showAnimator plays on the keypad being left and hideAnimator on the one
     * being shown, and both start together. Input on both keypads is off from the first
     * animation's start until the second ends or is cancelled, and only then does the label
     * change. For targetStep 2 the main keypad leaves and the confirm keypad arrives with the
     * confirm label; any other value reverses this.
     */
    private void animateSwitch(final int targetStep) {
        final String label = getString(targetStep == 2 ? StringIds.PIN_LABEL_CONFIRM : StringIds.PIN_LABEL_ENTER);

        if(showAnimator == null) {
            showAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), AnimatorIds.SHOW_ANIMATOR);
        }

        if(hideAnimator == null) {
            hideAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), AnimatorIds.HIDE_ANIMATOR);
        }

        // Applied once and scaled by screen density; at density 3.0 both keypads get 4000 × 3 =
        // 12000.
        if(cameraDistance == 0) {
            cameraDistance = 4000;
            final float scale = getResources().getDisplayMetrics().density * cameraDistance;
            pinKeypad.setCameraDistance(scale);
            confirmPinKeypad.setCameraDistance(scale);
        }

        final View viewHide = targetStep == 2 ? pinKeypad : confirmPinKeypad;
        final View viewShow = targetStep == 2 ? confirmPinKeypad : pinKeypad;

        showAnimator.setTarget(viewHide);
        // Listeners from the previous switch hold the old views and label, so they are removed
        // before the new ones are added.
        showAnimator.removeAllListeners();
        showAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                pinKeypad.setInputEnabled(false);
                confirmPinKeypad.setInputEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE hides the keypad but keeps its layout space.
                viewHide.setVisibility(View.INVISIBLE);
            }
        });

        hideAnimator.setTarget(viewShow);
        hideAnimator.removeAllListeners();
        hideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                viewShow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled switch still re-enables input and sets the label, so the keypads are
                // not left locked.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                pinKeypad.setInputEnabled(true);
                confirmPinKeypad.setInputEnabled(true);
                header.setLabelText(label);
            }
        });

        showAnimator.start();
        hideAnimator.start();
    }

    /**
     * Header menu handler, installed only in unlock mode. It returns true whether or not a
     * listener is attached or an id matched.
     */
    private boolean onMenuItemSelected(final int menuItemId) {
        if(listener != null) {
            if (menuItemId == ViewIds.MENU_CLEAN_LOGIN) {
                listener.openScreen(SecurePreferences.getString2("loginClean"));
            } else if (menuItemId == ViewIds.MENU_SWITCH_USER) {
                listener.onSwitchUser();
            }
        }
        return true;
    }

    private FrameLayout fingerprintContainer;

    /**
     * Released and set to null by stopFingerprint and onDetach, so every use checks for null.
     */
    private FingerPrintView fingerprintView;

    /**
     * методы запускается ТОЛЬКО при вызове startFingerprint
     */
    private final FingerprintAuthenticator.FingerprintCallback fingerprintCallback = new FingerprintAuthenticator.FingerprintCallback() {

        @Override
        @SuppressWarnings("EmptyMethod")
        public void onHelp(int helpMsgId, String helpString) {
            // нам это безразлично
        }

        // A rejected finger and an error both only show the error state; the scan is not restarted
        // from here.
        @Override
        public void onFailed() {
            ViewUtils.log("ERROR: FAIL");
            if (fingerprintView != null) {
                fingerprintView.showError();
            }
        }

        @Override
        public void onError(int errMsgId, String errString) {
            ViewUtils.log("ERROR: " + errMsgId + " " + errString);
            if (fingerprintView != null) {
                fingerprintView.showError();
            }
        }

        // A recognised finger ends the same way as a correct PIN, after any open header menu is
        // closed.
        @Override
        public void onSuccess() {
            if (header != null) {
                header.dismissMenu();
            }
            stopFingerprint();
        }
    };

    /**
     * Looks for PinFragmentListener first on the host context, then on the parent fragment; if
     * neither implements it, attaching throws.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        ViewUtils.log("FRAGMENT PIN ON ATTACH");
        Object listener = context;
        if (!(listener instanceof PinFragmentListener)) {

            listener = getParentFragment();
            if (!(listener instanceof PinFragmentListener)) {

                throw new RuntimeException(getClass().getSimpleName()+" can be attached only to " + PinFragmentListener.class.getSimpleName() + " implementation.");
            }
        }
        this.listener = (PinFragmentListener) listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.log("FRAGMENT PIN ON CREATE");
        // Without arguments, numberEmpty keeps its default false, which selects set-PIN mode.
        if(getArguments() != null) {
            number = getArguments().getString("argNumber");
            password = getArguments().getString("argPassword");
            numberEmpty = TextUtils.isEmpty(number);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.log("FRAGMENT PIN ON CREATE VIEW");
        return inflater.inflate(LayoutIds.FINGERPRINT_PIN, container, false);
    }

    /**
     * Dropping the listener makes the delayed callbacks that check it do nothing; the scan view is
     * released too.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtils.log("FRAGMENT PIN ON DETACH");
        listener = null;

        if (fingerprintView != null) {
            fingerprintView.release();
            fingerprintView = null;
        }
    }

    /**
     * Shared end point for a correct PIN and a successful scan. It releases the scan view and
     * reports onFingerprintCancelled if a listener is attached. On later calls the release is
     * skipped because the view is already null.
     */
    private void stopFingerprint() {
        if (fingerprintView != null) {
            fingerprintView.release();
            fingerprintView = null;
        }
        if(listener != null) {
            listener.onFingerprintCancelled();
        }
    }

    /**
     * Does nothing once the scan view has been released.
     */
    private void setFingerprintVisible(final boolean visible) {
        if (fingerprintView != null) {
            if (visible) {
                fingerprintView.setVisibility(View.VISIBLE);
                fingerprintView.startAnimation();
            }
            else {
                fingerprintView.stopAnimation();
                fingerprintView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Cancels any running scan so that onResume can start a fresh one; hiding the view mirrors the
     * show in onResume.
     */
    @Override
    public void onPause() {
        ViewUtils.log("FRAGMENT PIN ON PAUSE");
        super.onPause();

        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }

        if(numberEmpty) {
            setFingerprintVisible(false);
        }

        if (header != null) {
            header.dismissMenu();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        ViewUtils.log("FRAGMENT PIN ON RESUME");
        super.onResume();
        if(numberEmpty) {

            // запускаем сканер отпечатка, иначе показываем подсказку
            if (BiometricAuth.isAvailable() && BiometricAuth.isEnrolled()) {
                startFingerprint();
                setFingerprintVisible(true);
            } else {
                // Shown after 500 ms; showFingerprintHint checks the context again when it runs.
                fingerprintContainer.postDelayed(this::showFingerprintHint, 500);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewUtils.log("FRAGMENT PIN ON START");
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtils.log("FRAGMENT PIN ON STOP");
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.log("FRAGMENT PIN ON VIEW CREATED");

        if(getView() == null) {
            return;
        }

        // The menu exists only in unlock mode.
        header = new HeaderActionButton(getView().findViewById(ViewIds.HEADER), "");
        if(numberEmpty) {
            header.setMenu(ResIdsSetTwo.PIN_MENU, this::onMenuItemSelected);
        }

        fingerprintView = getView().findViewById(ViewIds.FINGERPRINT_VIEW);
        // поиск контейнера для подсказок
        fingerprintContainer = getView().findViewById(ViewIds.FINGERPRINT_CONTAINER);

        pinKeypad = getView().findViewById(ViewIds.PIN_KEYPAD);
        // In unlock mode the main keypad checks the stored PIN; otherwise it collects the first
        // entry. The confirm keypad always feeds the first-entry handler, which compares with
        // firstPin once step is 2.
        pinKeypad.setOnReadyListener(numberEmpty ? confirmPinListener : firstPinListener);
        header.setLabelText(getString(numberEmpty ? StringIds.PIN_LABEL_SET : StringIds.PIN_LABEL_ENTER));
        pinKeypad.setPinSize(4);
        // The main keypad uses HIDDEN display in unlock mode and SHORT in set-PIN mode.
        pinKeypad.setDisplay(numberEmpty ? PinKeypadNew.DisplayMode.HIDDEN : PinKeypadNew.DisplayMode.SHORT);

        confirmPinKeypad = getView().findViewById(ViewIds.CONFIRM_PIN_KEYPAD);
        confirmPinKeypad.setOnReadyListener(firstPinListener);
        confirmPinKeypad.setPinSize(4);
        confirmPinKeypad.setDisplay(PinKeypadNew.DisplayMode.SHORT);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Queues a circular tip under key hsPinHelper and then asks the queue to show the next tip.
     * The tip points at the header button, or has a null target if the header is not built.
     */
    private void showFingerprintHint() {
        if (getContext() == null) {
            return;
        }

        final TipQueue tipQueue = getScreen();
        final TipConfig tipConfig =
                TipConfig.builder()
                        .setTarget(header == null ? null : header.getButton())
                        .setCircular(true)
                        .setOffset(0)
                        .setTextRes(StringIds.TIP_FINGERPRINT)
                        .setAlternateLayout(false)
                        .setKey("hsPinHelper")
                        .build();

        tipQueue.enqueue(tipConfig).showNext();
    }

    private PinFragmentListener listener;

    /**
     * Clears the old signal first, so an early return leaves nothing for onPause to cancel. It
     * returns without scanning when there is no context or host activity, biometrics are
     * unavailable, no fingerprints are enrolled, or no cipher is created. A BiometricException is
     * logged and also leaves the signal null. Otherwise the scan runs with the cipher as its
     * crypto object and reports to fingerprintCallback.
     */
    @SuppressLint("MissingPermission")
    private void startFingerprint() {
        cancellationSignal = null;

        if (getContext() == null || getHostActivity() == null || !BiometricAuth.isAvailable()) {
            return;
        }

        final FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);

        if (fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints()) {
            try {

                final Cipher cipher = BiometricAuth.createCipher();
                if (cipher == null) {
                    return;
                }

                final FingerprintAuthenticator fa = new FingerprintAuthenticator(getHostActivity());
                cancellationSignal = fa.authenticate(fingerprintManager, new FingerprintManager.CryptoObject(cipher), fingerprintCallback);

            } catch (BiometricException e) {
                ViewUtils.logThrowable(e);
            }
        }
    }
}
