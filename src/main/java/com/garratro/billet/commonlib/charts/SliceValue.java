package com.garratro.billet.commonlib.charts;

/**
 * hellocharts' pie slice, plus the group maximum the app's charts hand it.
 */
public class SliceValue extends lecho.lib.hellocharts.model.SliceValue {

    private double maxValue;

    /**
     * The largest value among the slice's siblings.
     */
    public SliceValue setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public double getMaxValue() {
        return maxValue;
    }
}
