/*
 * Exposes a boolean lock query and a method that handles an NfcTag.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface NfcTagStateHandler {
    boolean isLocked();
    void handleTag(NfcTag nfcTag);

}
