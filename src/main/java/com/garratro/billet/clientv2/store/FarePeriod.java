/*
 * Six fare periods, each pairing a string resource for its display label with a text code;
 * getLabels turns every label into text through a Context.
 */
package com.garratro.billet.clientv2.store;

import android.content.Context;

import bg.dskmobile.citybydsk.R;

import java.util.ArrayList;
import java.util.List;

public enum FarePeriod {
    DAY_ONE_WAY(R.string.moja_bus_fare_day_one,"one_way"),
    DAY_BOTH_WAYS(R.string.moja_bus_fare_day_both,"both_ways"),
    WEEK_ONE_WAY(R.string.moja_bus_fare_week_one,"weekly_one_way"),
    WEEK_BOTH_WAYS(R.string.moja_bus_fare_week_both,"weekly_both_ways"),
    MONTH_ONE_WAY(R.string.moja_bus_fare_month_one,"monthly_one_way"),
    MONTH_BOTH_WAYS(R.string.moja_bus_fare_month_both,"monthly_both_ways");

    private final int labelId;
    private final String code;

    FarePeriod(int labelId,String code){
        this.labelId=labelId;
        this.code=code;
    }

    /**
     * Labels come out in declaration order, so position i in the list matches values()[i], and a
     * spinner filled from it lines up with the enum.
     */
    public static List<String> getLabels(Context context){
        List<String> list = new ArrayList<>();
        for(FarePeriod o:values()){
            list.add(context.getString(o.getLabelId()));
        }
     return list;
    }

    public int getLabelId() {
        return labelId;
    }
}
