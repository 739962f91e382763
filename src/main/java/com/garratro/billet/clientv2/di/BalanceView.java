/*
 * Extends BaseFragmentListener with callbacks for toggling beacons, an appeal by event id,
 * required login and ending the session.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface BalanceView extends BaseFragmentListener {

    void onBeaconsToggled(boolean enabled);

    void onAppealRequested(long eventId);

    void onLoginRequired();

    void endSession();
}
