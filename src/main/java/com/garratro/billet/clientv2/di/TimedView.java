package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.base.BaseFragmentListener;

public interface TimedView extends BaseFragmentListener {
    void showTimer(long value);

    void onBackRequested();

    void onStop2();
}
