package com.garratro.billet.commonlib.charts;

/**
 * hellocharts' column segment with what the app's charts call beyond it: the group maximum, a
 * start value the segment animates from to its target, and the data object it stands for.
 */
public class SubcolumnValue extends lecho.lib.hellocharts.model.SubcolumnValue {

    private double maxValue;
    private Object data;

    public SubcolumnValue() {
        super();
    }

    public SubcolumnValue(float value) {
        super(value);
    }

    /**
     * The largest value among the segment's siblings.
     */
    public SubcolumnValue setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * The value shown before the data animation moves it to the target.
     */
    public SubcolumnValue setStartValue(double value) {
        setValue((float) value);
        return this;
    }

    public SubcolumnValue setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return data;
    }

    @Override
    public SubcolumnValue setValue(float value) {
        super.setValue(value);
        return this;
    }

    @Override
    public SubcolumnValue setTarget(float target) {
        super.setTarget(target);
        return this;
    }

    @Override
    public SubcolumnValue setColor(int color) {
        super.setColor(color);
        return this;
    }

    @Override
    public SubcolumnValue setLabel(String label) {
        super.setLabel(label);
        return this;
    }
}
