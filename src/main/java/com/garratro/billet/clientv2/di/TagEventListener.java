/*
 * Listener contract with two boolean-flag callbacks and one that receives a selected NfcTag.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface TagEventListener {
    void onVisibilityChanged(boolean visible);
    void onStateChanged(boolean visible);

    void onTagSelected(NfcTag nfcTag);
}
