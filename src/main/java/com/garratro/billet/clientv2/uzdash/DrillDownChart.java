/*
 * Draws a drill-down column chart over a tree of EventCountSet levels, keeping the path from the
 * root to the current level in a stack. Each refreshChart call charts the children of the top
 * entry: createChartView builds a ColumnChartView whose data comes from buildColumnData, and
 * zoomInChart or zoomOutChart swaps it in with an animation. Tapping a column pushes that column's
 * set through drillDown, but only when it has children, and redraws. Each redraw also updates the
 * breadcrumb text and publishes the current level's list to DashboardStore. setAggregation and
 * resetToRoot only change state, so the chart changes on the next refreshChart.
 */
package com.garratro.billet.clientv2.uzdash;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import lecho.lib.hellocharts.view.AbstractChartView;
import com.garratro.billet.commonlib.charts.Axis;
import com.garratro.billet.commonlib.charts.AxisValue;
import com.garratro.billet.commonlib.charts.Column;
import com.garratro.billet.commonlib.charts.ColumnChartData;
import com.garratro.billet.commonlib.charts.DataAnimation;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import com.garratro.billet.commonlib.charts.SubcolumnValue;
import lecho.lib.hellocharts.gesture.ZoomType;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DrillDownChart {
    /**
     * Path of drilled-into levels. The bottom entry is a nameless wrapper around the root list, so
     * the stack never holds fewer than one entry through the shown methods.
     */
    private Stack<EventCountSet> eventStack = new Stack<>();
    private ViewGroup container;
    private TextView breadcrumbView;
    /**
     * Chooses which number each column shows; read by buildColumnData on every redraw.
     */
    private AggregationType aggregation;

    /**
     * Period choices, each with a display label resource and a span in days, where PERIOD_TODAY
     * has a span of 0.
     */
    enum PeriodType {
        PERIOD_ALL(R.string.f_uzcard_period_all, 3650),
        PERIOD_QUARTER(R.string.f_uzcard_period_quarter, 90),
        PERIOD_MONTH(R.string.f_uzcard_period_month, 30),
        PERIOD_WEEK(R.string.f_uzcard_period_week, 7),
        PERIOD_TODAY(R.string.f_uzcard_period_today, 0);

        private int labelRes;
        private int days;

        PeriodType(int labelRes, int days) {
            this.labelRes = labelRes;
            this.days = days;
        }

        public int getDays() {
            return days;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Metrics a column can show, each with the label resource used as the Y axis name.
     */
    enum AggregationType {
        COUNT_PAID(R.string.f_uzcard_aggregation_count_paid),
        COUNT_UNPAID(R.string.f_uzcard_aggregation_count_unpaid),
        COUNT_TOTAL(R.string.f_uzcard_aggregation_count_all),
        COUNT_TOTAL_VS(R.string.f_uzcard_aggregation_count_all_vs),
        AMOUNT(R.string.f_uzcard_aggregation_amount);
        ;

        private int labelRes;

        AggregationType(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Wraps the root list in an empty EventCountSet, whose type and name are unset, so
     * refreshChart skips index 0 when building the breadcrumb. Nothing is drawn until refresh or
     * refreshChart is called.
     */
    public DrillDownChart(Root root, ViewGroup container, AggregationType type, TextView breadcrumbView) {
        EventCountSet dummyRoot = new EventCountSet();
        dummyRoot.eventCountSet = root.eventCountSet;
        eventStack.push(dummyRoot);
        this.container = container;
        this.breadcrumbView = breadcrumbView;
        this.aggregation = type;
    }

    /**
     * Forward transition: the new chart grows from half size and half opacity while the outgoing
     * chart grows to 1.5x, fades and is then removed. The outgoing chart is whatever is child 0
     * before the insert.
     */
    private void zoomInChart(AbstractChartView newChart) {
        View prevView = null;
        if (container.getChildCount() > 0) {
            prevView = container.getChildAt(0);
        }

        newChart.setAlpha(0.5f);
        newChart.setScaleX(0.5f);
        newChart.setScaleY(0.5f);

        // ViewGroup.addView throws if the view already has a parent, so any earlier attachment to
        // this container is removed first.
        if (container.indexOfChild(newChart) > -1) {
            container.removeView(newChart);
        }
        // Inserting at index 0 places the new chart beneath the outgoing one, which stays drawn on
        // top while it fades.
        container.addView(newChart, 0);

        newChart
                .animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300)
                .withEndAction(() -> {
                    // Values animate only after the 300 ms scale-in plus a 200 ms delay, so bars
                    // move once the chart is fully visible.
                    ViewUtils.runDelayed(() -> DataAnimation.start(newChart, 300L, new AccelerateInterpolator()), 200L);

                }).start();
        if (prevView != null) {
            View finalPrevView = prevView;
            prevView.animate()
                    .alpha(0.0f).scaleX(1.5f).scaleY(1.5f)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(300)
                    .withEndAction(() -> {
                        removeViewInZoomIn(finalPrevView);
                    }).start();
        }
    }

    /**
     * Backward transition, the mirror of zoomInChart: the new chart is added last, on top, and
     * shrinks in from 1.5x while the old one shrinks to half size, fades and is removed.
     */
    private void zoomOutChart(AbstractChartView newChart) {
        View prevView = null;
        if (container.getChildCount() > 0) {
            prevView = container.getChildAt(0);
        }

        newChart.setAlpha(0.0f);
        newChart.setScaleX(1.5f);
        newChart.setScaleY(1.5f);

        container.addView(newChart);

        if (prevView != null) {
            View finalPrevView = prevView;
            prevView.animate()
                    .alpha(0.0f).scaleX(0.5f).scaleY(0.5f)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(300)
                    .withEndAction(() -> {
                        removeViewInZoomOut(finalPrevView);
                    }).start();
        }

        newChart
                .animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300)
                .withEndAction(() -> {
                    ViewUtils.runDelayed(() -> DataAnimation.start(newChart, 300L, new AccelerateInterpolator()), 200L);
                })
                .start();
    }

    /**
     * COUNT_PAID, COUNT_UNPAID and AMOUNT sum the same field over the bankCard, byCash,
     * transportCard and undefined groups. For example, paid counts of 3, 5, 0 and 2 give 10 for
     * COUNT_PAID. Both total modes use passCount instead.
     */
    private long aggregateValue(EventCountSet eventCountSet, AggregationType aggregation) {
        switch (aggregation) {
            case COUNT_PAID:
                return eventCountSet.bankCard.paidCount + eventCountSet.byCash.paidCount + eventCountSet.transportCard.paidCount + eventCountSet.undefined.paidCount;
            case COUNT_UNPAID:
                return eventCountSet.bankCard.notPaidCount + eventCountSet.byCash.notPaidCount + eventCountSet.transportCard.notPaidCount + eventCountSet.undefined.notPaidCount;
            case COUNT_TOTAL:
            case COUNT_TOTAL_VS:
                return eventCountSet.passCount;
            case AMOUNT:
                return eventCountSet.bankCard.paidSum + eventCountSet.byCash.paidSum + eventCountSet.transportCard.paidSum + eventCountSet.undefined.paidSum;
            default:
                throw new IllegalArgumentException("Invalid Aggregation enum: " + aggregation.name());
        }
    }

    /**
     * Blends the RGB channels linearly by where currentValue sits in [start, end]; alpha is not
     * carried. For example, start 0, end 200 and value 50 give coef 0.25, so red going from 0 to
     * 200 becomes 50. Values within 0.001 of an end return that end's color unchanged, including
     * when start equals end.
     */
    private int interpolateColor(int from, int to, double start, double end, double currentValue) {
        double diff = end - start;
        double current = currentValue - start;

        if (Math.abs(current) < 1e-3) {
            return from;
        }

        if (Math.abs(diff - current) < 1e-3) {
            return to;
        }

        double r;
        double g;
        double b;

        // A zero or negative span would give no usable ratio, so the midpoint 0.5 is used.
        double coef = diff <= 0 ? 0.5 : current / diff;

        r = Color.red(from);
        g = Color.green(from);
        b = Color.blue(from);

        r += (Color.red(to) - r) * coef;
        g += (Color.green(to) - g) * coef;
        b += (Color.blue(to) - b) * coef;

        // Clamping keeps each channel within 0..255 when currentValue lies outside the range,
        // which makes coef fall outside 0..1.
        r = r < 0 ? 0 : r;
        g = g < 0 ? 0 : g;
        b = b < 0 ? 0 : b;

        r = r > 255 ? 255 : r;
        g = g > 255 ? 255 : g;
        b = b > 255 ? 255 : b;

        return Color.rgb((int) r, (int) g, (int) b);
    }

    private void removeViewInZoomIn(View prevView) {
        container.removeView(prevView);
    }

    private void removeViewInZoomOut(View prevView) {
        container.removeView(prevView);
    }

    /**
     * data is the object attached to the touched subcolumn. A set with no children cannot be
     * charted, so the stack is left alone and the device vibrates for 100 ms with no delay.
     */
    private void drillDown(Object data) {
        if (data instanceof EventCountSet && ((EventCountSet)data).eventCountSet != null && ((EventCountSet)data).eventCountSet.size() > 0) {
            eventStack.push((EventCountSet) data);
            refreshChart(true);
        } else {
            ViewUtils.vibrate(container.getContext(), new long[]{0, 100});
        }
    }

    public void refresh() {
        refreshChart(true);
    }

    /**
     * forward selects the zoom-in transition and false the zoom-out one.
     */
    public void refreshChart(boolean forward) {

        // Stack.peek throws on an empty stack, so this check only covers a null top entry.
        if (eventStack.peek() == null) {
            return;
        }

        ColumnChartView newChart = createChartView(eventStack.peek().eventCountSet);
        if (forward) {
            zoomInChart(newChart);
        } else {
            zoomOutChart(newChart);
        }

        // The breadcrumb lists every level above the wrapper root, for example "Region: North ::
        // Branch: B1" at depth 3; at the root the text is cleared.
        if (eventStack.size() > 1) {
            String[] breadcrumb = new String[eventStack.size() - 1];
            for (int i = 1; i < eventStack.size(); i++) {
                breadcrumb[i - 1] = eventStack.get(i).objectType + ": " + eventStack.get(i).objectName;
            }
            breadcrumbView.setText(TextUtils.join(" :: ", breadcrumb));
        } else {
            breadcrumbView.setText(null);
        }

        // Publishes the list now on screen so other dashboard code reads the same level.
        DashboardStore.getInstance().eventCountSets = eventStack.peek().eventCountSet;
    }

    /**
     * Turns one level's children into columns, one per entry, with the entry's index as the X
     * position and its objectName as the axis label.
     */
    ColumnChartData buildColumnData(
            List<EventCountSet> rawData
    ) {
        int accentColor = ClientSettings.getInstance().getAccentColor();
        int primaryDarkColor = ClientSettings.getInstance().getPrimaryDarkColor();
        int white = ViewUtils.getColor(App.getContext(), android.R.color.white);

        // An empty level still yields a valid chart: a single column whose value starts at 1 and
        // targets 0, with both axes named "no data".
        if (rawData.size() == 0) {
            List<SubcolumnValue> values = new ArrayList<>();
            values.add(new SubcolumnValue().setValue(1).setTarget(0));
            List<Column> columns = new ArrayList<>();
            columns.add(new Column(values));
            ColumnChartData data = new ColumnChartData(columns);

            data.setHasLabels(true);
            data.setLabelsTextColor(white);
            data.setLabelsTextSize(12);
            data.setFillRatio(0.9f);
            data.setStacked(false);
            List<AxisValue> axisXValues = new ArrayList<>();
            axisXValues.add(new AxisValue().setValue(0));
            Axis axisX = new Axis(axisXValues);
            axisX.setHasLines(false);
            axisX.setAutoGenerated(true);
            axisX.setTextSize(12);
            axisX.setTextColor(accentColor);
            axisX.setName("no data");
            axisX.setMaxLabelChars(20);
            data.setAxisXBottom(axisX);

            List<AxisValue> axisYValues = new ArrayList<>();
            axisYValues.add(new AxisValue().setValue(0));
            Axis axisY = new Axis(axisYValues);
            axisY.setHasLines(false);
            axisY.setAutoGenerated(true);
            axisY.setTextSize(12);
            axisY.setTextColor(accentColor);
            axisY.setName("no data");
            axisY.setMaxLabelChars(20);
            data.setAxisYLeft(axisY);
            data.setAxisXTop(null);
            data.setAxisYRight(null);
            data.setLabelsTextSize(12);

            return data;
        }

        // One pass finds the value range, which later drives scaling and coloring, and the longest
        // name, which sets the X label width.
        long maxValue = Long.MIN_VALUE;
        long minValue = Long.MAX_VALUE;
        int maxLabelLength = 0;

        for (EventCountSet eventCountSet : rawData) {
            long value = aggregateValue(eventCountSet, this.aggregation);
            maxValue = Math.max(maxValue, value);
            minValue = Math.min(minValue, value);
            maxLabelLength = Math.max(maxLabelLength, eventCountSet.objectName.length());
        }

        double maxValueDivided = maxValue;
        long powerOfTen = 1;

        // Finds the power of ten that brings the largest value below 100. For example, 12345
        // becomes 12.345 after three divisions, so powerOfTen is 1000. Negative or small maxima
        // leave it at 1.
        while (maxValueDivided >= 100) {
            maxValueDivided /= 10.0;
            powerOfTen *= 10;
        }

        // Amounts are divided by 100 for display, so dropping up to two factors of ten keeps the
        // same scale. For example, 12345 gives a multiplier of 1000, cut to 10, and the column
        // target (12345 / 100) / 10 is 12.345.
        if (aggregation == AggregationType.AMOUNT) {
            // amounts use a multiplier up to a hundred times smaller
            if (powerOfTen >= 10) {
                powerOfTen /= 10;

                if (powerOfTen >= 10) {
                    powerOfTen /= 10;
                }
            }
        }

        List<Column> columns = new ArrayList<>();
        List<AxisValue> values = new ArrayList<>();

        int valuePaidColor = Color.parseColor("#9FE79F");
        int valueUnpaidColor = Color.parseColor("#F15151");

        String labelPaid = container.getContext().getString(R.string.f_uzcard_state_paid);
        String labelUnpaid = container.getContext().getString(R.string.f_uzcard_state_unpaid);
        String labelTotal = container.getContext().getString(R.string.f_uzcard_count_total);

        for (EventCountSet cs : rawData) {
            List<SubcolumnValue> subColumns = new ArrayList<>();
            // In this mode each column stacks a paid segment (green) and an unpaid segment (red).
            // Both start at half the scaled maximum, and each label carries its own count.
            if (aggregation == AggregationType.COUNT_TOTAL_VS) {
                SubcolumnValue sub1 = new SubcolumnValue()
                        .setData(cs)
                        .setStartValue(maxValue / 2.0 / powerOfTen)
                        .setTarget(aggregateValue(cs, AggregationType.COUNT_PAID) / (float) powerOfTen)
                        .setLabel(cs.objectName + "  " + labelPaid + " " + DateFormatUtils.formatNumber(aggregateValue(cs, AggregationType.COUNT_PAID)))
                        .setColor(valuePaidColor);
                SubcolumnValue sub2 = new SubcolumnValue()
                        .setData(cs)
                        .setStartValue(maxValue / 2.0 / powerOfTen)
                        .setTarget(aggregateValue(cs, AggregationType.COUNT_UNPAID) / (float) powerOfTen)
                        .setLabel(cs.objectName + "  " + labelUnpaid + " " + DateFormatUtils.formatNumber(aggregateValue(cs, AggregationType.COUNT_UNPAID)))
                        .setColor(valueUnpaidColor);
                subColumns.add(sub1);
                subColumns.add(sub2);
            } else {
                long value = aggregateValue(cs, this.aggregation);

                String label = cs.objectName + ":  ";
                switch (aggregation) {
                    case AMOUNT:
                        // Amounts are formatted as value / 100 with two decimals, followed by the
                        // configured currency.
                        label += DateFormatUtils.formatDecimal(value / 100.0, 2) + " " + ClientSettings.getInstance().getCurrency();
                        break;
                    case COUNT_PAID:
                        label += labelPaid + " " + DateFormatUtils.formatNumber(value);
                        break;
                    case COUNT_UNPAID:
                        label += labelUnpaid + " " + DateFormatUtils.formatNumber(value);
                        break;
                    case COUNT_TOTAL:
                        label += labelTotal + " " + DateFormatUtils.formatNumber(value);
                        break;
                    default:
                        label += DateFormatUtils.formatNumber(value);
                }

                // The start value is the scaled maximum, and the color runs from the primary dark
                // color at the level's minimum to the accent color at its maximum.
                SubcolumnValue v = new SubcolumnValue()
                        .setData(cs)
                        .setStartValue(aggregation == AggregationType.AMOUNT ? (maxValue / 100.0) / powerOfTen : (float) maxValue / powerOfTen)
                        .setTarget((aggregation == AggregationType.AMOUNT ? value / 100.0f : value) / powerOfTen)
                        .setLabel(label)
                        .setColor(this.interpolateColor(primaryDarkColor, accentColor, minValue, maxValue, value));

                subColumns.add(v);
            }

            // Labels show only on the selected column, which keeps long labels from overlapping.
            columns.add(new Column()
                    .setValues(subColumns)
                    .setHasLabels(true)
                    .setHasLabelsOnlyForSelected(true));

            values.add(
                    new AxisValue()
                            .setValue(rawData.indexOf(cs))
                            .setLabel(cs.objectName)
            );
        }

        ColumnChartData data = new ColumnChartData(columns);
        data.setHasLabels(true);
        data.setLabelsTextColor(white);
        data.setLabelsTextSize(16);
        data.setFillRatio(0.9f);
        // Stacking is needed only for the paid and unpaid pair in COUNT_TOTAL_VS.
        data.setStacked(aggregation == AggregationType.COUNT_TOTAL_VS);

        Axis axisX = new Axis(values);
        axisX.setHasLines(false);
        axisX.setAutoGenerated(false);
        axisX.setTextSize(12);
        axisX.setTextColor(accentColor);
        // The X axis takes its name from the first entry's objectType.
        axisX.setName(rawData.get(0).objectType);
        axisX.setMaxLabelChars(maxLabelLength);
        data.setAxisXBottom(axisX);

        Axis axisY;
        // The Y values are ceil(count / (0.1 * i)) for i = 1..10, where count is 110% of the
        // maximum. For example, a maximum of 100 gives 1100, 550, 367 and so on down to 110.
        double r = 1.1;
        double count = maxValue * r;

        List<AxisValue> axisYValues = new ArrayList<>();

        for (int i = 1; i <= 10; i++) {
            axisYValues.add(new AxisValue((float) Math.ceil(count / (0.1 * i))));
        }
        axisY = new Axis(axisYValues);

        axisY.setAutoGenerated(true);
        axisY.setTextSize(12);
        axisY.setTextColor(accentColor);
        axisY.setHasLines(true);
        // When values were scaled, the axis name is followed by " x " and the multiplier, for
        // example " x 1,000" after the number formatting.
        axisY.setName(container.getContext().getString(aggregation.getLabelRes()) + (powerOfTen == 1 ? "" : (" x " + DateFormatUtils.formatNumber(powerOfTen))));

        data.setAxisYLeft(axisY);
        data.setAxisXTop(null);
        data.setAxisYRight(null);
        data.setLabelsTextSize(12);

        return data;
    }

    /**
     * Builds a full-size chart with 16 dp padding and horizontal-only zoom, already filled with
     * data from buildColumnData.
     */
    ColumnChartView createChartView(List<EventCountSet> rawData) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        ColumnChartView chart = new ColumnChartView(container.getContext());
        int padding = ViewUtils.dpToPx(container.getContext(), 16);
        chart.setPadding(padding, padding, padding, padding);
        chart.setLayoutParams(layoutParams);
        chart.setInteractive(true);
        chart.setZoomEnabled(true);
        chart.setZoomType(ZoomType.HORIZONTAL);
        chart.setOnValueTouchListener(new ColumnChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, lecho.lib.hellocharts.model.SubcolumnValue value) {
                // The listener receives the library's value type, so it is cast back to the
                // commonlib subclass to read the EventCountSet attached by buildColumnData.
                drillDown(((SubcolumnValue) value).getData());
            }

            @Override
            public void onValueDeselected() {

            }
        });
        chart.setColumnChartData(buildColumnData(rawData));
        return chart;
    }

    /**
     * setSize(1) drops every drilled level but keeps the wrapper root. The screen and breadcrumb
     * stay as they are until the next refreshChart.
     */
    public void resetToRoot() {
        if (eventStack != null && eventStack.size() >= 2) {
            eventStack.setSize(1);
        }
    }

    /**
     * Applies only from the next buildColumnData; the chart on screen keeps its current values.
     */
    public void setAggregation(AggregationType aggregationType) {
        this.aggregation = aggregationType;
    }
}
