package com.garratro.billet.commonlib.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * hellocharts' column chart data, with the label setters under the names the app calls.
 */
public class ColumnChartData extends lecho.lib.hellocharts.model.ColumnChartData {

    public ColumnChartData(List<? extends lecho.lib.hellocharts.model.Column> columns) {
        super(new ArrayList<>(columns));
    }

    public void setValueLabelsTextSize(int size) {
        setValueLabelTextSize(size);
    }

    public void setLabelsTextSize(int size) {
        setValueLabelTextSize(size);
    }

    public void setLabelsTextColor(int color) {
        setValueLabelsTextColor(color);
    }

    /**
     * Value labels on or off for every column.
     */
    public void setHasLabels(boolean hasLabels) {
        for (lecho.lib.hellocharts.model.Column column : getColumns()) {
            column.setHasLabels(hasLabels);
        }
    }
}
