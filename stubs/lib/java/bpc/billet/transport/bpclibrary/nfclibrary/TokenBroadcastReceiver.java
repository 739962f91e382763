/*
 * Stand-in for the outside HCE payment library bpc.billet.transport.bpclibrary.nfclibrary, which no
 * registry serves; not the real thing (see NfcService). The app addresses this receiver by name
 * (AlarmReceiver.sendTokenToHce); the manifest declares it, as the library's own manifest would.
 */
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the payment token the app hands in, and the receiver ("package;class") that gets the
 * payment broadcasts.
 */
public class TokenBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"bpc.billet.transport.bpclibrary.nfclibrary.TOKEN".equals(intent.getAction()))
            return;
        NfcService.state(context).edit()
                .putString(NfcService.KEY_TOKEN, intent.getStringExtra("token"))
                .putString(NfcService.KEY_RECEIVER, intent.getStringExtra("cn"))
                .apply();
    }
}
