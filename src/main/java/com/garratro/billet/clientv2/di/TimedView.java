/*
 * Extends BaseFragmentListener with callbacks for an appeal by event id, back requests and
 * required login.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface TimedView extends BaseFragmentListener {
    void onAppealRequested(long eventId);

    void onBackRequested();

    void onLoginRequired();
}
