/*
 * Lists the ways chart data can be grouped, each constant carrying the string resource id of its
 * display label, read back through getLabelRes.
 */
package com.garratro.billet.clientv2.chart.model;

import bg.dskmobile.citybydsk.R;

/**
 * Grouping selector.
 */
public enum GroupingMode {
    ROUTE(R.string.chart_grouping_route),
    TRANSPORT(R.string.chart_grouping_transport),
    FARE(R.string.chart_grouping_fare),
    MONTH(R.string.chart_grouping_month),
    DAY(R.string.chart_grouping_day);

    private int labelRes;

    GroupingMode(int labelRes) {
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

}
