/*
 * Adapts FingerprintManager's authentication callbacks to the smaller FingerprintCallback
 * interface. authenticate stores the caller's callback, checks the USE_FINGERPRINT permission,
 * starts a scan and hands back the CancellationSignal that stops it. The system then calls the
 * four overrides, each of which logs and forwards to the stored callback. The callback field is
 * replaced on every authenticate call, so one instance only ever reports to the most recent
 * caller.
 */
package com.garratro.billet.commonlib.biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.utils.ViewUtils;

public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintCallback {
        void onSuccess();
        void onHelp(int id, String error);
        void onError(int id, String error);
        void onFailed();
    }

    private Context context;
    private FingerprintCallback callback;

    public FingerprintAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * Returns null without starting a scan, and without notifying the callback, when
     * USE_FINGERPRINT is not granted; otherwise returns the signal the caller cancels to stop
     * listening.
     */
    public CancellationSignal authenticate(FingerprintManager manager,
                                           FingerprintManager.CryptoObject cryptoObject,
                                           FingerprintCallback callback
    ) {
        // Stored before the permission check, so even a null return replaces the previous
        // callback.
        this.callback = callback;

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return null;

        CancellationSignal signal = new CancellationSignal();
        manager.authenticate(cryptoObject, signal, 0, this, null);

        return signal;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        ViewUtils.log("ON ERROR onAuthenticationError, id = " + errorCode);
        // An authentication error is final for this scan; no further callbacks follow for it.
        callback.onError(errorCode, errString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        ViewUtils.log("ON FAIL onAuthenticationFailed, id = " + "");
        // Called for a readable but unrecognized finger; the scan keeps running, so more callbacks
        // may follow.
        callback.onFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        ViewUtils.log("ON HELP onAuthenticationHelp, id = " + helpMsgId);
        callback.onHelp(helpMsgId, helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The AuthenticationResult, including its crypto object, is not passed on; the callback
        // only learns that it succeeded.
        callback.onSuccess();
    }
}
