/*
 * Renders Account items as item_account rows, each with a rounded, bordered background that is
 * built once per account id and then reused from a cache. Each row keeps an AccountViewHolder in
 * its tag, so recycled rows reuse it. The public *Async methods move list changes onto the main
 * looper. The period callbacks forward each value to the AccountTimeCallbacks given at
 * construction.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.AccountTimeCallbacks;
import com.garratro.billet.clientv2.di.AccountViewHolder;
import com.garratro.billet.clientv2.di.ChartPeriodListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class AccountAdapter extends ArrayAdapter<Account> implements ChartPeriodListener {

    private int[] colors = {
            Color.parseColor("#C3D831"),
            Color.parseColor("#EE5434"),
            Color.parseColor("#1DB35A"),
            Color.parseColor("#60CAE4"),
            Color.parseColor("#FAF128"),
            Color.parseColor("#D48BB9"),
            Color.parseColor("#FDBC56")
    };

    private AccountTimeCallbacks busListener;
    private int colorIndex = 0;
    private int padding;
    /**
     * Keyed by account id. Entries are only added here, never replaced or removed, so an id keeps
     * the fill chosen at its first build.
     */
    private LongSparseArray<GradientDrawable> drawableCache;

    public AccountAdapter(Context context, AccountTimeCallbacks busListener, ArrayList<Account> list) {
        super(context, R.layout.item_account, list);
        this.busListener = busListener;
        drawableCache = new LongSparseArray<>();
        padding = ViewUtils.dpToPx(App.getContext(), 8);
    }

    /**
     * Balances under 0.000001, including zero and negatives, get a light grey fill and all others
     * get white: 0.0 gives grey and 0.01 gives white. The border is 1dp in the settings' primary
     * dark color.
     */
    private GradientDrawable buildBackground(Account acc) {
        if (drawableCache.get(acc.getId()) == null) {
            new Random();
            int color = acc.getBalance() < 0.000001 ? Color.rgb(245, 245, 245) : Color.WHITE;
            int borderWidth = ViewUtils.dpToPx(getContext(), 1);
            float corner = ViewUtils.dpToPx(getContext(), 12);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.RECTANGLE);
            // There are eight values because each of the four corners takes an x and a y radius.
            g.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
            g.setColor(color);
            g.setStroke(borderWidth, ClientSettings.getInstance().getPrimaryDarkColor());
            drawableCache.put(acc.getId(), g);
        }
        return drawableCache.get(acc.getId());
    }

    private void addAccount(Account a) {
        add(a);
        notifyDataSetChanged();
    }

    private void removeAccount(Account a) {
        remove(a);
        notifyDataSetChanged();
    }

    /**
     * No explicit notify is needed here, because clear and addAll already notify while
     * ArrayAdapter's notify-on-change is enabled, which is its default.
     */
    private void replaceAll(List l) {
        clear();
        addAll(l);
    }

    /**
     * getPosition matches by equals and gives -1 when the account is absent, which ends the call
     * quietly. Otherwise five fields are copied onto the existing entry, which keeps its place and
     * identity.
     */
    private void updateAccount(Account a) {
        int index = getPosition(a);
        Account old = index >= 0 ? getItem(index) : null;
        if (old == null) return;
        old.setName(a.getName());
        old.setValid(a.isValid());
        old.setCurrency(a.getCurrency());
        old.setCurrent(a.isCurrent());
        old.setBalance(a.getBalance());
        notifyDataSetChanged();
    }

    /**
     * The four period callbacks pass their value unchanged to four different listener methods: day
     * to onStartTime, week to onEndTime, month to onSelected and year to onDuration.
     */
    @Override
    public void onDayChanged(long arg) {
        busListener.onStartTime(arg);
    }

    @Override
    public void onWeekChanged(long arg) {
        busListener.onEndTime(arg);
    }

    @Override
    public void onMonthChanged(long arg) {
        busListener.onSelected(arg);
    }

    @Override
    public void onYearChanged(long arg) {
        busListener.onDuration(arg);
    }

    /**
     * A null item leaves a recycled row showing its previous background and contents.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        AccountViewHolder vh;
        if (convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_account, parent, false);
            vh = new AccountViewHolder(v, this, padding);
        } else {
            v = convertView;
            vh = (AccountViewHolder) convertView.getTag();
        }
        Account a = getItem(position);
        if (a != null) {
            v.setBackground(buildBackground(a));
            vh.bind(a);
        }
        v.setTag(vh);
        return v;
    }

    /**
     * This posts even when called from the main thread, so the add runs after the current message
     * rather than before this method returns.
     */
    public void addAccountAsync(Account a) {
        Runnable r = () -> addAccount(a);
        Handler h = new Handler(Looper.getMainLooper());
        h.post(r);
    }

    /**
     * Runs at once when already on the main thread and otherwise posts to it; replaceAllAsync and
     * updateAccountAsync follow the same pattern.
     */
    public void removeAccountAsync(Account a) {
        Runnable r = () -> removeAccount(a);
        if (ViewUtils.isMainThread()) {
            r.run();
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(r);
        }
    }

    public void replaceAllAsync(List<Account> l) {
        Runnable r = () -> replaceAll(l);
        if (ViewUtils.isMainThread()) {
            r.run();
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(r);
        }
    }

    public void updateAccountAsync(Account a) {
        Runnable r = () -> updateAccount(a);
        if (ViewUtils.isMainThread()) {
            r.run();
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(r);
        }
    }
}
