/*
 * Contract that shows an Account and sets enabled, visible and selected states from boolean flags.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.Account;

public interface AccountActions {
    void showAccount(Account account);

    void setEnabledState(boolean primary);

    void setVisibleState(boolean visible);

    void setSelectedState(boolean primary);

}
