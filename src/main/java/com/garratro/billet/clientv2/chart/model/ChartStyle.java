/*
 * Two chart presentation choices, a pie chart or a column chart.
 */
package com.garratro.billet.clientv2.chart.model;

public enum ChartStyle {
    PIE,
    COLUMN
}
