/*
 * Stand-in for the outside HCE payment library bpc.billet.transport.bpclibrary.nfclibrary, which no
 * registry serves; not the real thing (see NfcService).
 */
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

/** The card emulation engine the in-app payment view starts with. */
public class HceEngine {

    private final Context context;

    HceEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 0 when the device can emulate a card, else a non-zero error code (1). */
    public int init() {
        return NfcService.hceStatus(context);
    }
}
