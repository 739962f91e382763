/*
 * Extends BaseFragmentListener with refresh and account-selection callbacks, plus onAccountNamed,
 * which takes a name and id and returns a boolean.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface AccountListener extends BaseFragmentListener {
    void onRefresh();

    void onAccountSelected(Account account);

    boolean onAccountNamed(String name, long id);
}
