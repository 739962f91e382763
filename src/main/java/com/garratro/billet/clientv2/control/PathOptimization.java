/*
 * Lists three route-optimization choices, each tying a title string and icon resource to a weight,
 * a factor and a limit that callers read through the getters. The values are fixed per constant:
 * weights rise from WALK to MONEY while limits fall from 20 to 2, and every factor is 1.
 */
package com.garratro.billet.clientv2.control;

import bg.dskmobile.citybydsk.R;

/**
 * Path optimization parameters.
 */
public enum PathOptimization {
    WALK(R.string.path_optimization_walk, R.drawable.ic_walk_24, 9e-6, 1, 20),
    TIME(R.string.path_optimization_time, R.drawable.ic_time_24, 2.5e-5, 1, 7),
    MONEY(R.string.path_optimization_money, R.drawable.ic_money_24, 4.9000000000000005e-5, 1, 2);

    private final int titleRes;
    private final int iconRes;
    private final double weight;
    private final int factor;
    private final int limit;

    PathOptimization(int titleRes, int iconRes, double weight, int factor, int limit) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.weight = weight;
        this.factor = factor;
        this.limit = limit;
    }

    public double getWeight() {
        return weight;
    }

    public int getFactor() {
        return factor;
    }

    public int getLimit() {
        return limit;
    }
}
