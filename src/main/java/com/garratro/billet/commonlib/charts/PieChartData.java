package com.garratro.billet.commonlib.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * hellocharts' pie chart data, with the label size setter under the name the app calls.
 */
public class PieChartData extends lecho.lib.hellocharts.model.PieChartData {

    public PieChartData(List<? extends lecho.lib.hellocharts.model.SliceValue> values) {
        super(new ArrayList<>(values));
    }

    public void setValueLabelsTextSize(int size) {
        setValueLabelTextSize(size);
    }
}
