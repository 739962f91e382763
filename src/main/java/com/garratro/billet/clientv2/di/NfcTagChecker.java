/*
 * Exposes a boolean validity check and a method that takes an NfcTag to check.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface NfcTagChecker {
    boolean isTagValid();
    void checkTag(NfcTag nfcTag);

}
