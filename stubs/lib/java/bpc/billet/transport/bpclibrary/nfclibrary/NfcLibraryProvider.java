/*
 * Stand-in for the outside HCE payment library bpc.billet.transport.bpclibrary.nfclibrary, which no
 * registry serves; not the real thing (see NfcService).
 */
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

public class NfcLibraryProvider {

    private NfcLibraryProvider() {
    }

    public static NfcPaymentLibrary getInstance(Context context) {
        return new NfcPaymentLibrary(context);
    }
}
