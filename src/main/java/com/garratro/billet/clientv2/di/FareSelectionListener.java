/*
 * Single callback receiving a chosen Fare, separate from FareListener's selection callback.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.Fare;

public interface FareSelectionListener {
    void onFareChosen(Fare fare);

}
