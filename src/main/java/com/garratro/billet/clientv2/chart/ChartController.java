/*
 * Drives one level of a drill-down chart over stored event entries. A chain of these controllers,
 * linked through the builder, shares one container, title view and period selector, and each level
 * draws its own ChartGroup as a column or pie chart. show() sets up the selector, saves the range
 * and animates the level's chart in. A touched value either opens the level held in parentChart,
 * handing it the touched sub-group, or, on the last level, passes that value's entries to
 * eventsListener. handleBack walks parentChart links to the level on screen, which rebuilds the
 * group chain from the stored entries and swaps back to the level above; draw() renders one level
 * without selector or title.
 */
package com.garratro.billet.clientv2.chart;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.chart.model.AggregateMode;
import com.garratro.billet.clientv2.chart.model.ChartStyle;
import com.garratro.billet.clientv2.chart.model.GroupingMode;
import com.garratro.billet.clientv2.chart.model.PeriodUnit;
import com.garratro.billet.commonlib.charts.DataAnimation;
import com.garratro.billet.commonlib.charts.ColumnChartData;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import com.garratro.billet.commonlib.charts.PieChartData;
import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.view.PieChartView;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.gesture.ZoomType;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.utils.ViewUtils;
import lecho.lib.hellocharts.view.AbstractChartView;

import java.util.Date;
import java.util.List;

public class ChartController {

    private String title;
    private TextView titleView;

    private GroupingMode grouping;
    private AggregateMode aggregate;

    /**
     * Shared by every level of the chain; parent(), child() and showChild copy it from level to
     * level, as they do container and titleView.
     */
    private PeriodSelector periodSelector;
    /**
     * When set, show() fixes the selector to this unit and locks it; when null the user may change
     * the unit.
     */
    private PeriodUnit periodType;
    /**
     * When true, show() turns off the selector's navigation for this level.
     */
    private boolean periodSelectorHidden;

    private ChartGroup chartGroup;
    /**
     * Label of chartGroup saved by show(); restoreParent looks the group up again under this label
     * among the rebuilt groups of the level above.
     */
    private String groupLabel;
    /**
     * Range and unit the chart is built from: show() and onPeriodChanged copy them from the
     * selector, draw() takes them from dateFrom and dateTo, and restoreParent puts them back into
     * the selector.
     */
    private Date startDate;
    private Date endDate;
    private PeriodUnit selectedPeriodType;
    /**
     * Read only by draw(); a null value leaves that end of the range open.
     */
    private Date dateFrom;
    private Date dateTo;

    /**
     * Created on first use by the getters and reused afterwards; only the one matching chartType
     * is drawn.
     */
    private ColumnChartView columnChartView;
    private PieChartView pieChartView;
    private ViewGroup container;
    private ChartStyle chartType;

    /**
     * True only for the level currently on screen; show(), showChild and restoreParent move it
     * between levels, and handleBack uses it to find that level.
     */
    private boolean shown;

    /**
     * The level that showChild opens when a value is touched; null on the last level, whose
     * touches go to eventsListener instead.
     */
    private ChartController parentChart;
    /**
     * The level above, which restoreParent brings back and whose group build() uses as this
     * level's parent group; null on the first level.
     */
    private ChartController childChart;

    /**
     * Axis names passed to the column data; an empty name leaves that axis unnamed.
     */
    private String xAxisTitle;
    private String yAxisTitle;

    private OnEventsSelectedListener eventsListener;

