/*
 * Walks a registered user through the tiles the app opens on, the reports dashboards and the
 * transactions directory. On the dashboards it opens a report's zoomed chart, then adds a
 * column-chart report named Takings and finds its chart inside the new row. The number of locally
 * stored demo transactions, read once the dashboards have loaded, sets how many rows the directory
 * must show.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.pick;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.type;
import static com.garratro.billet.clientv2.MainScreen.until;
import static com.garratro.billet.clientv2.MainScreen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TableLayout;

import androidx.recyclerview.widget.RecyclerView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.DummyTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import lecho.lib.hellocharts.view.ColumnChartView;

import stubs.host.HostRunner;

/** The tiles the app opens on, the reports' dashboards (zoomed, one added) and the transactions directory (local demo data). */
@RunWith(HostRunner.class)
public class ReportsTest {

    /**
     * Runs before and after the test, so it starts and ends on a new process with the backend
     * stopped.
     */
    @Before
    @After
    public void reset() {
        RegisteredUser.leave();
    }

    @Test
    public void theTilesThenTheDashboardsOfTheReportsAndTheirTransactionsInTheDirectory() throws Exception {
        MainScreen app = new MainScreen();
        // the first drawer entry of the configuration
        TilesFragment tiles = shown(app.main().getChildFragmentManager(), TilesFragment.class);
        RecyclerView tileList = tiles.requireView().findViewById(R.id.f_tiles_recycler_view);
        until("the tiles", () -> tileList.getAdapter() != null && tileList.getAdapter().getItemCount() > 1);

        DashboardFragment reports = app.open(R.string.action_drawer_reports, DashboardFragment.class);
        ListView dashes = reports.requireView().findViewById(R.id.f_dash_list);
        // There are three dashboards before any is added; the later wait for four shows the added
        // one was kept.
        until("the dashboards", () -> dashes.getAdapter() != null && dashes.getAdapter().getCount() == 3);
        // The demo transactions are stored locally by now, and their count sets the directory's
        // expected row count below.
        long transactions = App.getBoxStore().boxFor(DummyTransaction.class).count();
        assertTrue(transactions > 0);

        // a report's zoom draws its chart enlarged
        until("the rows", () -> dashes.getChildCount() > 0);
        // The zoom button of the first row exists only once the list has laid out a child view,
        // hence the wait just above.
        click(dashes.getChildAt(0).findViewById(R.id.item_dash_zoom));
        ZoomDialogFragment zoom = shown(reports.getChildFragmentManager(), ZoomDialogFragment.class);
        FrameLayout zoomed = zoom.requireView().findViewById(R.id.d_dash_zoom_container);
        until("the zoomed chart", () -> zoomed.getChildCount() > 0);
        click(zoom.requireView().findViewById(R.id.d_dash_zoom_close));

        // a report added with a column chart gets its row
        click(reports.requireView().findViewById(R.id.f_dash_btn_add));
        DashEditDialog edit = shown(reports.getChildFragmentManager(), DashEditDialog.class);
        View type = edit.requireView().findViewById(R.id.d_edit_dash_type);
        // The chart types count as loaded when the spinner holds more than one entry; pick then
        // chooses the entry equal to COLUMN.
        until("the chart types", () -> MainScreen.spinner(type).getCount() > 1);
        type(edit.requireView().findViewById(R.id.d_edit_dash_desc), "Takings");
        pick(type, "COLUMN"::equals);
        click(edit.requireView().findViewById(R.id.d_edit_dash_btn_save));
        until("the added report", () -> dashes.getCount() == 4);
        // scrolled down to it
        dashes.setSelection(3);
        // ListView builds views only for rows on screen, so withText can find Takings only after
        // the selection has scrolled row 3 into view.
        until("its row", () -> withText(dashes, "Takings") != null);
        View row = withText(dashes, "Takings");
        while (row.getParent() != dashes) row = (View) row.getParent();
        assertTrue(MainScreen.find(row, ColumnChartView.class) != null);

        DirectoryFragment directory = app.open(R.string.action_drawer_directory, DirectoryFragment.class);
        TableLayout table = (TableLayout) MainScreen.find(directory.requireView(), TableLayout.class);
        // a header row and a page of transactions, newest first
        until("the rows on view", () -> table.getChildCount() > 1 && table.isShown());
        // One header row plus at most a 50-row page: 7 transactions give 8 children, 120 give 51.
        assertEquals(Math.min(transactions, 50) + 1, table.getChildCount());
    }
}
