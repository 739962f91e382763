/*
 * Four callbacks, each receiving a single long: start time, end time, duration and selection.
 */
package com.garratro.billet.clientv2.di;

public interface AccountTimeCallbacks {
    void onStartTime(long startTime);

    void onEndTime(long timestamp);

    void onDuration(long value);

    void onSelected(long value);

}
