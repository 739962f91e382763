/*
 * Tests ChartController's drill-down from a year of months to the days of one month, built as two
 * levels where the child filters by the value touched in its parent. Stored events are summed or
 * counted per column, and the tests read the resulting ColumnChartView out of the container it
 * replaces on each level change. The first test follows months, days, a touched day and back; the
 * second presses back and touches again while the swap animation is still running, and checks that
 * only one view remains.
 */
package com.garratro.billet.clientv2.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.chart.model.AggregateMode;
import com.garratro.billet.clientv2.chart.model.ChartStyle;
import com.garratro.billet.clientv2.chart.model.GroupingMode;
import com.garratro.billet.clientv2.chart.model.PeriodUnit;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.ClientSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ChartControllerTest {

    /**
     * Each event is dated at 10:00 UTC on the given day of the given year, with the same service
     * name, so only action, amount and date differ.
     */
    private static EventEntry event(long id, String action, double amount, int year, String monthDay) throws Exception {
        return EventEntry.fromJson(new JSONObject("{id:'" + id + "',action:'" + action + "',amount:" + amount
                + ",serviceName:'12',eventDate:'" + year + "-" + monthDay + "T10:00:00.000+00:00'}"), "");
    }

    /**
     * Each column here holds a single subcolumn, so the first value is the whole bar.
     */
    private static SubcolumnValue bar(ColumnChartView chart, int column) {
        return chart.getColumnChartData().getColumns().get(column).getValues().get(0);
    }

    private static float value(ColumnChartView chart, int column) {
        return bar(chart, column).getValue();
    }

    @Test
    public void monthsOfTheYearThenDaysOfTheTouchedMonth() throws Exception {
        ClientSettings.getInstance().selectCity("BG", "Sofia / София");
        // Events are dated in the current year, which the YEAR level shows; one event a year
        // earlier checks that the period bounds exclude it.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        App.getBoxStore().boxFor(EventEntry.class).removeAll();
        // January holds a debit of 2 and an authorization of 3; March holds debits of 4 and 1 plus
        // a credit of 50, all on the 5th; the year before holds a debit of 9.
        App.getBoxStore().boxFor(EventEntry.class).put(List.of(
                event(1, "DEBIT", 2.0, year, "01-10"), event(2, "AUTHORIZATION", 3.0, year, "01-20"),
                event(3, "DEBIT", 4.0, year, "03-05"), event(4, "DEBIT", 1.0, year, "03-05"),
                event(5, "CREDIT", 50.0, year, "03-05"), event(6, "DEBIT", 9.0, year - 1, "03-05")));

        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        List<List<EventEntry>> touched = new ArrayList<>();
        // built as the trips screen builds its drill-down: each level names the next as its child
        ChartController months = ChartController.newBuilder().setContainer(container)
                .setTitleView(new TextView(context)).setPeriodSelector(new PeriodSelector(context, null))
                .setTitle("Trips").setAggregate(AggregateMode.SUM).setGrouping(GroupingMode.MONTH)
                .setStyle(ChartStyle.COLUMN).setPeriodUnit(PeriodUnit.YEAR)
                .setChild(ChartController.newBuilder().setAggregate(AggregateMode.COUNT).setGrouping(GroupingMode.DAY)
                        .setStyle(ChartStyle.COLUMN).setPeriodUnit(PeriodUnit.MONTH).filterByParent()
                        .setOnEntriesSelected(touched::add).build())
                .build();

        // The level's chart view becomes the container's first child.
        months.show();
        ColumnChartView monthChart = (ColumnChartView) container.getChildAt(0);
        // every month of the year, rides and debits summed; credits and last year left out
        assertEquals(12, monthChart.getColumnChartData().getColumns().size());
        // January: 2 + 3, so authorizations are summed with debits.
        assertEquals(5.0f, value(monthChart, 0), 0);
        assertEquals(0.0f, value(monthChart, 1), 0);
        // March: 4 + 1 = 5; the credit of 50 and last year's 9 are not added.
        assertEquals(5.0f, value(monthChart, 2), 0);

        // Touching the March column hands over to the child level, which replaces the month view
        // in the container.
        monthChart.getOnValueTouchListener().onValueSelected(2, 0, bar(monthChart, 2));
        ColumnChartView dayChart = (ColumnChartView) container.getChildAt(0);
        // The day level has one column per day of March.
        assertEquals(31, dayChart.getColumnChartData().getColumns().size());
        // Column 4 is 5 March, where the COUNT aggregate gives 2 for the two debits; the credit on
        // the same day is not counted.
        assertEquals(2.0f, value(dayChart, 4), 0);
        // Column 9 is 10 March: the January event on the 10th is filtered out by the parent's
        // month.
        assertEquals(0.0f, value(dayChart, 9), 0);

        // Touching a day passes that day's entries to the listener as one list.
        dayChart.getOnValueTouchListener().onValueSelected(4, 0, bar(dayChart, 4));
        assertEquals(1, touched.size());
        // The two March 5 debits are the entries handed over.
        assertEquals(2, touched.get(0).size());

        // back from the days, once the swap animation has removed the month view: the month
        // level is rebuilt for the same year
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // handleBack returns true because a child level was showing and the month level takes its
        // place again.
        assertTrue(months.handleBack());
        // Read through the earlier reference, March still totals 5.
        assertEquals(5.0f, value(monthChart, 2), 0);
    }

    /**
     * Checks that a back followed at once by the same touch ends with the existing day view, not a
     * second copy, once animations finish.
     */
    @Test
    public void backAndTheMonthTouchedAgainAtOnceShowTheDays() throws Exception {
        ClientSettings.getInstance().selectCity("BG", "Sofia / София");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        App.getBoxStore().boxFor(EventEntry.class).removeAll();
        App.getBoxStore().boxFor(EventEntry.class).put(List.of(event(1, "DEBIT", 2.0, year, "03-05")));
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        ChartController months = ChartController.newBuilder().setContainer(container)
                .setTitleView(new TextView(context)).setPeriodSelector(new PeriodSelector(context, null))
                .setTitle("Trips").setAggregate(AggregateMode.SUM).setGrouping(GroupingMode.MONTH)
                .setStyle(ChartStyle.COLUMN).setPeriodUnit(PeriodUnit.YEAR)
                .setChild(ChartController.newBuilder().setAggregate(AggregateMode.COUNT).setGrouping(GroupingMode.DAY)
                        .setStyle(ChartStyle.COLUMN).setPeriodUnit(PeriodUnit.MONTH).filterByParent().build())
                .build();

        months.show();
        ColumnChartView monthChart = (ColumnChartView) container.getChildAt(0);
        monthChart.getOnValueTouchListener().onValueSelected(2, 0, bar(monthChart, 2));
        ColumnChartView dayChart = (ColumnChartView) container.getChildAt(0);
        // back and March again, each while the view before is still fading out
        assertTrue(months.handleBack());
        monthChart.getOnValueTouchListener().onValueSelected(2, 0, bar(monthChart, 2));
        // Letting the animations run out removes whichever views were fading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, container.getChildCount());
        // The surviving child is the same day view created by the first touch.
        assertEquals(dayChart, container.getChildAt(0));
    }
}
