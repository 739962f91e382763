package com.garratro.billet.clientv2.uzdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.charts.SubcolumnValue;
import com.google.gson.Gson;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class DrillDownChartTest {

    private static String totals(long bankPaid, long cashPaid) {
        return "bankCard:{paidCount:" + bankPaid + ",paidSum:0,notPaidCount:1},byCash:{paidCount:" + cashPaid
                + ",paidSum:0,notPaidCount:0},transportCard:{paidCount:0,paidSum:0,notPaidCount:0},"
                + "undefined:{paidCount:0,paidSum:0,notPaidCount:0}";
    }

    @Test
    public void paidCountsScaleBelowAHundredAndATouchedRouteOpensItsBuses() {
        Root root = new Gson().fromJson("{eventCountSet:["
                + "{objectType:'Route',objectName:'R1'," + totals(1200, 34) + ",eventCountSet:["
                + "{objectType:'Bus',objectName:'B7'," + totals(1200, 34) + "}]},"
                + "{objectType:'Route',objectName:'R2'," + totals(5, 0) + "}]}", Root.class);
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView breadcrumb = new TextView(RuntimeEnvironment.getApplication());
        DrillDownChart chart = new DrillDownChart(root, container, DrillDownChart.AggregationType.COUNT_PAID, breadcrumb);

        chart.refresh();
        ColumnChartView view = (ColumnChartView) container.getChildAt(0);
        ColumnChartData data = view.getColumnChartData();
        assertEquals(2, data.getColumns().size());
        // 1234 paid rides at most: the bars are drawn in hundreds, and the axis says so
        Column first = data.getColumns().get(0);
        SubcolumnValue r1 = (SubcolumnValue) first.getValues().get(0);
        data.finish();
        assertEquals(12.34f, r1.getValue(), 1e-4f);
        assertEquals(0.05f, data.getColumns().get(1).getValues().get(0).getValue(), 1e-4f);
        assertEquals(RuntimeEnvironment.getApplication().getString(
                DrillDownChart.AggregationType.COUNT_PAID.getLabelRes()) + " x 100", data.getAxisYLeft().getName());
        assertEquals(root.eventCountSet, DashboardStore.getInstance().eventCountSets);

        // touching R2 (no children) stays; touching R1 drills down to its buses
        view.getOnValueTouchListener().onValueSelected(1, 0, data.getColumns().get(1).getValues().get(0));
        assertEquals("", breadcrumb.getText().toString());
        view.getOnValueTouchListener().onValueSelected(0, 0, r1);
        assertEquals("Route: R1", breadcrumb.getText().toString());
        assertSame(root.eventCountSet.get(0).eventCountSet, DashboardStore.getInstance().eventCountSets);
    }
}
