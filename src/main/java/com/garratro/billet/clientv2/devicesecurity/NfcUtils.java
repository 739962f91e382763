/*
 * Reports NFC capability from a Context through the system NfcManager: whether host card emulation
 * is available and whether NFC is switched on, each returning false when the manager or default
 * adapter is absent.
 */
package com.garratro.billet.clientv2.devicesecurity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

public class NfcUtils {

    public static boolean isNfcHceSupported(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // A present adapter is not enough on its own; the package manager must also list the host
        // card emulation feature.
        return (manager != null) &&
                (manager.getDefaultAdapter() != null) &&
                context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }


    /**
     * @param context - context
     * @return if nfc is turned on
     */
    public static boolean isNfcEnabled(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (manager == null) {
            return false;
        }
        NfcAdapter adapter = manager.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

}
