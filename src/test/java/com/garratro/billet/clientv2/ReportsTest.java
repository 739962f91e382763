package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import stubs.host.HostRunner;

/** J29: the tiles the app opens on, the reports' dashboards and the transactions directory (local demo data). */
@RunWith(HostRunner.class)
public class ReportsTest {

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
        until("the dashboards", () -> dashes.getAdapter() != null && dashes.getAdapter().getCount() == 3);
        long transactions = App.getBoxStore().boxFor(DummyTransaction.class).count();
        assertTrue(transactions > 0);

        DirectoryFragment directory = app.open(R.string.action_drawer_directory, DirectoryFragment.class);
        TableLayout table = (TableLayout) MainScreen.find(directory.requireView(), TableLayout.class);
        // a header row and a page of transactions, newest first
        until("the rows", () -> table.getChildCount() > 1);
        assertEquals(Math.min(transactions, 50) + 1, table.getChildCount());
    }
}
