/*
 * Quick period choices, each tied to a string resource; the static helpers turn the constants into
 * localized labels in declaration order and map a shown label back to its constant.
 */
package com.garratro.billet.clientv2.chart.model;

import android.content.Context;

import bg.dskmobile.citybydsk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick period presets with their label resources.
 */
public enum PeriodPreset {
    LAST_30_DAYS(R.string.period_last_30),
    LAST_7_DAYS(R.string.period_last_7),
    TODAY(R.string.period_last_today);
    private int labelRes;

    PeriodPreset(int labelRes) {
        this.labelRes = labelRes;
    }

    /**
     * Compares against each label resolved in the current locale, so text from another locale or
     * an unknown label returns null rather than throwing.
     */
    public static PeriodPreset fromLocalizedLabel(Context context, String label) {
        for (PeriodPreset item : values()) {
            if (context.getString(item.getLabelRes()).equals(label)) {
                return item;
            }
        }
        return null;
    }

    public static List<String> getLocalizedLabels(Context context) {
        List<String> labels = new ArrayList<>();
        for (PeriodPreset item : values()) {
            labels.add(context.getString(item.getLabelRes()));
        }
        return labels;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
