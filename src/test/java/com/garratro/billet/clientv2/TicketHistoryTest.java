/*
 * A train ticket is bought directly at the backend for the registered user. It must appear once
 * among the active tickets and once in the history. From the history row, the QR dialog must draw
 * the code in a secure window, and the ticket is then returned through a confirmation.
 */
package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.shown;
import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.HostRunner;

/** A bought train ticket among the active tickets and in the ticket history, its QR code, and its return. */
@RunWith(HostRunner.class)
public class TicketHistoryTest {

    /**
     * Runs before and after the test, so each run starts and ends on a new process with the
     * backend stopped.
     */
    @Before
    @After
    public void reset() {
        RegisteredUser.leave();
    }

    @Test
    public void aTicketShowsItsQrAndIsReturned() throws Exception {
        MainScreen app = new MainScreen();
        app.user.trainTicket();
        ListView active = app.open(R.string.drawer_menu_active_tickets, ActiveTicketsFragment.class).requireView().findViewById(R.id.f_tickets_list);
        until("the active ticket", () -> active.getChildCount() == 1);

        HistoryFragment history = app.open(R.string.drawer_menu_history, HistoryFragment.class);
        ListView tickets = history.requireView().findViewById(R.id.f_history_list);
        until("the ticket", () -> tickets.getChildCount() == 1);

        click(tickets.getChildAt(0).findViewById(R.id.item_ticket_btn_qr));
        EventQrDialog qr = shown(history.getChildFragmentManager(), EventQrDialog.class);
        assertNotNull(((ImageView) qr.requireView().findViewById(R.id.d_event_qr_qr)).getDrawable());
        // FLAG_SECURE on the dialog's window keeps the QR code out of screenshots and non-secure
        // displays.
        assertTrue((qr.requireDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Dismissed so the next click reaches the list and not the open dialog.
        qr.dismiss();

        click(tickets.getChildAt(0).findViewById(R.id.item_ticket_btn_return));
        // Robolectric's latest AlertDialog is the return confirmation; its positive button sends
        // the return.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // the list, loaded again from the backend, marks the ticket returned
        until("the returned ticket", () -> tickets.getChildCount() == 1
                && tickets.getChildAt(0).findViewById(R.id.item_ticket_returned).getVisibility() == View.VISIBLE);
    }
}
