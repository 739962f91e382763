package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface TimedView extends BaseFragmentListener {
    void showTimer(long value);

    void onBackRequested();

    void onLoginRequired();
}
