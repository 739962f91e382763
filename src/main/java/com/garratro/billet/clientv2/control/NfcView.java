/*
 * Runs an NFC payment panel that opens, waits for a payment result and closes. startService checks
 * device readiness, stores the token and animates the container open. Only an uncancelled
 * expansion activates the session: it wires the close button, arms a 60 s auto-close, registers
 * with a PaymentResultSubscriber, hands the token to AlarmReceiver and shows a prompt.
 * onHeightMeasured and onExpandChanged report results by swapping the logo, vibrating and showing
 * a message, and resultShown keeps only the first final result. setServiceEnabled tears the
 * session down and collapses the panel, while stopService drops every view reference so later
 * calls return early.
 */
package com.garratro.billet.clientv2.control;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import bpc.billet.transport.bpclibrary.nfclibrary.HceEngine;
import bpc.billet.transport.bpclibrary.nfclibrary.HceEngineFactory;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.devicesecurity.NfcUtils;
import com.garratro.billet.clientv2.devicesecurity.ScreenLockUtils;
import com.garratro.billet.clientv2.di.MainActivityHolder;
import com.garratro.billet.clientv2.di.ExpandListener;
import com.garratro.billet.clientv2.di.ServiceController;
import com.garratro.billet.clientv2.service.AlarmReceiver;
import com.garratro.billet.clientv2.service.PaymentResultSubscriber;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Logic for NFC scan screen.
 */
public class NfcView implements ServiceController, ExpandListener {
    /**
     * Each array is a waveform passed with repeat index -1, so it plays once: the first entry is
     * the delay before vibrating, then on and off times alternate in ms. For example, FAIL_HARD
     * vibrates at once for 250 ms, pauses 250 ms, then vibrates 500 ms.
     */
    private enum VibrationPattern {
        SUCCESS(new long[] { 0, 1000 }),
        FAIL_SOFT(new long[] { 0, 250 }),
        FAIL_HARD(new long[] { 0, 250, 250, 500 });

        private final long[] pattern;

        VibrationPattern(long[] pattern) {
            this.pattern = pattern;
        }

        long[] getPattern() {
            return pattern;
        }
    }

    private MainActivityHolder callback;

    private RelativeLayout container;
    private ImageView logoView;
    private ImageView logoRedView;
    private ImageView logoGreenView;
    private TextView closeButton;
    private TextView errorText;
    private HceEngine nfcReader = null;
    /**
     * Set by startService and restored to this same initial value on every setServiceEnabled call.
     */
    private String lastToken = "123=";
    /**
     * True only between a completed expansion and the next setServiceEnabled call; isRunning
     * reports it.
     */
    private boolean active = false;

    /**
     * Main-looper handler for the auto-close; scheduleTimeout discards it and makes a new one each
     * time, so at most one timeout is pending.
     */
    private Handler handler = null;
    private AnimatorSet logoAnimator = null;
    private ValueAnimator timeoutAnimator = null;
    /**
     * Once set, it blocks further messages and result callbacks until the next startService resets
     * it.
     */
    private boolean resultShown = false;

    /**
     * A single instance, so that removeCallbacks in showMessage can find and cancel a hide that is
     * already pending.
     */
    private final Runnable hideErrorTextRunnable = this::hideErrorText;

    PaymentResultSubscriber alarmService;

    /**
     * Looks up all panel views from rootView, then creates and initialises the engine. A non-zero
     * init code is only audited and logged; construction still completes.
     */
    public NfcView(View rootView, MainActivityHolder callback) {
        this.callback = callback;

        container = rootView.findViewById(R.id.f_tags_nfc_container);
        closeButton = rootView.findViewById(R.id.c_nfc_close);
        logoView = rootView.findViewById(R.id.c_nfc_logo);
        logoRedView = rootView.findViewById(R.id.c_nfc_logo_red);
        logoGreenView = rootView.findViewById(R.id.c_nfc_logo_green);
        errorText = rootView.findViewById(R.id.c_nfc_error);

        if (nfcReader == null)
            nfcReader = HceEngineFactory.create(App.getContext());

        int code = nfcReader.init();
        if (code != 0) { // 0 - ok
            String msg = "HCE INIT ERROR CODE: " + code;
            AuditEvent.logEvent("nfc", msg);
            ViewUtils.log(msg);
        }
    }

    private void hideErrorText() {
        ViewUtils.setViewVisibility(errorText, View.INVISIBLE);
    }

    /**
     * Inflates the animator set on first use and then reuses it, retargeting it to whichever logo
     * is passed.
     */
    private void playLogoAnimation(ImageView logo) {
        if (logo == null)
            return;

        if (logoAnimator == null)
            logoAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(container.getContext(), R.animator.nfc_logo_anim);

        logoAnimator.setTarget(logo);
        logoAnimator.start();
    }

    private void playRedLogoAnimation() {
        playLogoAnimation(logoRedView);
    }

    private void playGreenLogoAnimation() {
        playLogoAnimation(logoGreenView);
    }

