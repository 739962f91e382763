/*
 * Extends BaseFragmentListener with reset and back-request callbacks.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface ResetView extends BaseFragmentListener {

    void onReset();

    void onBackRequested();
}
