/*
 * Stand-in for the outside HCE payment library bpc.billet.transport.bpclibrary.nfclibrary, which no
 * registry serves; not the real thing (see NfcService).
 */
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

/** The library's entry point: its status on this device and the card emulation switch. */
public class NfcPaymentLibrary {

    private final Context context;

    NfcPaymentLibrary(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 0 when the library can work here (the device emulates cards), 1 when it can't. */
    public int getStatus() {
        return NfcService.hceStatus(context);
    }

    public void initialize() {
        if (getStatus() != 0)
            throw new IllegalStateException("host card emulation is not available, status " + getStatus());
    }

    public void enableHce() {
        NfcService.setEnabled(context, true);
    }

    public void disableHce() {
        NfcService.setEnabled(context, false);
    }
}
