/*
 * Stand-in for the outside HCE payment library bpc.billet.transport.bpclibrary.nfclibrary, which no
 * registry serves; not the real thing (see NfcService).
 */
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

public class HceEngineFactory {

    private HceEngineFactory() {
    }

    public static HceEngine create(Context context) {
        return new HceEngine(context);
    }
}
