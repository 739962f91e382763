package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface BalanceView extends BaseFragmentListener {

    void setLoading(boolean loading);

    void showBalance(long balance);

    void showEmpty();

    void hideProgress();
}
