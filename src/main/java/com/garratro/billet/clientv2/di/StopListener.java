/*
 * Single callback receiving the Stop that was selected.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.Stop;

public interface StopListener {
    void onStopSelected(Stop stop);

}
