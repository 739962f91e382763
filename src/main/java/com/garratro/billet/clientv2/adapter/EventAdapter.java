/*
 * Shows a list of EventEntry rows, each built from the item_event layout and bound through a
 * TripEventViewHolder that reports clicks back to this adapter as an AccountMenuListener. The
 * adapter relays each click to the EventListener given at construction. setEvents replaces the
 * whole list on the UI thread.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.AccountMenuListener;
import com.garratro.billet.clientv2.di.EventListener;
import com.garratro.billet.clientv2.di.TripEventViewHolder;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class EventAdapter extends ArrayAdapter<EventEntry> implements AccountMenuListener {

    /**
     * May be null; every relay method checks it and drops the callback when it is absent.
     */
    private final EventListener presenter;

    public EventAdapter(Context context, EventListener presenter, ArrayList<EventEntry> events) {
        super(context, R.layout.item_event, events);
        this.presenter = presenter;
    }

    /**
     * Clearing and then adding all leaves the adapter holding exactly the new entries. By default
     * ArrayAdapter notifies the list view after each of these calls.
     */
    private void replaceItems(List<EventEntry> list) {
        clear();
        addAll(list);
    }

    @Override
    public void onEdit(long id) {
        if (presenter != null)
            presenter.onEventOpen(id);
    }

    @Override
    public void onDelete(long id) {
        if (presenter != null)
            presenter.onEventUpdate(id, null);
    }

    @Override
    public void onName(String name) {
        if (presenter != null)
            presenter.onEventFilter(name);
    }

    @Override
    public void onTransfer(long id) {
        if (presenter != null)
            presenter.onEventDelete(id);
    }

    public void setEvents(List<EventEntry> list) {
        // Posted to the UI thread because adapter data must change there, so background threads
        // can call this too.
        ViewUtils.runOnUiThread(() -> replaceItems(list));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TripEventViewHolder holder;

        // Rows are recycled: a fresh view gets a new holder, and a reused view brings back the
        // holder stored in its tag below.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_event, parent, false);

            holder = new TripEventViewHolder(view, this);
            // Interactivity is read from settings only when the holder is created, so a recycled
            // row keeps the value it had at creation.
            holder.setInteractive(ClientSettings.getInstance().isExtendedEvents());
        } else {
            holder = (TripEventViewHolder) view.getTag();
        }

        holder.bindEvent(getItem(position));

        view.setTag(holder);

        return view;
    }
}
