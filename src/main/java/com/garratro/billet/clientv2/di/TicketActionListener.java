/*
 * Callbacks for an order being tagged, optionally for an inspector, or untagged with an NfcTag,
 * and for a tag being paired.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface TicketActionListener extends BaseFragmentListener {

  void onOrderTagged(AccountActions orderActions, NfcTag tag, boolean forInspector);

  void onOrderUntagged(AccountActions orderActions, NfcTag tag);

  void onTagPaired(NfcTag tag, String message, Boolean purchase);
}