    /**
     * Puts chartView at index 0 and grows it in, while the first other view in the container fades,
     * grows and is removed. The old view is read before the insert, because after it index 0 holds
     * the new view.
     */
    private void animateIn(final AbstractChartView chartView) {
        View alreadyShown = null;
        for (int i = 0; i < container.getChildCount() && alreadyShown == null; i++) {
            if (container.getChildAt(i) != chartView) {
                alreadyShown = container.getChildAt(i);
            }
        }

        // Starts at half size and half opacity so it grows to full size over 300 ms.
        chartView.setAlpha(0.5f);
        chartView.setScaleX(0.5f);
        chartView.setScaleY(0.5f);
        // addView throws when the view still has a parent, so a reused view is detached first and
        // then inserted at the front.
        if (container.indexOfChild(chartView) > -1) {
            container.removeView(chartView);
        }
        container.addView(chartView, 0);

        // After growing, the view waits 200 ms and then animates its chart values in over 300 ms.
        chartView.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300L)
                .withEndAction(() -> ViewUtils.postDelayed(() -> DataAnimation.start(chartView, 300L, new AccelerateInterpolator()), 200L))
                .start();

        // Null when the container held nothing else, as on the first show().
        if (alreadyShown != null) {
            final View finalAlreadyShown = alreadyShown;
            alreadyShown.animate()
                    .alpha(0.0f)
                    .scaleX(1.5f)
                    .scaleY(1.5f)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(300L)
                    .withEndAction(() -> removeChildView(finalAlreadyShown))
                    .start();
        }
    }

    /**
     * Reverse of animateIn, used when stepping back: child is added last, on top, shrinking from
     * 1.5 times its size while fading in, and parent shrinks to half size and fades, then is
     * removed. Both take 300 ms, and child's data animation follows 200 ms after it settles.
     */
    private void animateSwap(final AbstractChartView child, final AbstractChartView parent) {
        child.setAlpha(0.0f);
        child.setScaleX(1.5f);
        child.setScaleY(1.5f);
        // Same reason as in animateIn: addView needs a view without a parent.
        if (container.indexOfChild(child) > -1) {
            container.removeView(child);
        }
        container.addView(child);

        parent.animate()
                .alpha(0.0f)
                .scaleX(0.5f)
                .scaleY(0.5f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(300L)
                .withEndAction(() -> removeChartView(parent))
                .start();

        child.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300L)
                .withEndAction(() -> ViewUtils.postDelayed(() -> DataAnimation.start(child, 300L, new AccelerateInterpolator()), 200L))
                .start();
    }

    /**
     * Makes this level the one on screen and returns this for chaining; periodSelector, titleView,
     * container and chartGroup must be set first.
     */
    public ChartController show() {
        // The listener stays detached while the selector is set up here and is attached again only
        // after the chart is built.
        periodSelector.setOnPeriodChangeListener(null);

        if (periodType == null) {
            periodSelector.setPeriodSelectionLocked(false);
        } else {
            periodSelector.setPeriod(periodType);
            periodSelector.setPeriodSelectionLocked(true);
        }

        // Sub-groups created for each period of a MONTH or DAY range carry that period's date, so
        // a drill-down into one starts the selector there; other groups have no date and the
        // selector's own start is kept.
        Date start = chartGroup.getDate();
        if (start == null) {
            start = periodSelector.getPeriod().getStart();
        }

        periodSelector.setDate(start);

        periodSelector.setNavigationEnabled(!periodSelectorHidden);

        titleView.setText(buildTitle());
        // Copies of the range are kept so restoreParent can put the selector back when the user
        // returns to this level.
        startDate = new Date(periodSelector.getPeriod().getStart().getTime());
        endDate = new Date(periodSelector.getPeriod().getEnd().getTime());
        // valueOf maps the selector's unit to PeriodUnit by constant name and throws
        // IllegalArgumentException when PeriodUnit has no constant of that name.
        selectedPeriodType = PeriodUnit.valueOf(periodSelector.getPeriod().getPeriod().name());
        groupLabel = chartGroup.getLabel();

        // true makes the data be rebuilt from chartGroup for the saved range, even for a view kept
        // from an earlier show().
        AbstractChartView chartView = getActiveChart(true);
        animateIn(chartView);
        periodSelector.setOnPeriodChangeListener(this::onPeriodChanged);
        shown = true;
        return this;
    }

    /**
     * Shows this level alone, without a period selector or title view (a dashboard tile): the
     * chart of the entries from dateFrom to dateTo. An end left unset is open: from the earliest
     * stored entry, up to now.
     */
    public ChartController draw() {
        endDate = dateTo != null ? dateTo : new Date();
        startDate = dateFrom != null ? dateFrom : chartGroup.getFirstDate(endDate);
        // No period listener is attached here, so the chart keeps this range until drawn again.
        animateIn(getActiveChart(true));
        shown = true;
        return this;
    }

    /**
     * Title of the first level followed by the grouping label of each level below it, down to this
     * one, joined by ", ". A level two steps down yields the first title, then the grouping label
     * of the level between, then its own; the touched value's label is not part of it.
     */
    private String buildTitle() {
        if (childChart == null) {
            return title;
        } else {
            return childChart.buildTitle() + ", " + container.getContext().getString(grouping.getLabelRes());
        }
    }

    /**
     * Anything other than COLUMN gets a pie; the view is stored in the matching field, and rebuild
     * is passed on as the getters' update flag.
     */
    private AbstractChartView getActiveChart(boolean rebuild) {
        AbstractChartView chartView;
        if (chartType == ChartStyle.COLUMN) {
            chartView = getColumnChart(rebuild);
            columnChartView = (ColumnChartView) chartView;
        } else {
            chartView = getPieChart(rebuild);
            pieChartView = (PieChartView) chartView;
        }

        return chartView;
    }

    /**
     * Creates the view on first use with horizontal zoom and a touch listener and loads data once;
     * later calls reload data from chartGroup only when update is true, otherwise the view keeps
     * what it already shows.
     */
    private ColumnChartView getColumnChart(boolean update) {
        if (columnChartView == null) {
            ColumnChartData columnData;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            columnChartView = new ColumnChartView(container.getContext());
            int pad = ViewUtils.dpToPx(container.getContext(), 16);
            columnChartView.setPadding(pad, pad, pad, pad);
            columnChartView.setLayoutParams(lp);
            columnChartView.setInteractive(true);
            columnChartView.setZoomEnabled(true);
            columnChartView.setZoomType(ZoomType.HORIZONTAL);
            columnChartView.setOnValueTouchListener(new ColumnChartOnValueSelectListener() {
                @Override
                public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                    // The column index is the position in the sorted group list that getGroupAt
                    // and getEntriesAt also use.
                    ChartController.this.onValueSelected(columnIndex, value.getValue());
                }

                @Override
                public void onValueDeselected() {
                }
            });

            // Each build re-filters the stored entries for startDate to endDate, so both must be
            // set before the first call.
            columnData = chartGroup.toColumnChartData(startDate, endDate,
                    xAxisTitle, yAxisTitle);
            columnChartView.setColumnChartData(columnData);
        } else if (update) {
            ColumnChartData columnData;
            columnData = chartGroup.toColumnChartData(startDate, endDate,
                    xAxisTitle, yAxisTitle);
            columnChartView.setColumnChartData(columnData);
        }
        return columnChartView;
    }

    /**
     * Same creation and update rule as getColumnChart, for a rotatable pie without zoom; slices
     * follow the same sorted order, so the arc index picks the same group.
     */
    private PieChartView getPieChart(boolean update) {
        if (pieChartView == null) {
            PieChartData pieData;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            pieChartView = new PieChartView(container.getContext());
            pieChartView.setValueSelectionEnabled(true);
            pieChartView.setCircleFillRatio(0.8f);
            pieChartView.setLayoutParams(lp);
            pieChartView.setInteractive(true);
            pieChartView.setZoomEnabled(false);
            pieChartView.setChartRotationEnabled(true);
            pieChartView.setOnValueTouchListener(new PieChartOnValueSelectListener() {
                @Override
                public void onValueDeselected() {
                }

                @Override
                public void onValueSelected(int arcIndex, SliceValue value) {
                    ChartController.this.onValueSelected(arcIndex, value.getValue());
                }
            });

            pieData = chartGroup.toPieChartData(startDate, endDate);
            pieChartView.setPieChartData(pieData);
        } else if (update) {
            PieChartData pieData;
            pieData = chartGroup.toPieChartData(startDate, endDate);
            pieChartView.setPieChartData(pieData);
        }
        return pieChartView;
    }

    private void removeChildView(View childView) {
        container.removeView(childView);
    }

    private void removeChartView(AbstractChartView chartView) {
        container.removeView(chartView);
    }

    /**
     * Called by the selector while this level is on screen: copies the new range, reloads the data
     * of the current view and animates the values, without swapping views. The dates are read from
     * the selector itself, the unit from newPeriod.
     */
    private void onPeriodChanged(PeriodSelector.PeriodRange newPeriod) {
        startDate = new Date(periodSelector.getPeriod().getStart().getTime());
        endDate = new Date(periodSelector.getPeriod().getEnd().getTime());
        selectedPeriodType = PeriodUnit.valueOf(newPeriod.getPeriod().name());
        AbstractChartView chartView = getActiveChart(true);
        DataAnimation.start(chartView, 300L, new AccelerateInterpolator());
    }

    /**
     * value is not used; only the index decides. A level with a deeper one opens it when a
     * container is set; the last level hands the touched group's entries to eventsListener and
     * does nothing when no listener is set.
     */
    private void onValueSelected(int index, double value) {
        if (parentChart != null) {
            if (container != null) {
                showChild(index);
            }
        } else if (eventsListener != null) {
            List<EventEntry> entries = chartGroup.getEntriesAt(index);
            eventsListener.onEventsSelected(entries);
        }
    }

    private void showChild(int index) {

        ViewUtils.log("SHOW CHILD: " + index);

        if (parentChart != null && container != null) {
            // The widgets are copied again here because the builder copies them at the moment
            // parent() or child() runs, so a level linked before container(), titleView() or
            // periodSelector() was called would still hold null.
            parentChart.periodSelector = periodSelector;
            parentChart.container = container;
            parentChart.titleView = titleView;
            // getGroupAt returns a sub-group whose parent is this level's group, so every build of
            // the next level filters through this one.
            parentChart.chartGroup = chartGroup.getGroupAt(index);
            // The sub-group was made with this level's grouping and aggregate; the next level's
            // settings replace them before show() builds its chart.
            parentChart.chartGroup.setAggregate(parentChart.aggregate);
            parentChart.chartGroup.setGrouping(parentChart.grouping);

            // Cleared before the next level's show() sets its own flag, so only one level counts
            // as shown.
            shown = false;
            parentChart.show();
        }
    }

    /**
     * Called on the level on screen to go back to childChart; with no level above it returns
     * without change.
     */
    private void restoreParent() {
        if (childChart == null) return;
        periodSelector.setOnPeriodChangeListener(null);
        // Restores the range, unit, lock and hidden state that show() saved for the level above;
        // with the listener detached, these changes cannot reach onPeriodChanged of either level.
        periodSelector.setRange(childChart.startDate, childChart.endDate, childChart.selectedPeriodType, childChart.periodType != null,
                childChart.periodSelectorHidden);
        childChart.titleView.setText(childChart.buildTitle());
        // This level's view is taken without rebuilding its data, since it is only animated out.
        AbstractChartView parent = getActiveChart(false);

        // Walks childChart links up to the first level.
        ChartController parentChart = childChart;
        while (parentChart.childChart != null) {
            parentChart = parentChart.childChart;
        }

        // Rebuild the group chain from the root data down to this chart
        parentChart.chartGroup = new ChartGroup(null, parentChart.grouping, parentChart.aggregate);
        // The pie data is built only so the new root group filters and groups the entries for its
        // saved range; the result is dropped. A new root group also reloads every stored entry.
        parentChart.chartGroup.toPieChartData(parentChart.startDate, parentChart.endDate);

        // Walks back down parentChart links, each level finding its group by the label saved in
        // show() among the groups of the level above, until this level is reached. With this level
        // two steps below the first, the level between is rebuilt first, then this one.
        while (parentChart.parentChart != null && parentChart != this) {
            ChartController parent2 = parentChart.parentChart;
            parent2.chartGroup = parent2.childChart.chartGroup.getChild(parent2.groupLabel);
            parent2.chartGroup.setAggregate(parent2.aggregate);
            parent2.chartGroup.setGrouping(parent2.grouping);
            parent2.chartGroup.toPieChartData(parent2.startDate, parent2.endDate);

            parentChart = parent2;
        }

        // The level above rebuilds its view from its refreshed group and replaces this level's
        // view.
        animateSwap(childChart.getActiveChart(true), parent);

        // From now on period changes reload the level above, which becomes the one on screen.
        periodSelector.setOnPeriodChangeListener(childChart::onPeriodChanged);
        shown = false;
        childChart.shown = true;

    }

    /**
     * Returns true when it stepped back one level, false when the level it is called on is itself
     * shown or no level along parentChart links is. With levels A, B and C linked by parentChart
     * and C on screen, A.handleBack() skips B, finds C and calls C.restoreParent(), which shows B
     * again.
     */
    public boolean handleBack() {
        if (shown) return false;

        ChartController parent = parentChart;
        while (parent != null) {
            if (parent.shown) {
                parent.restoreParent();
                return true;
            }
            parent = parent.parentChart;
        }

        return false;
    }

    public static ChartBuilder newBuilder() {
        return new ChartBuilder();
    }

    /**
     * Receives the entries of a value touched on the last level.
     */
    public interface OnEventsSelectedListener {
        void onEventsSelected(List<EventEntry> entries);
    }

    /**
     * Fills one controller field by field. parent() and child() link two controllers both ways and
     * copy container, title view and selector from the controller that holds them at the moment of
     * the call, so those setters must come before the link.
     */
    public static class ChartBuilder {

        private ChartController controller;

        /**
         * Fields not set here stay null; a null chartType draws a pie, and grouping, aggregate and
         * the shared widgets must be given before show().
         */
        private ChartBuilder() {
            controller = new ChartController();
            controller.container = null;
            controller.titleView = null;
            controller.xAxisTitle = "";
            controller.yAxisTitle = "";
            controller.shown = false;
            controller.periodType = null;
            controller.periodSelectorHidden = false;
        }

        public ChartBuilder aggregate(AggregateMode aggregate) {
            controller.aggregate = aggregate;
            return this;
        }

        public ChartBuilder xAxisTitle(String xAxisTitle) {
            controller.xAxisTitle = xAxisTitle;
            return this;
        }

        public ChartBuilder yAxisTitle(String yAxisTitle) {
            controller.yAxisTitle = yAxisTitle;
            return this;
        }

        /**
         * The group is parented to the group of the level set by child(), so that level must be
         * built first; otherwise its group is still null and this level gets a root group that
         * loads every stored entry itself.
         */
        public ChartController build() {
            controller.chartGroup = new ChartGroup(controller.childChart == null ? null : controller.childChart.chartGroup, controller.grouping,
                    controller.aggregate);
            return controller;
        }

        public ChartBuilder container(FrameLayout container) {
            controller.container = container;
            return this;
        }

        public ChartBuilder parent(ChartController parent) {
            controller.parentChart = parent;
            if (controller.parentChart != null) {
                controller.parentChart.childChart = controller;
                controller.parentChart.container = controller.container;
                controller.parentChart.titleView = controller.titleView;
                controller.parentChart.periodSelector = controller.periodSelector;
            }
            return this;
        }

        public ChartBuilder hidePeriodSelector() {
            controller.periodSelectorHidden = true;
            return this;
        }

        public ChartBuilder grouping(GroupingMode grouping) {
            controller.grouping = grouping;
            return this;
        }

        public ChartBuilder eventsListener(OnEventsSelectedListener listener) {
            controller.eventsListener = listener;
            return this;
        }

        public ChartBuilder periodType(PeriodUnit periodType) {
            controller.periodType = periodType;
            return this;
        }

        public ChartBuilder child(ChartController childChart) {
            controller.childChart = childChart;
            if (controller.childChart != null) {
                controller.childChart.parentChart = controller;
                controller.container = childChart.container;
                controller.titleView = childChart.titleView;
                controller.periodSelector = childChart.periodSelector;
            }
            return this;
        }

        public ChartBuilder periodSelector(PeriodSelector selector) {
            controller.periodSelector = selector;
            return this;
        }

        public ChartBuilder title(String title) {
            controller.title = title;
            return this;
        }

        public ChartBuilder titleView(TextView titleView) {
            controller.titleView = titleView;
            return this;
        }

        public ChartBuilder chartType(ChartStyle type) {
            controller.chartType = type;
            return this;
        }

        // Added for TripsFragment, which builds its drill-downs under these names; setChild names
        // the level that a touch opens, which is parent() here.
        public ChartBuilder setContainer(FrameLayout container) {
            return container(container);
        }

        public ChartBuilder setTitleView(TextView titleView) {
            return titleView(titleView);
        }

        public ChartBuilder setPeriodSelector(PeriodSelector selector) {
            return periodSelector(selector);
        }

        public ChartBuilder setAggregate(AggregateMode aggregate) {
            return aggregate(aggregate);
        }

        public ChartBuilder setGrouping(GroupingMode grouping) {
            return grouping(grouping);
        }

        public ChartBuilder setStyle(ChartStyle type) {
            return chartType(type);
        }

        public ChartBuilder setTitle(String title) {
            return title(title);
        }

        /**
         * Sets the x-axis name.
         */
        public ChartBuilder setLabel(String label) {
            return xAxisTitle(label);
        }

        public ChartBuilder setPeriodUnit(PeriodUnit periodType) {
            return periodType(periodType);
        }

        public ChartBuilder setOnEntriesSelected(OnEventsSelectedListener listener) {
            return eventsListener(listener);
        }

        public ChartBuilder setChild(ChartController next) {
            return parent(next);
        }

        /**
         * The level shows only the touched value's entries, whose range the level above fixes: its
         * period navigation is off.
         */
        public ChartBuilder filterByParent() {
            return hidePeriodSelector();
        }

        /**
         * dateFrom and dateTo are read only by draw().
         */
        public ChartBuilder dateFrom(Date dateFrom) {
            controller.dateFrom = dateFrom;
            return this;
        }

        public ChartBuilder dateTo(Date dateTo) {
            controller.dateTo = dateTo;
            return this;
        }

        // The dashboard tiles (DashViewHolder, ZoomDialogFragment) build under these names.
        public ChartBuilder listener(OnEventsSelectedListener listener) {
            return eventsListener(listener);
        }

        public ChartBuilder chartListener(OnEventsSelectedListener listener) {
            return eventsListener(listener);
        }

        public ChartBuilder aggregation(AggregateMode aggregate) {
            return aggregate(aggregate);
        }

        public ChartBuilder aggregateMode(AggregateMode aggregate) {
            return aggregate(aggregate);
        }

        public ChartBuilder groupingMode(GroupingMode grouping) {
            return grouping(grouping);
        }

        public ChartBuilder diagramType(ChartStyle type) {
            return chartType(type);
        }

        public ChartBuilder chartStyle(ChartStyle type) {
            return chartType(type);
        }

        public ChartBuilder axisX(String title) {
            return xAxisTitle(title);
        }

        /**
         * Sets the y-axis name.
         */
        public ChartBuilder subtitle(String title) {
            return yAxisTitle(title);
        }

        public ChartBuilder period(PeriodUnit periodType) {
            return periodType(periodType);
        }

        public ChartBuilder startDate(Date date) {
            return dateFrom(date);
        }

        public ChartBuilder endDate(Date date) {
            return dateTo(date);
        }

        /**
         * Only turns the selector's navigation off for this level.
         */
        public ChartBuilder zoomed() {
            return hidePeriodSelector();
        }
    }

}
