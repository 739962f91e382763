/*
 * Groups stored event entries for one chart level and turns them into column or pie chart data. A
 * root group loads every stored EventEntry, keeps the rides and debits within a date range and
 * splits them by its grouping into sub-groups keyed by label, each holding its entries, their
 * count and their summed amount. A sub-group opened by a drill-down filters through its parent on
 * every call: the parent recomputes its own sub-groups for the same range, and this group takes
 * the entries of the parent's group with its label and splits them again. The chart builders sort
 * the sub-groups by sortKey, show count or sum according to aggregate and colour each one by where
 * its value falls between the smallest and largest; getGroupAt and getEntriesAt sort the same way,
 * so a chart index maps back to its group.
 */
package com.garratro.billet.clientv2.chart;

import android.graphics.Color;
import android.text.TextUtils;

import com.garratro.billet.clientv2.chart.model.AggregateMode;
import com.garratro.billet.clientv2.chart.model.GroupingMode;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.charts.Axis;
import com.garratro.billet.commonlib.charts.AxisValue;
import com.garratro.billet.commonlib.charts.Column;
import com.garratro.billet.commonlib.charts.ColumnChartData;
import com.garratro.billet.commonlib.charts.PieChartData;
import com.garratro.billet.commonlib.charts.SliceValue;
import com.garratro.billet.commonlib.charts.SubcolumnValue;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChartGroup implements Comparable<ChartGroup> {

    /**
     * Key under which the parent's map holds this group; empty for a root.
     */
    private final String label;
    /**
     * Only a root holds the loaded entries; sub-groups keep null and reach them through parent.
     */
    private final List<EventEntry> allEntries;
    /**
     * Order used by compareTo: for MONTH and DAY groups the time of the first day or first entry
     * that created the group, otherwise 0.
     */
    private final long sortKey;
    private final SimpleDateFormat monthFormat;
    private final CurrencyUnit currency;

    /**
     * Colour of the largest value; endColor is that of the smallest (see interpolateColor).
     */
    private final int startColor;
    private final int endColor;
    /**
     * Filtered entries of this group, replaced on each filterEntries.
     */
    private List<EventEntry> entries;
    private Date date;
    /**
     * Sub-groups by label from the last filterEntries; null until the first chart build.
     */
    private Map<String, ChartGroup> groups;
    private double sum;
    private int count;
    private ChartGroup parent;
    private GroupingMode grouping;
    private AggregateMode aggregate;

    ChartGroup(ChartGroup parent, GroupingMode grouping, AggregateMode aggregate) {
        this(parent, grouping, aggregate, "");
    }

    private ChartGroup(ChartGroup parent, GroupingMode grouping, AggregateMode aggregate, String label) {
        this(parent, grouping, aggregate, label, 0);
    }

    private ChartGroup(ChartGroup parent, GroupingMode grouping, AggregateMode aggregate, String label, long sortKey) {
        this.parent = parent;
        this.grouping = grouping;
        this.aggregate = aggregate;
        this.label = label;
        if (parent == null) {
            // Each root construction reads every stored entry from the ObjectBox store, so
            // restoreParent's new root sees entries added since.
            this.allEntries = App.getBoxStore().boxFor(EventEntry.class).getAll();
        } else {
            this.allEntries = null;
        }
        this.entries = new ArrayList<>();
        this.date = null;
        this.sortKey = sortKey;
        this.sum = 0;
        this.count = 0;
        // "LLLL yyyy" gives the stand-alone month name and the year in the device locale; its
        // output is the key of MONTH groups.
        monthFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        currency = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());

        startColor = ClientSettings.getInstance().getAccentColor();
        endColor = ClientSettings.getInstance().getPrimaryDarkColor();

    }

    private void addEntry(EventEntry e) {
        this.entries.add(e);
        this.count += 1;
        this.sum += e.getAmount();
    }

    private Map<String, ChartGroup> groupEntries(List<EventEntry> filtered, Date startDate, Date endDate) {
        // A fresh map on each call, so groups from an earlier range are dropped.
        Map<String, ChartGroup> groups = new HashMap<>();
        // Date groupings get an entry for every period in the range, even an empty one
        switch (grouping) {
            case MONTH: {
                // Steps one day (24 h) at a time from startDate while before endDate; every day of
                // a month yields the same key, so only the first day seen creates the group and
                // its time becomes the sortKey. A range starting on the 15th of one month and
                // ending inside the third month gives three groups, the first with the 15th as
                // sortKey.
                Date next = new Date(startDate.getTime());
                while (next.getTime() < endDate.getTime()) {
                    String key = monthFormat.format(next);
                    ChartGroup chartGroup = groups.get(key);
                    if (chartGroup == null) {
                        chartGroup = new ChartGroup(this, grouping, aggregate, key, next.getTime());
                        chartGroup.parent = this;
                        chartGroup.date = new Date(next.getTime());
                        groups.put(key, chartGroup);
                    }
                    next.setTime(next.getTime() + 24L * 60 * 60 * 1000);
                }
                break;
            }
            case DAY: {
                // One group per day in the range, keyed by formatDay, so days without entries
                // still get a zero column.
                Date next = new Date(startDate.getTime());
                while (next.getTime() < endDate.getTime()) {
                    String key = DateFormatUtils.formatDay(next);
                    ChartGroup chartGroup = groups.get(key);
                    if (chartGroup == null) {
                        chartGroup = new ChartGroup(this, grouping, aggregate, key, next.getTime());
                        chartGroup.parent = this;
                        chartGroup.date = new Date(next.getTime());
                        groups.put(key, chartGroup);
                    }
                    next.setTime(next.getTime() + 24L * 60 * 60 * 1000);
                }
                break;
            }
        }

        // Entries then join the group with their key; a key not met before (for ROUTE, TRANSPORT
        // and FARE every key) creates a group whose sortKey is the entry's date for date groupings
        // and 0 otherwise.
        for (EventEntry e : filtered) {
            final String key;
            long sort = 0L;
            switch (grouping) {
                case MONTH:
                    key = monthFormat.format(e.getSortDate());
                    sort = e.getSortDate().getTime();
                    break;
                case ROUTE:
                    key = e.getServiceName();
                    break;
                case TRANSPORT:
                    key = e.getTransportName();
                    break;
                case FARE:
                    key = e.getFareName();
                    break;
                case DAY:
                    key = DateFormatUtils.formatDay(e.getSortDate());
                    sort = e.getSortDate().getTime();
                    break;
                // Only the five groupings above are handled; an entry under any other grouping
                // throws here.
                default:
                    throw new RuntimeException("Unknown grouping: " + grouping.name());
            }

            ChartGroup group = groups.get(key);
            if (group == null) {
                group = new ChartGroup(this, grouping, aggregate, key, sort);
                group.parent = this;
                groups.put(key, group);
            }
            group.addEntry(e);
        }

        return groups;
    }

    /**
     * Blends linearly, per RGB channel, from endColor at min to startColor at max; values within
     * 0.001 of min or max get those colours directly. With min 0, max 100 and value 25, c is 0.25,
     * so each channel is end + (start - end) * 0.25. Channels are clamped to 0..255 and truncated
     * to int.
     */
    private int interpolateColor(double min, double max, double value) {

        double delta = max - min;
        double x = value - min;

        if (Math.abs(x) < 0.001) {
            return endColor;
        }

        if (Math.abs(delta - x) < 0.001) {
            return startColor;
        }

        double c = delta > 0 ? x / delta : 0.5;

        double rend = Color.red(endColor);
        double gend = Color.green(endColor);
        double bend = Color.blue(endColor);

        double rstart = Color.red(startColor);
        double gstart = Color.green(startColor);
        double bstart = Color.blue(startColor);

        double r, g, b;

        r = rend + (rstart - rend) * c;
        g = gend + (gstart - gend) * c;
        b = bend + (bstart - bend) * c;

        if (r < 0.0) r = 0.0;
        if (r > 255.0) r = 255.0;
        if (g < 0.0) g = 0.0;
        if (g > 255.0) g = 255.0;
        if (b < 0.0) b = 0.0;
        if (b > 255.0) b = 255.0;

        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Recomputes entries and groups for startDate to endDate, both ends inclusive.
     */
    private void filterEntries(Date startDate, Date endDate) {
        if (parent == null) {
            entries = new ArrayList<>();
            for (EventEntry e : allEntries) {
                if (e.getSortDate().getTime() >= startDate.getTime() && e.getSortDate().getTime() <= endDate.getTime()) {
                    // Only rides and debits are charted.
                    if (e.isRide() || e.isDebit()) {
                        entries.add(e);
                    }
                }
            }
        } else {
            // The parent is filtered first so its groups match this range; this repeats up to the
            // root on every call.
            parent.filterEntries(startDate, endDate);
            ChartGroup parentGroup = parent.groups.get(label);
            if (parentGroup != null) {
                entries = new ArrayList<>(parentGroup.entries);
            } else {
                entries = new ArrayList<>();
            }
        }
        groups = groupEntries(entries, startDate, endDate);

    }

    /**
     * Ascending sortKey; groups with equal keys (all of them for non-date groupings) keep the
     * map's iteration order, since Collections.sort is stable.
     */
    @Override
    public int compareTo(ChartGroup o) {
        return Long.compare(sortKey, o.sortKey);
    }

    /**
     * Re-filters for the range, then makes one single-value column per sorted sub-group; x
     * positions run 0, 1, 2 in that order, each labelled with the group label.
     */
    ColumnChartData toColumnChartData(Date startDate, Date endDate, String xAxisTitle, String yAxisTitle) {

        filterEntries(startDate, endDate);
        int backgroundColor = ViewUtils.getColor(App.getContext(), android.R.color.white);

        List<ChartGroup> groupsSort = new ArrayList<>(groups.values());
        Collections.sort(groupsSort);

        double minimum = Double.MAX_VALUE;
        double maximum = -Double.MAX_VALUE;

        int maxLabelLen = 0;
        for (ChartGroup g : groupsSort) {
            double value = aggregate == AggregateMode.SUM ? g.sum : g.count;
            maximum = Math.max(maximum, value);
            minimum = Math.min(minimum, value);
            // The longest label sets how many characters the x axis shows per label.
            maxLabelLen = Math.max(maxLabelLen, g.label.length());
        }

        List<Column> columns = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();

        for (ChartGroup g : groupsSort) {
            // The label shows the group label, three spaces and either the sum in the configured
            // currency or the count; it appears only for the selected column.
            SubcolumnValue subColumn = new SubcolumnValue().setMaxValue(maximum);
            subColumn.setValue(aggregate == AggregateMode.SUM ? (float) g.sum : g.count);
            subColumn.setLabel(g.label + "   " +
                    (aggregate == AggregateMode.SUM ? DateFormatUtils.formatAmount(g.sum, currency.getFractionDigits(), currency.getDisplayName()) : DateFormatUtils.formatCount(g.count)));

            subColumn.setColor(interpolateColor(minimum, maximum, aggregate == AggregateMode.SUM ? g.sum : g.count));
            List<SubcolumnValue> subColumns = Collections.singletonList(subColumn);

            Column column = new Column().setValues(subColumns).setHasLabels(true).setHasLabelsOnlyForSelected(true);
            columns.add(column);
            axisValues.add(new AxisValue().setValue(groupsSort.indexOf(g)).setLabel(g.label));
        }

        ColumnChartData data = new ColumnChartData(columns);
        data.setValueLabelBackgroundEnabled(true);
        data.setValueLabelBackgroundColor(backgroundColor);
        data.setValueLabelsTextSize(16);
        data.setFillRatio(0.9f);
        data.setValueLabelBackgroundAuto(false);

        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(false);
        axisX.setHasSeparationLine(false);
        axisX.setTextSize(12);
        axisX.setTextColor(ClientSettings.getInstance().getPrimaryDarkColor());
        axisX.setMaxLabelChars(maxLabelLen);
        if (!TextUtils.isEmpty(xAxisTitle)) {
            axisX.setName(xAxisTitle);
        }
        data.setAxisXBottom(axisX);

        // Y
        double max = maximum * 1.1;
        // For i = 10 the tick is ceil(max), and smaller i give smaller ticks. With maximum 100, max
        // is 110 and i = 10 gives 110.
        List<AxisValue> yValues = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            final double value = Math.ceil(max * (0.1 * i));
            final float fvalue = (float) value;
            yValues.add(new AxisValue(fvalue));
        }

        Axis axisY = new Axis(yValues);
        axisY.setHasSeparationLine(true);
        axisY.setTextSize(12);
        axisY.setTextColor(ClientSettings.getInstance().getPrimaryDarkColor());
        axisY.setHasLines(true);
        if (!TextUtils.isEmpty(yAxisTitle)) {
            axisY.setName(yAxisTitle);
        }
        data.setAxisYLeft(axisY);

        data.setAxisXTop(null);
        data.setAxisYRight(null);
        data.setValueLabelsTextSize(12);

        return data;
    }

    /**
     * Uses the groups of the last chart build, sorted as the chart was drawn; index must be below
     * their number, and groups is null before any build.
     */
    ChartGroup getGroupAt(int index) {
        List<ChartGroup> groupsSort = new ArrayList<>(groups.values());
        Collections.sort(groupsSort);
        return groupsSort.get(index);
    }

    /**
     * Looks up by label among the groups of the last build; null when none has that label.
     */
    ChartGroup getChild(String label) {
        return groups.get(label);
    }

    /**
     * Returns the group's own list from the last build, not a copy.
     */
    List<EventEntry> getEntriesAt(int index) {
        List<ChartGroup> groupsSort = new ArrayList<>(groups.values());
        Collections.sort(groupsSort);
        return groupsSort.get(index).entries;
    }

    String getLabel() {
        return label;
    }

    /**
     * Same filtering, sort and value rule as toColumnChartData, with one slice per sub-group in
     * sorted order and labels drawn outside the pie.
     */
    PieChartData toPieChartData(Date startDate, Date endDate) {

        filterEntries(startDate, endDate);
        int backgroundColor = ViewUtils.getColor(App.getContext(), android.R.color.white);

        List<ChartGroup> groupsSort = new ArrayList<>(groups.values());
        Collections.sort(groupsSort);

        double minimum = Double.MAX_VALUE;
        double maximum = Double.MIN_VALUE;

        int maxLabelLen = 0;
        for (ChartGroup g : groupsSort) {
            double value = aggregate == AggregateMode.SUM ? g.sum : g.count;
            maximum = Math.max(maximum, value);
            minimum = Math.min(minimum, value);
            maxLabelLen = Math.max(maxLabelLen, g.label.length());
        }

        List<SliceValue> values = new ArrayList<>();

        for (ChartGroup g : groupsSort) {
            SliceValue value = new SliceValue();
            value.setLabel(g.label + "   " + (aggregate == AggregateMode.SUM ? DateFormatUtils.formatAmount(g.sum, currency.getFractionDigits(), currency.getDisplayName()) : DateFormatUtils.formatCount(g.count)));
            value.setMaxValue(maximum);
            value.setValue(aggregate == AggregateMode.SUM ? (float) g.sum : g.count);
            value.setColor(interpolateColor(minimum, maximum, aggregate == AggregateMode.SUM ? g.sum : g.count));
            values.add(value);
        }

        PieChartData data = new PieChartData(values);
        data.setHasLabels(true);
        data.setValueLabelsTextSize(11);
        data.setValueLabelBackgroundColor(ClientSettings.getInstance().getPrimaryDarkColor());
        data.setValueLabelBackgroundEnabled(true);
        data.setHasLabelsOutside(true);
        data.setValueLabelBackgroundColor(backgroundColor);
        data.setSlicesSpacing(8);
        return data;
    }

    /**
     * Set only for groups pre-filled for a MONTH or DAY period; null for roots and for groups
     * created from entries.
     */
    Date getDate() {
        return date;
    }

    /**
     * Used when a sub-group is handed to a deeper level; takes effect at the next filterEntries.
     */
    void setAggregate(AggregateMode aggregate) {
        this.aggregate = aggregate;
    }

    void setGrouping(GroupingMode grouping) {
        this.grouping = grouping;
    }

    /**
     * Sort date of the earliest stored entry, or fallback when none is earlier.
     */
    Date getFirstDate(Date fallback) {
        // Only the root holds the loaded entries, so the walk goes there first.
        ChartGroup root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        Date first = fallback;
        for (EventEntry e : root.allEntries) {
            // Entries without a sort date are skipped.
            if (e.getSortDate() != null && e.getSortDate().before(first)) {
                first = e.getSortDate();
            }
        }
        return first;
    }
}
