/*
 * Shows a DirectoryModel as a paged table with previous and next buttons, a pager label and a
 * loading banner. setData starts at page 0. Each page change clears the table, adds the header row
 * at once, shows the banner and starts a thread that builds that page's rows. The rows are handed
 * to the UI thread, where only the newest thread's result is added; the pager label and button
 * visibility are then updated and the banner is hidden.
 */
package com.garratro.billet.clientv2.dirs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class DirectoryView extends LinearLayout {
    private TableLayout table;
    private View prevButton;
    private View nextButton;
    private TextView pagerText;
    private FrameLayout banner;

    private DirectoryModel data;
    private int page;
    /**
     * Holds the most recently started page thread; results from any earlier thread are dropped.
     */
    private Thread loader;

    public DirectoryView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public DirectoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(getContext(), R.layout.content_directory_view, this);

        prevButton = findViewById(R.id.c_directory_view_prev);
        prevButton.setOnClickListener(v -> onPrevClick(v));
        nextButton = findViewById(R.id.c_directory_view_next);
        nextButton.setOnClickListener(v -> onNextClick(v));

        table = findViewById(R.id.c_directory_view_table);
        pagerText = findViewById(R.id.c_directory_view_text);
        banner = findViewById(R.id.c_directory_view_banner);
    }

    private void addRows(List<TableRow> rows) {
        if (rows == null || getContext() == null || table == null || prevButton == null || nextButton == null) {
            return;
        }
        for (TableRow r : rows) {
            table.addView(r);
        }
        // page is zero-based, so page 0 of 3 is shown with the values 1 and 3.
        pagerText.setText(getContext().getString(R.string.f_directory_pager, page + 1, data.getPageCount()));
        // Afterwards, previous is hidden only on page 0 and next only on the last page. With 3
        // pages, page 0 hides previous, page 2 hides next, and page 1 shows both.
        if (prevButton.getVisibility() == VISIBLE) {
            if (page == 0) {
                prevButton.setVisibility(INVISIBLE);
            }
        } else {
            if (page > 0)
                prevButton.setVisibility(VISIBLE);
        }
        if (nextButton.getVisibility() == VISIBLE) {
            if (page == data.getPageCount() - 1) {
                nextButton.setVisibility(INVISIBLE);
            }
        } else {
            if (page < data.getPageCount() - 1)
                nextButton.setVisibility(VISIBLE);
        }
        ViewUtils.runOnUiThread(() -> hideBanner());
    }

    /**
     * Builds one TableRow per string array and one 14sp black TextView per value. All cells share
     * a single LayoutParams with 8dp side margins and 4dp vertical margins. It runs off the UI
     * thread, from loadPageAsync.
     */
    private List<TableRow> buildRows(int page) {
        List<TableRow> rows = new ArrayList<>();
        int borderSize = ViewUtils.dpToPx(getContext(), 8);
        int padding = ViewUtils.dpToPx(getContext(), 4);
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(borderSize, padding, borderSize, padding);
        List<String[]> pageRows = data.getPageRows(page);
        int black = Color.rgb(0, 0, 0);
        for (String[] rowData : pageRows) {
            TableRow row = new TableRow(getContext());
            for (String value : rowData) {
                TextView cell = new TextView(getContext());
                cell.setText(value);
                cell.setLayoutParams(cellParams);
                cell.setGravity(Gravity.START | Gravity.TOP);
                cell.setTypeface(cell.getTypeface(), Typeface.NORMAL);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                cell.setTextColor(black);
                row.addView(cell);
            }
            rows.add(row);
        }
        return rows;
    }

    private void hideBanner() {
        ViewUtils.setVisibility(banner, INVISIBLE);
    }

    private void onPrevClick(View v) {
        prevPage();
    }

    private void onNextClick(View v) {
        nextPage();
    }

    /**
     * Builds one bold 16sp cell per model column. The bottom margin is 8dp, where body cells use
     * 4dp.
     */
    private TableRow getHeaderRow() {
        int borderSize = ViewUtils.dpToPx(getContext(), 8);
        int padding = ViewUtils.dpToPx(getContext(), 4);
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(borderSize, padding, borderSize, borderSize);
        TableRow row = new TableRow(getContext());
        int columns = data.getColumnCount();
        for (int i = 0; i < columns; i++) {
            TextViewPrimaryDark cell = new TextViewPrimaryDark(getContext());
            cell.setText(data.getHeader(i));
            cell.setLayoutParams(cellParams);
            cell.setGravity(Gravity.START | Gravity.TOP);
            cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(cell);
        }
        return row;
    }

    private void onRowsLoaded(List rows) {
        addRows(rows);
    }

    private void loadPageAsync(int page) {
        // Captured so the UI-thread callback can tell whether this load is still the newest one.
        Thread self = Thread.currentThread();
        List rows = buildRows(page);
        ViewUtils.runOnUiThread(() -> {
            // For example, pressing next twice quickly starts threads for pages 1 and 2. When page
            // 1's rows arrive, loader already names the second thread, so those rows are
            // discarded.
            if (self == loader)
                onRowsLoaded(rows);
        });
    }

    // Rows are built on a background thread and added to the table on the UI thread
    private void showPage(int page) {
        table.removeAllViews();
        table.addView(getHeaderRow());
        Runnable r = () -> loadPageAsync(page);
        ViewUtils.setVisibility(banner, VISIBLE);
        // Assigned before start, so by the time this thread posts its rows, loader already names
        // this thread or a newer one.
        loader = new Thread(r);
        loader.start();
    }

    private void nextPage() {
        if (data != null) {
            // page is advanced before it is shown, so the field matches the displayed page.
            // Nothing happens on the last page, when there are no pages, or before setData.
            if (page < data.getPageCount() - 1)
                showPage(++page);
        }
    }

    private void prevPage() {
        if (data != null && page > 0)
            showPage(--page);
    }

    /**
     * data must be non-null, because showPage builds the header row from it immediately.
     */
    public void setData(DirectoryModel data) {
        this.data = data;
        page = 0;
        showPage(page);
    }
}
