package com.garratro.billet.commonlib.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * hellocharts' axis, built from the app's tick list.
 */
public class Axis extends lecho.lib.hellocharts.model.Axis {

    public Axis(List<? extends lecho.lib.hellocharts.model.AxisValue> values) {
        super(new ArrayList<>(values));
    }
}
