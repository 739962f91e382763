/*
 * Stand-in for the outside HCE payment library bpc.billet.transport.bpclibrary.nfclibrary, which no
 * registry serves; not the real thing. The phone's NFC controller and the validator are devices and
 * are not rebuilt: simulateTap stands for a terminal's tap and sends the broadcasts that the app's
 * HceStateReceiver listens for. The library's state (token, result receiver, on/off) is kept in the
 * app's own preferences file "bpc.billet.transport.bpclibrary.nfclibrary".
 */
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * The card emulation service that answers a payment terminal with the token last handed in through
 * TokenBroadcastReceiver, while it is enabled.
 */
public class NfcService {

    static final String ACTION_DEBUG = "bpc.billet.transport.bpclibrary.nfclibrary.action.DEBUG";
    static final String ACTION_PAYMENT_STATE = "bpc.billet.transport.bpclibrary.nfclibrary.action.PAYMENT_STATE";
    static final String ACTION_PAYMENT_EVENT = "bpc.billet.transport.bpclibrary.nfclibrary.action.PAYMENT_EVENT";

    // payment states, as HceStateReceiver reads them
    static final int PAYMENT_READ_DATA_OK = 16;
    static final int PAYMENT_DETECTED = 20;
    static final int PAYMENT_DATA_SEND_SUCCESS = 22;
    static final int PAYMENT_DATA_MUST_BE_UPDATED_AGAIN = 25;

    static final String KEY_TOKEN = "token";
    static final String KEY_RECEIVER = "cn";
    static final String KEY_ENABLED = "enabled";

    private final Context context;

    NfcService(Context context) {
        this.context = context.getApplicationContext();
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("bpc.billet.transport.bpclibrary.nfclibrary", Context.MODE_PRIVATE);
    }

    /** 0 when the device can emulate a card, 1 when it can't. */
    static int hceStatus(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION) ? 0 : 1;
    }

    static void setEnabled(Context context, boolean enabled) {
        state(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** Back to the starting state: not answering terminals. The token stays. */
    public void reset() {
        setEnabled(context, false);
    }

    public void enable() {
        setEnabled(context, true);
    }

    public void disable() {
        setEnabled(context, false);
    }

    /**
     * A payment terminal's tap (for tests and the start command): the terminal reads the token and
     * answers with eventCode (the validator's verdict, 0 = passed). Sends the PAYMENT_STATE and
     * PAYMENT_EVENT broadcasts the library sends on a device. Returns the token the terminal read,
     * or null when nothing answered it (service off or no card emulation) or no token is held.
     */
    public String simulateTap(int eventCode) {
        SharedPreferences state = state(context);
        if (!state.getBoolean(KEY_ENABLED, false) || hceStatus(context) != 0)
            return null;
        send(new Intent(ACTION_DEBUG).putExtra("PAYMENT_EVENT_DEBUG", "terminal field detected"));
        sendState(PAYMENT_DETECTED);
        String token = state.getString(KEY_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            sendState(PAYMENT_DATA_MUST_BE_UPDATED_AGAIN);
            return null;
        }
        sendState(PAYMENT_READ_DATA_OK);
        sendState(PAYMENT_DATA_SEND_SUCCESS);
        send(new Intent(ACTION_PAYMENT_EVENT).putExtra("PAYMENT_EVENT_DATA_KEY", eventCode));
        return token;
    }

    private void sendState(int state) {
        send(new Intent(ACTION_PAYMENT_STATE).putExtra("PAYMENT_STATE_DATA_KEY", state));
    }

    /** To the receiver the app named with the token ("package;class"), else within the app. */
    private void send(Intent intent) {
        String receiver = state(context).getString(KEY_RECEIVER, null);
        String[] parts = receiver == null ? new String[0] : receiver.split(";", 2);
        if (parts.length == 2)
            intent.setComponent(new ComponentName(parts[0], parts[1]));
        else
            intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
