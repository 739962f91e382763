package com.garratro.billet.clientv2.chart.model;

/**
 * Aggregation selector (count or sum).
 */
public enum AggregateMode {
    /**
     * COUNT and SUM are the only two aggregation choices.
     */
    COUNT,
    SUM
}
