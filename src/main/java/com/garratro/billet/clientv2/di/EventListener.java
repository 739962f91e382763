/*
 * Callbacks keyed by event id to open, delete or update with an EventEntry, plus filtering by
 * category string.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.EventEntry;

public interface EventListener {
    void onEventOpen(long eventId);

    void onEventDelete(long eventId);

    void onEventUpdate(long eventId, EventEntry eventEntry);

    void onEventFilter(String category);
}
