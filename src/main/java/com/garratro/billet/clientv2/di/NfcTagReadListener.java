/*
 * Callback contract, built on the shared fragment listener, that delivers an NfcTag once it has
 * been read.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface NfcTagReadListener extends BaseFragmentListener {

    void onNfcTagRead(NfcTag tag);

}
