/*
 * Four callbacks, day, week, month and year, each receiving an account id; AccountViewHolder
 * routes its menu and transfer clicks through them.
 */
package com.garratro.billet.clientv2.di;

public interface ChartPeriodListener {
    void onDayChanged(long accountId);

    void onWeekChanged(long accountId);

    void onMonthChanged(long accountId);

    void onYearChanged(long accountId);
}
