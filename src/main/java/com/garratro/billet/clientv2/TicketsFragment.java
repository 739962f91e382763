/*
 * Lists the user's tickets from a local object store and keeps that store in step with the server.
 * On view restore it first shows whatever is stored, then requests a fresh list through BilletApi.
 * loadTickets replaces the stored tickets with the parsed response in one transaction and redraws.
 * refreshTicketList builds the adapter's list from the store, and its result chooses between the
 * data view and the empty or error layouts. Swipe-to-refresh repeats the request, while the add
 * button and the header's back action report to the ResetView host found in onAttach.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.TicketFareAdapter;
import com.garratro.billet.clientv2.di.ResetView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.data.dto.TicketInfo;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.TipConfig;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TicketsFragment extends BaseFragment {

    private View rootView;

    private SwipeRefreshLayout swipeRefresh;

    private TicketFareAdapter ticketAdapter;

    private CommonButtonImage showAllButton;
    private FrameLayout bannerLoadingLayout;
    private FrameLayout loadErrorLayout;
    private FrameLayout noTicketsLayout;
    private FabAccent addFab;
    private RelativeLayout dataContainer;

    private ResetView listener;

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::requestTickets;

    private final View.OnClickListener addClickListener = this::onAddClick;

    /**
     * Callback for BilletApi.getTickets. It returns early once the fragment has no context, so a
     * late response after detach changes neither the store nor the views.
     */
    private void loadTickets(String tickets, ApiError error) {
        if (getContext() == null) {
            return;
        }

        showStatus(false, null);

        if (error != null) {
            // An API error is shown to the user but does not stop processing, so any body that
            // came with it is still parsed.
            showConfirmation(getString(error.getMessageRes()), null, null);
        }

        try {
            final List<Ticket> ticketList = new ArrayList<>();
            // A null body becomes an empty string, which org.json rejects with a JSONException. A
            // failed request therefore falls through to the catch branch and leaves the stored
            // tickets untouched.
            JSONArray ar = new JSONArray(tickets != null ? tickets : "");
            for (int i=0; i<ar.length(); i++) {
                // Entries that Ticket.fromJson turns into null are skipped rather than stored.
                final Ticket t = Ticket.fromJson(ar.getJSONObject(i));
                if (t != null) {
                    ticketList.add(t);
                }
            }
            // replace all stored tickets with the received ones in a single transaction
            final Runnable runnable = () -> {
                App.getBoxStore().boxFor(Ticket.class).removeAll();
                App.getBoxStore().boxFor(Ticket.class).put(ticketList);
            };
            // With a valid but empty array the transaction still clears every stored ticket, and
            // the no-tickets layout is shown below.
            App.getBoxStore().runInTx(runnable);

            // The four layouts are set as a group, so after a successful parse exactly one of the
            // data container and the no-tickets layout is visible.
            if (refreshTicketList()) {
                ViewUtils.setVisibility(dataContainer, View.VISIBLE);
                ViewUtils.setVisibility(bannerLoadingLayout, View.INVISIBLE);
                ViewUtils.setVisibility(loadErrorLayout, View.INVISIBLE);
                ViewUtils.setVisibility(noTicketsLayout, View.INVISIBLE);
            } else {
                ViewUtils.setVisibility(dataContainer, View.INVISIBLE);
                ViewUtils.setVisibility(bannerLoadingLayout, View.INVISIBLE);
                ViewUtils.setVisibility(loadErrorLayout, View.INVISIBLE);
                ViewUtils.setVisibility(noTicketsLayout, View.VISIBLE);
            }

            bindAddFab();
            // Hints are posted 300 ms later, after the add button has been bound and made visible,
            // since the first tip targets it.
            ViewUtils.postDelayed(this::showHints, 300L);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            if (refreshTicketList()) {
                ViewUtils.setVisibility(dataContainer, View.VISIBLE);
                ViewUtils.setVisibility(bannerLoadingLayout, View.INVISIBLE);
                ViewUtils.setVisibility(loadErrorLayout, View.INVISIBLE);
                ViewUtils.setVisibility(noTicketsLayout, View.INVISIBLE);
                bindAddFab();
                ViewUtils.postDelayed(this::showHints, 300L);
            } else {
                ViewUtils.setVisibility(dataContainer, View.INVISIBLE);
                ViewUtils.setVisibility(bannerLoadingLayout, View.INVISIBLE);
                ViewUtils.setVisibility(loadErrorLayout, View.VISIBLE);
                ViewUtils.setVisibility(noTicketsLayout, View.INVISIBLE);
            }
        } finally {
            // Runs after either branch, so the loading banner is hidden and the swipe spinner is
            // stopped whatever the parse outcome.
            ViewUtils.setVisibility(bannerLoadingLayout, View.INVISIBLE);
            ViewUtils.post(this::hideRefreshing);
        }
    }

    private void hideRefreshing() {
        // Stops the spinner only if it is running, so a call when no refresh was started changes
        // nothing.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public static TicketsFragment newInstance() {
        TicketsFragment f = new TicketsFragment();
        f.setArguments(new Bundle());
        return f;
    }

    private void requestTickets() {
        // Shared by the swipe listener and onViewStateRestored, and the response always lands in
        // loadTickets.
        BilletApi.getTickets(null, (tickets, error) -> loadTickets(tickets, error));
    }

    /**
     * Reads only the store, never the network. Status-1 tickets come first, sorted by start time
     * descending, so start times 200 and 100 appear as 200, 100. When show-all is checked, a
     * divider marker and the status-0 tickets in the same order follow. The result says whether
     * the store holds any ticket of any status, which can be true while the visible list is empty.
     */
    private boolean refreshTicketList() {
        final List<Ticket> ticketList = new ArrayList<>(App.getBoxStore().boxFor(Ticket.class).query()
                .equal(TicketInfo.statusProperty, 1L)
                .sort((t1, t2) -> Long.compare(t2.getStartDate().getTime(), t1.getStartDate().getTime()))
                .build()
                .find()
        );

        if (showAllButton.isChecked()) {
            final Ticket divider = new Ticket();
            divider.isDivider = true;
            ticketList.add(divider);

            ticketList.addAll(App.getBoxStore().boxFor(Ticket.class).query()
                    .equal(TicketInfo.statusProperty, 0L)
                    .sort((t1, t2) -> Long.compare(t2.getStartDate().getTime(), t1.getStartDate().getTime()))
                    .build()
                    .find());
        }

        ticketAdapter.setTickets(ticketList);

        return App.getBoxStore().boxFor(Ticket.class).count() > 0;
    }

    private void bindAddFab() {
        // Looked up again on every call and made visible here. Only the load paths that show data
        // or the no-tickets layout reach this call.
        addFab = (FabAccent) rootView.findViewById(R.id.f_tickets_fab);
        if (addFab != null) {
            addFab.setOnClickListener(addClickListener);
            ViewUtils.setVisibility(addFab, View.VISIBLE);
        }
    }

    private void showHints() {
        if (getContext() == null) {
            return;
        }

        // The add tip closes on any touch while the history tip does not. Both are queued on one
        // screen in this order.
        final TipConfig tc1 = TipConfig.builder()
                .target(addFab)
                .circle(true)
                .padding(10)
                .text(R.string.hint_ticket_add_text)
                .dismissOnTouch(true)
                .key("hsTicketAdd")
                .build();
        final TipConfig tc2 = TipConfig.builder()
                .target(showAllButton)
                .circle(true)
                .padding(10)
                .text(R.string.hint_ticket_history_text)
                .dismissOnTouch(false)
                .key("hsOldTicket")
                .build();
        getScreen()
                .add(tc1)
                .add(tc2)
                .show();
    }

    private void onAddClick(View v) {
        if (listener != null) {
            // Disabled before the host resets, so a second tap cannot reach onReset again. The
            // flag is written under "hsTicketAdd", the same key the add tip uses.
            addFab.setEnabled(false);
            SecurePreferences.putBoolean2("hsTicketAdd", true);
            listener.onReset();
        }
    }

    /**
     * Toggling show-all only rebuilds the list from the store. The returned flag is ignored, so
     * the layouts stay as they were.
     */
    private void onShowAllChanged(CompoundButton buttonView, boolean isChecked) {
        refreshTicketList();
    }

    private void reloadLoading() {
        showStatus(false, null);
    }

    /**
     * The context is checked first, then the parent fragment. If neither implements ResetView, the
     * attach fails with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        Object c = context;
        super.onAttach(context);
        if (!(c instanceof ResetView)) {
            if (getParentFragment() instanceof ResetView)
                c = getParentFragment();
            else
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + ResetView.class.getSimpleName() + " implementation.");
        }
        listener = (ResetView) c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tickets, container, false);

        // The header's back action goes to the host found in onAttach.
        new ExpandableContainer(rootView.findViewById(R.id.header_inner), getString(R.string.f_tickets_title), () -> listener.onBackRequested());

        bannerLoadingLayout = (FrameLayout) rootView.findViewById(R.id.f_tickets_banner_loading);
        loadErrorLayout = (FrameLayout) rootView.findViewById(R.id.f_tickets_load_error);
        noTicketsLayout = (FrameLayout) rootView.findViewById(R.id.f_tickets_no_tickets);
        dataContainer = (RelativeLayout) rootView.findViewById(R.id.f_tickets_data_container);

        showAllButton = (CommonButtonImage) rootView.findViewById(R.id.f_tickets_btn_show_all);
        showAllButton.setColorFore(ClientSettings.getInstance().getAccentColor());
        showAllButton.setOnCheckedChangeListener(this::onShowAllChanged);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.f_tickets_list_swipe);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.bpc_primary, R.color.colorAccent);

        final ListView ticketView = (ListView) rootView.findViewById(R.id.f_tickets_list);
        // Starts with an empty list, and refreshTicketList supplies the contents.
        ticketAdapter = new TicketFareAdapter(swipeRefresh.getContext(), new ArrayList<>());
        ticketView.setAdapter(ticketAdapter);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Stored tickets appear at once, with the spinner running while the fresh request is in
        // flight. With an empty store only the loading banner shows.
        if (refreshTicketList()) {
            ViewUtils.setVisibility(dataContainer, View.VISIBLE);
            swipeRefresh.setRefreshing(true);
        } else {
            ViewUtils.setVisibility(bannerLoadingLayout, View.VISIBLE);
        }

        // The request is issued on every restore, whether or not stored data was found.
        refreshListener.onRefresh();
        // reloadLoading makes the same showStatus(false, null) call that loadTickets begins with.
        ViewUtils.post(this::reloadLoading);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
