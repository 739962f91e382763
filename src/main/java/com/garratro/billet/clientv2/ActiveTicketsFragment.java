/*
 * Lists the user's active train tickets and, on request, builds a token for the token panel.
 * onCreateView inflates the layout, links the header's back action to the host's BackListener,
 * creates the QrCodePanel and NfcView helpers, and schedules loadTickets for 200 ms later.
 * loadTickets fetches the tickets through ApiClient, filters them with getActiveTickets and sets
 * the adapter. showQr shows a status and starts a thread that waits, builds a token and then, on
 * the UI thread, reveals the banner and passes the token to the panel. The listener is set in
 * onAttach and cleared in onDetach.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.TicketAdapter;
import com.garratro.billet.clientv2.control.NfcView;
import com.garratro.billet.clientv2.control.QrCodePanel;
import com.garratro.billet.clientv2.di.MainActivityHolder;
import com.garratro.billet.clientv2.di.ServiceController;
import com.garratro.billet.clientv2.di.ServiceControl;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Lists the user's active train tickets and shows a token panel for a ticket on request; the host must
 * implement BackListener.
 */
public class ActiveTicketsFragment extends BaseFragment
        implements TicketAdapter.TicketListener,
                   MainActivityHolder
{
    /**
     * Back handler taken from the activity or the parent fragment in onAttach; it is null after
     * onDetach.
     */
    private BackListener listener;
    /**
     * Receives the generated token through startService; it is created in onCreateView and stays
     * null until then, which generateQrCode checks.
     */
    private ServiceControl ticketsPresenter;
    private ServiceController bannerController;
    /**
     * Stays null until onCreateView; the API callback checks it because the response can arrive at
     * any time.
     */
    private ListView ticketList;
    /**
     * Hidden banner area that generateQrCode makes visible once a token exists.
     */
    private FrameLayout bannerContainer;

    public ActiveTicketsFragment()
    {
    }

    public static ActiveTicketsFragment newInstance()
    {
        final ActiveTicketsFragment fragment = new ActiveTicketsFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        final Object obj;

        // The activity is tried first, and the parent fragment only if the activity does not
        // implement BackListener; any other host fails at once with a RuntimeException.
        if (context instanceof BackListener)
        {
            obj = context;
        }
        else if (getParentFragment() instanceof BackListener)
        {
            obj = getParentFragment();
        }
        else
        {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                                       BackListener.class.getSimpleName() + " implementation.");
        }
        listener = (BackListener) obj;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_active_tickets, container, false);

        final View headerCard = view.findViewById(R.id.header_inner);
        // The header's back action calls the listener, so it relies on the fragment still being
        // attached when the user taps it.
        new ExpandableContainer(headerCard, getString(R.string.drawer_menu_active_tickets), () -> listener.onBackRequested());

        ticketList = view.findViewById(R.id.f_tickets_list);
        ticketsPresenter = new QrCodePanel(view, this);
        bannerController = new NfcView(view, this);
        bannerContainer = view.findViewById(R.id.f_tickets_banner);

        // Posting through the view's queue runs the load after onCreateView returns; loadTickets
        // checks the context again in case the fragment was detached during the 200 ms.
        view.postDelayed(this::loadTickets, 200);

        return view;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the host reference so a detached fragment does not hold its activity.
        listener = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void openTicket(final TrainTicket trainTicket)
    {
    }

    @Override
    public void returnTicket(final TrainTicket trainTicket)
    {
    }

    private void loadTickets()
    {
        // getContext() is null once detached, so no request is made then.
        if (getContext() == null)
        {
            return;
        }
        // The user's tickets come from the server, as in HistoryFragment.
        ApiClient.getInstance().getTickets((ticketPage, exception) -> {
            // The callback may run after the fragment has left its host, so the context and list
            // are checked again; on an exception or an empty page the list is left as it was.
            if (getContext() != null && ticketList != null && ticketPage != null && ticketPage.content != null)
            {
                final TicketAdapter ticketAdapter = new TicketAdapter(getContext(), this, getActiveTickets(ticketPage.content));
                ticketList.setAdapter(ticketAdapter);
            }
        });
        // The status is hidden as soon as the request is sent, not when the response arrives.
        showStatus(false, null);
    }

    /**
     * Keeps the tickets not returned that start later than two hours ago.
     */
    public static List<TrainTicket> getActiveTickets(final List<TrainTicket> tickets)
    {
        // The bound is now minus 2 × 3600 × 1000 = 7,200,000 ms. At 12:00, a ticket starting at
        // exactly 10:00 is dropped because after() is strict, and one starting at 10:01 is kept.
        // The list passed in must not be null.
        final Date territorialityBound = new Date(new Date().getTime() - (3600 * 2 * 1000));
        final List<TrainTicket> active = new ArrayList<>();
        for (final TrainTicket ticket : tickets)
        {
            try
            {
                // A status of 5 excludes a ticket whatever its time. A timeStart that fails to
                // parse throws ParseException, and the empty catch skips only that ticket.
                if (ticket.act_status != 5 && DateFormatUtils.parseDate(ticket.timeStart).after(territorialityBound))
                {
                    active.add(ticket);
                }
            }
            catch (final ParseException ignored)
            {
            }
        }
        return active;
    }

    @Override
    public void share(final TrainTicket ticket)
    {
    }

    private void submitToken(final String token)
    {
        ticketsPresenter.startService(token);
    }

    /**
     * Runs on the thread that showQr starts, so the sleep does not hold up the UI.
     */
    private void generateQrCode()
    {
        if (getContext() == null
            || ticketsPresenter == null
            || bannerContainer == null)
        {
            return;
        }
        // random delay of 750 to 1750 ms
        ViewUtils.sleep(Math.round(Math.random() * 1000) + 750);

        // The token is the text of the current date followed by a random UUID, Base64-encoded with
        // no line breaks; it does not depend on the ticket given to showQr.
        final String qrCode = Base64.encodeToString((new Date().toString() + UUID.randomUUID()).getBytes(), Base64.NO_WRAP);
        // View changes must run on the UI thread, so the banner, the token hand-off and the status
        // reset are posted there together.
        ViewUtils.runOnUiThread(() -> {
            ViewUtils.animateVisibility(bannerContainer, View.VISIBLE);
            submitToken(qrCode);
            showStatus(false, null);
        });
    }

    @Override
    public void showQr(final TrainTicket ticket)
    {
        if (getContext() == null)
        {
            return;
        }
        final Runnable runnable = this::generateQrCode;
        final String statusText = getString(R.string.banner_load_qr);
        // The loading status is shown on the calling UI thread before the background work starts.
        showStatus(true, statusText);
        new Thread(runnable).start();
    }

    @Override
    public void setDrawerEnabled(final boolean unlockDrawer)
    {
        if (getView() == null)
        {
            return;
        }
        final LinearLayout flashBar = getView().findViewById(R.id.ac_main_tags_list_banner);
        if (flashBar == null)
        {
            return;
        }
        // Both branches leave the banner invisible; true hides it at once, false hides it with an
        // animation.
        if (unlockDrawer)
        {
            flashBar.setVisibility(View.INVISIBLE);
        }
        else
        {
            ViewUtils.animateVisibility(flashBar, View.INVISIBLE);
        }
    }

    @Override
    public ActivityMain getActivityMain()
    {
        // getActivity() is null when detached, and the cast fails if the host is not an
        // ActivityMain.
        return (ActivityMain) getActivity();
    }

    public interface BackListener
    {
        void onBackRequested();
    }
}
