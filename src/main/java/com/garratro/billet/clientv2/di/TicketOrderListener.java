/*
 * Callbacks for an order being seated or flagged on a TagSheetView, and for a tag being written.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface TicketOrderListener extends BaseFragmentListener {

  void onOrderSeated(TagSheetView sheet);

  void onTagWritten(NfcTag tag, String message, Boolean purchase);

  void onOrderFlagged(TagSheetView sheet, boolean entering);
}
