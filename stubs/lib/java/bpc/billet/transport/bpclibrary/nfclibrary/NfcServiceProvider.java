/*
 * Stand-in for the outside HCE payment library bpc.billet.transport.bpclibrary.nfclibrary, which no
 * registry serves; not the real thing (see NfcService).
 */
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

public class NfcServiceProvider {

    private NfcServiceProvider() {
    }

    /** The card emulation service; null where the device can't emulate a card. */
    public static NfcService getService(Context context) {
        return NfcService.hceStatus(context) == 0 ? new NfcService(context) : null;
    }
}
