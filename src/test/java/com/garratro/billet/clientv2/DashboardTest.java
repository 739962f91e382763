package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.uzdash.DashboardStore;
import com.garratro.billet.clientv2.uzdash.Root;
import com.garratro.billet.clientv2.uzdash.UzcardDashFragment;

import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.BackendServer;
import stubs.host.AppStart;
import stubs.host.HostRunner;

/** The dashboard of the user's rides as the backend counts them, drilled down by transport type. */
@RunWith(HostRunner.class)
public class DashboardTest {

    @After
    public void leave() {
        RegisteredUser.leave();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ColumnChartView chart(View screen) {
        return (ColumnChartView) ((ViewGroup) screen.findViewById(R.id.f_uzcard_chart_container)).getChildAt(0);
    }

    /** The dashboard, opened from the drawer, of a user with four rides on a transport card. */
    private static View dashboard() throws Exception {
        MainScreen app = new MainScreen();
        app.user.topUp(app.user.addCard("Metro card", "1000000002", "1937").getId(), 500);
        // three rides of 1.60 paid from 5.00 (two by bus, one by tram), then a bus ride left unpaid
        BackendServer.tap("1000000002", "1001");
        BackendServer.tap("1000000002", "1002");
        BackendServer.tap("1000000002", "2001");
        BackendServer.tap("1000000002", "1001");
        View screen = app.open(R.string.action_drawer_uzcard, UzcardDashFragment.class).requireView();
        until("the counts", () -> text(screen, R.id.f_uzcard_transport_count).equals("3 / 1"));
        return screen;
    }

    @Test
    public void theRidesCountedByTheBackendAreShownAndABarOpensItsRoutes() throws Exception {
        View screen = dashboard();
        assertEquals("4.80", text(screen, R.id.f_uzcard_transport_money));
        assertEquals("0 / 0", text(screen, R.id.f_uzcard_bank_count));

        // paid rides by transport type: bus 2, tram 1; the user taps the bus bar
        until("the chart", () -> chart(screen) != null);
        ColumnChartView chart = chart(screen);
        assertEquals(2, chart.getColumnChartData().getColumns().size());
        SubcolumnValue bus = chart.getColumnChartData().getColumns().get(0).getValues().get(0);
        float x = chart.getChartComputator().computeRawX(0), y = chart.getChartComputator().computeRawY(bus.getValue() / 2);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        until("the bus routes", () -> text(screen, R.id.f_uzcard_breadcrumb).equals("Transport: bus"));
        // the one route of the buses, 94
        assertEquals("94", new String(chart(screen).getColumnChartData().getAxisXBottom().getValues().get(0).getLabelAsChars()));
    }

    /** The counts of a period of the spinner, fetched again. */
    private static String countsOf(View screen, int period) throws Exception {
        Root shown = DashboardStore.getInstance().getRoot();
        String name = screen.getContext().getString(period);
        MainScreen.pick(screen.findViewById(R.id.f_uzcard_period), name::equals);
        until("the reload", () -> DashboardStore.getInstance().getRoot() != shown);
        AppStart.run(100);
        return text(screen, R.id.f_uzcard_transport_count);
    }

    @Test
    public void aMonthsPeriodAndTodayStillCountTodaysRides() throws Exception {
        View screen = dashboard();
        assertEquals("3 / 1", countsOf(screen, R.string.f_uzcard_period_month));
        assertEquals("3 / 1", countsOf(screen, R.string.f_uzcard_period_today));
    }
}
