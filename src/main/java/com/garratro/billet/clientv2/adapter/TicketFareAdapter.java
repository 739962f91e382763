/*
 * Shows ticket fares in a list through TicketViewBinder rows, each built with this adapter as its
 * EmptyMarker and a shared padding. setTickets replaces the whole list on the main thread, running
 * right away when already there and posting otherwise.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.EmptyMarker;
import com.garratro.billet.clientv2.di.TicketViewBinder;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class TicketFareAdapter
        extends ArrayAdapter<Ticket>
        implements EmptyMarker
{

    /**
     * 8 dp in pixels, computed once from the application context and given to every row binder.
     */
    private final int padding;


    public TicketFareAdapter(Context context, ArrayList<Ticket> tickets) {
        super(context, R.layout.item_ticket_fare, tickets);

        padding = ViewUtils.dpToPx(App.getContext(), 8);
    }

    //region Set data

    private void replaceTickets(List<Ticket> tickets) {

        // clear comes first so a null list leaves the adapter empty instead of keeping old
        // tickets.
        clear();
        if (tickets != null) {
            addAll(tickets);
        }
    }

    /**
     * On a background thread the change is posted, so the adapter still shows the old tickets when
     * this returns.
     */
    public void setTickets(@Nullable final List<Ticket> tickets) {

        Runnable setter = () -> replaceTickets(tickets);

        if (ViewUtils.isMainThread()) {

            setter.run();

        } else {

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(setter);
        }
    }
    //endregion

    @NonNull
    @Override
    public View getView(int position,
                        @Nullable View convertView,
                        @NonNull ViewGroup parent)
    {
        TicketViewBinder holder;
        View root;

        if (convertView == null) {

            root = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_ticket_fare, parent, false);

            holder = new TicketViewBinder(root, this, padding);
            root.setTag(holder);

        } else {

            root = convertView;
            holder = (TicketViewBinder) root.getTag();
        }

        Ticket model = getItem(position);
        holder.bind(model);

        return root;
    }

}
