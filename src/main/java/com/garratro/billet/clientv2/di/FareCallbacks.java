/*
 * Callbacks that hand over a TagEventListener when fares load, set a title, pass a selected NfcTag
 * and toggle a busy flag.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface FareCallbacks {
    void onFareLoaded(TagEventListener listener);

    void onTitle(String description);

    void onTagSelected(NfcTag nfcTag);

    void setBusy(boolean busy);
}
