package com.garratro.billet.commonlib.charts;

/**
 * hellocharts' axis tick; the app also creates one empty (value 0) and sets the value after.
 */
public class AxisValue extends lecho.lib.hellocharts.model.AxisValue {

    public AxisValue() {
        super(0);
    }

    public AxisValue(float value) {
        super(value);
    }

    @Override
    public AxisValue setValue(float value) {
        super.setValue(value);
        return this;
    }

    @Override
    public AxisValue setLabel(String label) {
        super.setLabel(label);
        return this;
    }
}
