/*
 * Extends BaseFragmentListener with callbacks for a selected NfcTag and for cancellation.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface NfcTagEventListener extends BaseFragmentListener {

    void onNfcTagSelected(NfcTag nfcTag);

    void onCancel();
}
