/*
 * Extends BaseFragmentListener with a single callback taking an Account and a double balance.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface AccountBalanceListener extends BaseFragmentListener {
    void onBalanceChanged(Account account, double balance);

}
