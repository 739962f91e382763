package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.base.BaseFragmentListener;

public interface ConfirmView extends BaseFragmentListener {
    void onBackRequested();
}
