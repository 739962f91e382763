/*
 * Single callback receiving a Fare; FareViewHolder calls it when its container is clicked.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.Fare;

public interface FareListener {
    void onFareSelected(Fare fare);
}
