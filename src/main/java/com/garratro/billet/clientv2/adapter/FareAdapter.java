/*
 * Backs a list of Fare items whose row holders report a chosen fare back through onFareSelected,
 * which passes it on to the selection listener when one is set. The row padding is computed once,
 * as 8 dp in pixels, and shared by all holders.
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

import com.garratro.billet.clientv2.di.FareListener;
import com.garratro.billet.clientv2.di.FareSelectionListener;
import com.garratro.billet.clientv2.di.FareViewHolder;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class FareAdapter extends ArrayAdapter<Fare> implements FareListener {
    /**
     * May be null; onFareSelected then does nothing.
     */
    private FareSelectionListener listener;

    private int padding;

    public FareAdapter(Context context, FareSelectionListener listener) {
        super(context, R.layout.item_account, new ArrayList<>());
        this.listener = listener;
        padding = ViewUtils.dpToPx(App.getContext(), 8);
    }

    private void replaceAll(List<Fare> fares) {
        clear();
        addAll(fares);
    }

    @Override
    public void onFareSelected(Fare fare) {
        if (listener != null) {
            listener.onFareChosen(fare);
        }
    }

    /**
     * Always posts to the main looper, even when already on the main thread, so the contents
     * change only after the current message finishes.
     */
    public void setFares(final List<Fare> fares) {
        Runnable replace = () -> replaceAll(fares);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(replace);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        FareViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_fare, parent, false);
            holder = new FareViewHolder(convertView, this, padding);
        } else {
            holder = (FareViewHolder) convertView.getTag();
        }

        Fare fare = getItem(position);
        // A null item leaves the holder as it was last bound.
        if (fare != null) {
            holder.bind(fare);
        }
        convertView.setTag(holder);
        return convertView;
    }

}
