/*
 * Backs a list of Dash items. Row holders report select, delete and edit actions through the
 * interface this class implements, and the class passes each one to its own DashListener when one
 * is set. addDash and setDashes run their list changes on the main thread, calling them directly
 * there and posting them from any other thread.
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

import com.garratro.billet.clientv2.di.DashViewHolder;
import com.garratro.billet.commonlib.data.dto.Dash;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DashAdapter extends ArrayAdapter<Dash> implements com.garratro.billet.clientv2.di.DashListener {
    public interface DashListener {
        void onDashSelect(long id);

        void onDashDelete(long id);

        void onDashEdit(long id);
    }

    private final DashListener listener;

    public DashAdapter(Context context, DashListener listener) {
        super(context, R.layout.item_dash, new ArrayList<>());
        this.listener = listener;
    }

    /**
     * Uses equals-based lookup. An existing equal item is replaced at the same index, so an update
     * at index 2 stays at 2; an unknown item is appended.
     */
    private void updateDash(Dash dash) {
        int position = getPosition(dash);
        if (position == -1) {
            add(dash);
        } else {
            remove(dash);
            insert(dash, position);
        }
    }

    private void replaceAll(List<Dash> dashes) {
        clear();
        addAll(dashes);
    }

    /**
     * A refresh from a row reaches the outer listener as onDashSelect.
     */
    @Override
    public void onDashRefresh(long id) {
        if (listener != null) {
            listener.onDashSelect(id);
        }
    }

    @Override
    public void onDashDelete(long id) {
        if (listener != null) {
            listener.onDashDelete(id);
        }
    }

    @Override
    public void onDashEdit(long id) {
        if (listener != null) {
            listener.onDashEdit(id);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        DashViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_dash, parent, false);
            holder = new DashViewHolder(convertView, this);
        } else {
            holder = (DashViewHolder) convertView.getTag();
        }

        Dash dash = getItem(position);
        holder.bind(dash);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Null is ignored.
     */
    public void addDash(final Dash dash) {
        if (dash == null) return;
        Runnable r = () -> updateDash(dash);
        if (ViewUtils.isMainThread()) {
            r.run();
        } else {
            ViewUtils.runOnUiThread(r);
        }
    }

    public void removeDash(final Dash dash) {
        remove(dash);
    }

    public void setDashes(final List<Dash> dashes) {
        // Sorts the caller's list in place on the calling thread before any posting, so Dash must
        // be Comparable and the caller sees the new order.
        Collections.sort(dashes);
        Runnable replace = () -> replaceAll(dashes);
        if (ViewUtils.isMainThread()) {
            replace.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(replace);
        }
    }

}
