/*
 * Period granularities from year down to day, each holding a final string resource id for its
 * label, exposed through getLabelRes.
 */
package com.garratro.billet.clientv2.chart.model;

import bg.dskmobile.citybydsk.R;

/**
 * Period granularity.
 */
public enum PeriodUnit {
    YEAR(R.string.period_year),
    QUARTER(R.string.period_quarter),
    MONTH(R.string.period_month),
    WEEK(R.string.period_week),
    DAY(R.string.period_day);

    private final int labelRes;

    PeriodUnit(int labelRes) {
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