    /**
     * Returns without vibrating once stopService has released the container. Below Android O it
     * uses the legacy long[] call; from O on it wraps the same pattern in a VibrationEffect.
     */
    private void vibrate(VibrationPattern pattern) {
        if (container == null || container.getContext() == null)
            return;

        Vibrator vibrator = (Vibrator) container.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    vibrator.vibrate(pattern.getPattern(), -1);
                else
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern.getPattern(), -1));
        }
    }

    /**
     * Ignored after a final result. With persist, the duration becomes the auto-close delay for
     * the whole panel and the text stays up. Without persist, only the text hides after the
     * duration. A duration of 0 leaves the text visible. For example, onExpandChanged(false)
     * passes 3000 without persist: the text hides after 3 s and the panel stays open.
     */
    private void showMessage(int msgId, int duration, boolean persist) {
        if (errorText == null || resultShown)
            return;

        // Cancels a hide left over from an earlier message, so that timer cannot hide this new
        // text early.
        errorText.removeCallbacks(hideErrorTextRunnable);
        errorText.setText(msgId);
        ViewUtils.setViewVisibility(errorText, View.VISIBLE);

        if (duration > 0) {
            if (persist)
                scheduleTimeout(true, duration);
            else
                errorText.postDelayed(hideErrorTextRunnable, duration);
        }
    }

    /**
     * Timer target: it closes the panel with enabled false, which runs the collapse animation and
     * passes false to setDrawerEnabled.
     */
    private void hideAfterDelay() {
        setServiceEnabled(false);
    }

    /**
     * Every call first clears all pending callbacks, and mode false does nothing more. For
     * example, startService arms 60000 ms; a later persisted result replaces that with 3000 ms.
     */
    private void scheduleTimeout(boolean mode, long delay) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (mode) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::hideAfterDelay, delay);
        }
    }

    private void onCloseClicked(View v) {
        setServiceEnabled(false);
    }

    /**
     * Returns early after stopService, because container and callback are then null. If isNfcReady
     * fails (and has shown its dialog), the drawer is re-enabled and nothing opens. Otherwise the
     * token is stored, the views are reset and the expansion starts.
     */
    @Override
    public void startService(String token) {
        if (container == null || callback == null)
            return;

        if(!isNfcReady(container.getContext(), callback.getActivityMain())) {
            callback.setDrawerEnabled(true);
            return;
        }

        ViewUtils.log("NFC TOKEN received");
        lastToken = token;

        // Built once and reused for later sessions, so the listener below is attached only once.
        if (timeoutAnimator == null) {
            // The target height is 180 + 32 + 84 = 296 dp, converted to px, reached over 200 ms.
            timeoutAnimator = ValueAnimator.ofInt(0, ViewUtils.dpToPx(App.getContext(), 180 + 32 + 84));
            timeoutAnimator.setDuration(200).setInterpolator(new AccelerateInterpolator());
            timeoutAnimator.setRepeatCount(0);
            timeoutAnimator.addUpdateListener(this::expandContainer);
            timeoutAnimator.addListener(new Animator.AnimatorListener() {
                // Android calls onAnimationEnd after onAnimationCancel too. This flag stops a
                // cancelled expansion from activating the session.
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animator) {
                    cancelled = false;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (cancelled)
                        return;

                    if (closeButton != null) {
                        closeButton.setOnClickListener(NfcView.this::onCloseClicked);
                    }

                    scheduleTimeout(true, 60000L);

                    setServiceActive(true);

                    // The NFC service is enabled only when no instant-payment tag is set;
                    // setServiceEnabled makes the mirror check on close.
                    AlarmReceiver.sendTokenToHce(getLastToken());
                    if (AlarmReceiver.getInstantPaymentTag() == null) {
                        AlarmReceiver.setNfcServiceEnabled(true);
                    }
                    SecurePreferences.putBoolean2("clientv2_nfcViewActive", true);

                    playLogoAnimation(logoView);

                    active = true;

                    // The prompt hides after 2 s, but the panel stays open.
                    showMessage(R.string.nfc_msg_apply_phone, 2000, false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    cancelled = true;
                    if (container != null) {
                        // Snaps the panel to zero height, so a cancelled opening never leaves it
                        // half expanded.
                        container.getLayoutParams().height = 0;
                        container.requestLayout();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }

        // Each opening starts from the neutral logo with the message text hidden.
        logoView.setVisibility(View.VISIBLE);
        logoRedView.setVisibility(View.INVISIBLE);
        logoGreenView.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.INVISIBLE);

        timeoutAnimator.start();

        // Reopens result handling for this session.
        resultShown = false;
    }

    /**
     * Copies each animated pixel value into the container height and relays out.
     */
    private void expandContainer(ValueAnimator animation) {
        if (container == null)
            return;

        Integer value = (Integer)animation.getAnimatedValue();

        container.getLayoutParams().height = value;
        container.requestLayout();
    }

    private void collapseContainer(ValueAnimator animation) {
        if (container == null)
            return;

        Integer value = (Integer)animation.getAnimatedValue();

        container.getLayoutParams().height = value;
        container.requestLayout();
    }

    /**
     * The teardown steps run whatever enabled is. They cancel the timeout, either restore the
     * instant-payment token or disable the NFC service, clear the preference flag, cancel a
     * running expansion, unregister, and reset the token and active. The flag only sets the drawer
     * state and how the panel closes: it jumps to 0 height, or animates from 296 dp down to 0 over
     * 200 ms.
     */
    @Override
    public void setServiceEnabled(boolean enabled) {
        scheduleTimeout(false, 0);

        if (AlarmReceiver.getInstantPaymentTag() != null) {
            // When an instant-payment tag exists, the stored last QR value goes back to the engine
            // instead of the service being disabled.
            AlarmReceiver.sendTokenToHce(SecurePreferences.getString2("nfcIPLastQr"));
        } else {
            AlarmReceiver.setNfcServiceEnabled(false);
        }

        SecurePreferences.putBoolean2("clientv2_nfcViewActive", false);

        if (timeoutAnimator != null && timeoutAnimator.isRunning())
            timeoutAnimator.cancel();

        setServiceActive(false);

        lastToken = "123=";
        active = false;

        if (callback != null)
            callback.setDrawerEnabled(enabled);

        if (container == null)
            return;

        if (enabled) {
            container.getLayoutParams().height = 0;
            container.requestLayout();
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(ViewUtils.dpToPx(App.getContext(), 180 + 32 + 84), 0);

            valueAnimator.setDuration(200).setInterpolator(new AccelerateInterpolator());
            valueAnimator.setRepeatCount(0);
            valueAnimator.addUpdateListener(this::collapseContainer);
            valueAnimator.start();
        }
    }

    /**
     * Creates the subscriber on first use. When active is true it registers this object as the
     * controller; otherwise it unregisters.
     */
    private void setServiceActive(boolean active) {
        if(alarmService==null) alarmService=new PaymentResultSubscriber();
        if(active){
            alarmService.register(this);
        }else{
            alarmService.unregister();
        }
    }

    /**
     * Shows the green logo and a persisted message that closes the panel after 3 s, and vibrates
     * the SUCCESS pattern. Calls after a final result are ignored.
     */
    @Override
    public void onHeightMeasured(int msgId) {
        if (resultShown)
            return;

        ViewUtils.animateVisibility(logoView, View.INVISIBLE, null);
        ViewUtils.animateVisibility(logoGreenView, View.VISIBLE, this::playGreenLogoAnimation);

        showMessage(msgId, 3000, true);

        vibrate(VibrationPattern.SUCCESS);

        resultShown = true;
    }

    /**
     * After this runs, startService, showMessage and vibrate return early on the nulled fields.
     * The expansion is cancelled last; its cancel listener then finds container null and skips the
     * height reset.
     */
    @Override
    public void stopService() {
        setServiceActive(false);
        if (logoView != null && logoView.animate() != null)
            logoView.animate().cancel();

        scheduleTimeout(false, 0);
        logoView = logoRedView = logoGreenView = null;
        closeButton = null;
        errorText = null;
        container = null;
        callback = null;

        if (timeoutAnimator != null && timeoutAnimator.isRunning())
            timeoutAnimator.cancel();
    }

    @Override
    public boolean isRunning() {
        return active;
    }

    /**
     * When success is true, it shows the red logo, vibrates FAIL_HARD and persists the message
     * with a 3 s auto-close, ending the session. When false, it vibrates FAIL_SOFT and the message
     * hides after 3 s, and later results are still accepted.
     */
    @Override
    public void onExpandChanged(boolean success, int msgId) {
        if (resultShown)
            return;

        if (success) {
            ViewUtils.animateVisibility(logoView, View.INVISIBLE, null);
            ViewUtils.animateVisibility(logoRedView, View.VISIBLE, this::playRedLogoAnimation);

            vibrate(VibrationPattern.FAIL_HARD);
            showMessage(msgId, 3000, true);

            resultShown = true;
        } else {
            vibrate(VibrationPattern.FAIL_SOFT);
            showMessage(msgId, 3000, false);
        }
    }

    /**
     * The screen-lock check runs before the NFC check. The first failing check shows a dialog
     * whose button opens the matching settings screen, and the method returns false. Null
     * arguments return false without any dialog.
     */
    public static boolean isNfcReady(Context context, ActivityMain activity) {
        if (context == null || activity == null)
            return false;

        if(!ScreenLockUtils.isScreenLockSet(context)) {
            ViewUtils.showDialog(activity,
                    context.getString(R.string.f_tags_nfc_dlg_security_title),
                    context.getString(R.string.f_tags_nfc_dlg_security_msg),
                    context.getString(R.string.dlg_button_open_settings),
                    android.R.drawable.ic_dialog_info,
                    () -> activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)),
                    null);
            return false;
        }

        if(!NfcUtils.isNfcEnabled(context)) {
            ViewUtils.showDialog(activity,
                    context.getString(R.string.f_tags_nfc_dlg_enable_title),
                    context.getString(R.string.f_tags_nfc_dlg_enable_msg),
                    context.getString(R.string.dlg_button_open_settings),
                    android.R.drawable.ic_dialog_info,
                    () -> activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)),
                    null);
            return false;
        }

        return true;
    }

    public String getLastToken() {
        return lastToken;
    }
}
