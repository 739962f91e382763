package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.base.BaseFragmentListener;

public interface ResetView extends BaseFragmentListener {

    void onReset();

    void onBackRequested();
}
