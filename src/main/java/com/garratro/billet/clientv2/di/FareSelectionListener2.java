/*
 * Fragment callback reporting a chosen Fare together with the iso string and the vehicle and tag
 * accounts.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;

public interface FareSelectionListener2 extends BaseFragmentListener {
    void onFareSelected(String iso, Account vehicle, Account selectedTag, Fare selectedFare);
}
