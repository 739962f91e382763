/*
 * Shows the user's trip events in a swipe-to-refresh list and adds two collapsible panels: one
 * filters the list and one holds charts. Events fetched from the server go into the local
 * ObjectBox store, and the list is always rebuilt from that store, so filters and cached data work
 * even when no request succeeds. The flow is onCreateView, then initViews 300 ms later, then
 * refreshList, requestEvents and eventsCallback, and finally reloadFilteredEvents, which applies
 * the committed filter fields. Filter inputs reach those fields only through applyFilter or
 * resetFilter. Both panels open and close by animating their layout height between 0 and a height
 * measured once.
 */
package com.garratro.billet.clientv2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.chart.ChartController;
import com.garratro.billet.clientv2.chart.PeriodSelector;
import com.garratro.billet.clientv2.chart.model.AggregateMode;
import com.garratro.billet.clientv2.chart.model.ChartStyle;
import com.garratro.billet.clientv2.chart.model.GroupingMode;
import com.garratro.billet.clientv2.chart.model.PeriodUnit;
import com.garratro.billet.clientv2.control.PlaqueDebtDialog;
import com.garratro.billet.clientv2.adapter.EventAdapter;
import com.garratro.billet.clientv2.di.EventListener;
import com.garratro.billet.clientv2.di.Readiness;
import com.garratro.billet.clientv2.di.TimedView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountInfo;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.TipConfig;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.MapsInitializer;

import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EventListener to handle open, delete, update and filter requests from list rows.
 * Implements Readiness through isReady, which closes an open panel and returns whether it did
 * anything.
 */
public class TripsFragment extends BaseFragment implements EventListener, Readiness
{
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private EventAdapter eventAdapter;
    private PlaqueDebtDialog drawerHeader;

    private CommonButtonImage filterToggle;
    private LinearLayout filterBanner;
    private LinearLayout filterContainer;
    private CommonText startDateInput;
    private CommonText endDateInput;
    private CommonSpinner actionSpinner;
    private CommonSpinner accountSpinner;
    private CommonSpinner tagSpinner;
    private String allActionValue;
    private String allAccountValue;
    private String allTagValue;

    /**
     * Host callback taken in onAttach from the activity or the parent fragment, and cleared in
     * onDetach.
     */
    private TimedView listener;

    /**
     * A value of 0 means the filter panel has not been measured yet. showFilterPanel measures it
     * once and reuses that height for every later open and collapse.
     */
    private int filterHeight = 0;
    /**
     * Target height of the chart panel. captureListHeight sets it to the list container's height
     * after layout. It is measured from the chart content only if it is still 0 when the chart
     * first opens.
     */
    private int chartHeight;

    private LinearLayout chartContainer;
    private CommonButtonImage chartToggle;
    private PeriodSelector periodSelector;
    private ChartController chartView;
    /**
     * 0 means no chart set is built, 1 means the trip set from showTripCharts, and 2 means the
     * monthly set from showMonthlyCharts. The navigation buttons switch on this value, and
     * collapsing the chart panel resets it to 0.
     */
    private int chartMode = 0;

    /**
     * Committed filter values read by reloadFilteredEvents, where null means no constraint. Only
     * applyFilter and resetFilter write them, so editing the panel's inputs has no effect until
     * Apply is pressed.
     */
    private Date startDate = null;
    private Date endDate = null;
    private String actionFilter = null;
    private String accountFilter = null;
    private String tagFilter = null;

    /**
     * Makes onFirstPageLoaded run after the first successful page only, not on every
     * pull-to-refresh.
     */
    private boolean initialLoaded = false;

    /**
     * Handles the events response. It parses the "content" array into EventEntry objects, stores
     * them, then rebuilds the visible list from the store so the current filters also apply to the
     * new data.
     */
    private final StringResultListener eventsCallback = (result, err) ->
    {
        // The fragment may have been detached while the request was running, and getString below
        // needs a context.
        if (getContext() == null)
        {
            return;
        }

        // Error paths turn off the refresh indicator and return before the list is
        // reloaded, so the list keeps whatever it showed.
        if (err != null)
        {
            if (refreshLayout != null)
            {
                refreshLayout.setRefreshing(false);
            }

            // An auth error is handed to the host as a login request, posted to run after this
            // callback.
            if (err.isAuthError())
            {
                ViewUtils.post(listener::onLoginRequired);
            }
            else
            {
                showConfirmation(getString(err.getMessageRes()), null, null);
            }

            return;
        }

        // On success the indicator is cleared only if it is actually spinning.
        if ((refreshLayout != null) && refreshLayout.isRefreshing())
        {
            refreshLayout.setRefreshing(false);
        }

        List<EventEntry> events = new ArrayList<>();

        try
        {
            // A null result becomes an empty string, which JSONObject rejects with a
            // JSONException, so it ends in the invalid-response message and nothing is stored.
            final JSONObject eventsData = new JSONObject(result != null ? result : "");
            final JSONArray jsonEvents = eventsData.optJSONArray("content");

            if (jsonEvents != null)
            {
                for (int i = 0; i < jsonEvents.length(); i++)
                {
                    events.add(EventEntry.fromJson(jsonEvents.getJSONObject(i), getString(R.string.route_name_not_set)));
                }
            }
        }
        catch (JSONException ex)
        {
            // Entries parsed before the failing element stay in the events list and are still
            // stored below.
            AuditEvent.logException(ex);
            ViewUtils.logError(ex);
            showConfirmation(getString(R.string.err_invalid_response), null, null);
        }

        // Nothing is removed from the box here, so entries from earlier responses stay cached
        // alongside the new ones.
        App.getBoxStore().boxFor(EventEntry.class).put(events);

        reloadFilteredEvents();

        if (!initialLoaded)
        {
            // Posted so the header load starts after this callback finishes. The flag is set right
            // away, so a second response arriving before the post still cannot schedule it again.
            ViewUtils.post(() -> onFirstPageLoaded());
            initialLoaded = true;
        }
    };

    private final View.OnClickListener startDateClick = (this::onStartDateClick);
    private final View.OnClickListener endDateClick = (this::onEndDateClick);

    /**
     * Runs 300 ms after onCreateView and returns if the view is already gone. Both
     * ViewStub.inflate calls work only once per view, so this must not run twice for the same view
     * hierarchy.
     */
    private void initViews()
    {
        if (getView() == null)
        {
            return;
        }

        refreshLayout = getView().findViewById(R.id.f_trips_list_container);
        refreshLayout.setColorSchemeColors(ClientSettings.getInstance().getPrimaryDarkColor(), ClientSettings.getInstance().getAccentColor());
        // Pull-to-refresh skips refreshList and only requests again. The cached list stays visible
        // until the response arrives.
        refreshLayout.setOnRefreshListener(this::requestEvents);
        // Posted so the height is read after the first layout pass. Before that the container
        // would report 0.
        refreshLayout.post(this::captureListHeight);

        listView = getView().findViewById(R.id.f_trips_list);
        eventAdapter = new EventAdapter(listView.getContext(), this, new ArrayList<>());
        listView.setAdapter(eventAdapter);

        //banner
        filterBanner = getView().findViewById(R.id.f_trips_banner);
        filterBanner.setOnClickListener(this::onBannerClick);

        ViewStub stub2 = getView().findViewById(R.id.f_trips_header);
        LinearLayout header = (LinearLayout) stub2.inflate();
        filterToggle = header.findViewById(R.id.f_trips_btn_filter);
        filterToggle.setColorFore(ClientSettings.getInstance().getAccentColor());
        filterToggle.setColorBg(Color.WHITE);
        filterToggle.setOnCheckedChangeListener(this::onFilterToggled);

        chartToggle = header.findViewById(R.id.f_trips_btn_chart);
        // The chart toggle is wired only when charts are enabled in settings and the store already
        // holds a debit or authorization entry. That check sees data cached by earlier sessions,
        // because the fetch for this session starts later, in refreshList.
        if (!ClientSettings.getInstance().isTripChartHidden() && findLastDebitEntry() != null)
        {
            chartToggle.setChecked(false);
            chartToggle.setVisibility(View.VISIBLE);
            chartToggle.setColorFore(ClientSettings.getInstance().getAccentColor());
            chartToggle.setColorBg(Color.WHITE);
            chartToggle.setOnCheckedChangeListener(this::onChartToggled);
        }

        // The refresh runs 100 ms later and the drawer hint 500 ms later, after the views above
        // are set up.
        ViewUtils.runDelayed(this::refreshList, 100);
        ViewUtils.runDelayed(this::showDrawerHint, 500);

        drawerHeader.postToTitle(() -> reloadEvents());
    }

    /**
     * Returns the stored AUTHORIZATION or DEBIT entry with the newest sortDate, matching actions
     * case-insensitively, or null when none is stored. It decides whether the chart toggle is
     * offered and which year the chart opens on.
     */
    private EventEntry findLastDebitEntry()
    {
        Query<EventEntry> entryQuery = App
                .getBoxStore()
                .boxFor(EventEntry.class)
                .query()
                .equal(EventEntryEntityInfo.actionProperty, "AUTHORIZATION", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .or()
                .equal(EventEntryEntityInfo.actionProperty, "DEBIT", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .order(EventEntryEntityInfo.sortDateProperty, QueryBuilder.DESCENDING)
                .build();
        return entryQuery.findFirst();
    }

    private boolean hasEvents()
    {
        return App
                .getBoxStore()
                .boxFor(EventEntry.class)
                .count() > 0;
    }

    /**
     * Hides the banner at once, then shrinks the filter panel from its measured height to 0 over
     * 250 ms with an accelerating curve. The panel must already be inflated, because the update
     * listener writes to its layout params.
     */
    private void collapseFilter()
    {
        ViewUtils.setVisibility(filterBanner, View.INVISIBLE);

        final ValueAnimator heightAnim = ValueAnimator.ofInt(filterHeight, 0);
        heightAnim.setDuration(250);
        heightAnim.setInterpolator(new AccelerateInterpolator());
        heightAnim.addUpdateListener(this::applyFilterPanelHeight);
        heightAnim.start();
        ViewUtils.post(this::clearFilterTag);
    }

    private void clearFilterTag()
    {
        filterContainer.setTag(null);
    }

    /**
     * Tapping the banner closes the panel indirectly: unchecking the toggle fires
     * onFilterToggled(false), which calls collapseFilter.
     */
    private void onBannerClick(View v)
    {
        if (filterToggle.isChecked())
        {
            filterToggle.setChecked(false);
        }
    }

    private void onFilterToggled(CompoundButton btn, boolean state)
    {
        if (state)
        {
            showFilterPanel();
        }
        else
        {
            collapseFilter();
        }
    }

    private void onChartToggled(CompoundButton btn, boolean state)
    {
        toggleChartPanel(state);
    }

    /**
     * Selection callback of the deepest chart level. It unchecks the chart toggle, whose change
     * listener collapses the chart panel, and then shows the selected chart entries in the list in
     * place of the filtered results.
     */
    private void setListItems(List<EventEntry> events)
    {
        chartToggle.setChecked(false);
        eventAdapter.setEvents(events);
    }

    /**
     * If the store already has events, shows them at once with the current filters. It then shows
     * the refresh indicator and requests fresh data, and eventsCallback clears the indicator and
     * reloads.
     */
    private void refreshList()
    {
        if (getContext() == null)
        {
            return;
        }

        if (hasEvents())
        {
            reloadFilteredEvents();
        }

        refreshLayout.setRefreshing(true);
        requestEvents();
    }

    private void requestEvents()
    {
        // Asks for 250 events, limited to the action types that EventEntry.getActionsTopRaw
        // returns.
        BilletApi.getEventsByCount(250, EventEntry.getActionsTopRaw(), eventsCallback);
    }

    public static TripsFragment newInstance()
    {
        TripsFragment fragment = new TripsFragment();

        final Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private void reloadEvents()
    {
        showStatus(false, null);
    }

    /**
     * Builds one store query from the committed filter fields, so every condition that is present
     * must hold. Date bounds are strict, so an entry dated exactly at startDate or endDate is left
     * out. Results are sorted newest first, with entries that have no sortDate placed last.
     * hasFilter records whether any condition was actually added.
     */
    private void reloadFilteredEvents()
    {
        if (getContext() == null)
        {
            return;
        }

        QueryBuilder<EventEntry> queryBuilder = App
                .getBoxStore()
                .boxFor(EventEntry.class).query();

        boolean hasFilter = false;

        if (startDate != null)
        {
            queryBuilder = queryBuilder.greater(EventEntryEntityInfo.sortDateProperty, startDate);
            hasFilter = true;
        }

        if (endDate != null)
        {
            queryBuilder = queryBuilder.less(EventEntryEntityInfo.sortDateProperty, endDate);
            hasFilter = true;
        }

        if (!TextUtils.isEmpty(accountFilter))
        {
            // The account filter holds a display name, so it is resolved to an Account id by a
            // case-insensitive name match. If no account matches, or the id is not positive, the
            // condition is dropped and the list is not narrowed by account.
            final Account accountEntity = App
                    .getBoxStore()
                    .boxFor(Account.class)
                    .query()
                    .equal(AccountInfo.nameProperty, accountFilter, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .build()
                    .findFirst();

            if (accountEntity != null && accountEntity.getId() > 0)
            {
                queryBuilder = queryBuilder.equal(EventEntryEntityInfo.accountIdProperty, accountEntity.getId());
                hasFilter = true;
            }
        }
        if (!TextUtils.isEmpty(tagFilter))
        {
            queryBuilder = queryBuilder.equal(EventEntryEntityInfo.idTagNameProperty, tagFilter, QueryBuilder.StringOrder.CASE_INSENSITIVE);
            hasFilter = true;
        }

        if (!TextUtils.isEmpty(actionFilter))
        {
            // The action filter holds the localized label shown in the spinner, so it is mapped
            // back to the raw stored action. If that mapping yields nothing, no action condition
            // is added.
            String rawAction = EventEntry.getActionRawForDisplay(getContext(), actionFilter);
            if (!TextUtils.isEmpty(rawAction))
            {
                queryBuilder = queryBuilder.equal(EventEntryEntityInfo.actionProperty, rawAction, QueryBuilder.StringOrder.CASE_INSENSITIVE);
                hasFilter = true;
            }
        }

        queryBuilder = queryBuilder.order(EventEntryEntityInfo.sortDateProperty, QueryBuilder.DESCENDING | QueryBuilder.NULLS_LAST);
        final Query<EventEntry> eventEntryQuery = queryBuilder.build();

        List<EventEntry> events = eventEntryQuery.find();
        // Example: with no filter and extended events enabled, a stored TAP entry whose status is
        // OPEN causes a group row to be inserted above all other rows.
        if (!hasFilter && ClientSettings.getInstance().isExtendedEvents())
        {
            // an open tap adds a group entry on top of the unfiltered list
            final EventEntry openEntry = App.getBoxStore().boxFor(EventEntry.class).query()
                .equal(EventEntryEntityInfo.actionProperty, "TAP", QueryBuilder.StringOrder.CASE_INSENSITIVE).and()
                .equal(EventEntryEntityInfo.statusProperty, "OPEN", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst();

            if (openEntry != null)
            {
                // This synthetic entry is added only to the list handed to the adapter and is
                // never put into the box.
                EventEntry openTapGroup = new EventEntry();
                openTapGroup.isOpenTapGroup = true;
                openTapGroup.setAction("AUTHORIZATION");
                events.add(0, openTapGroup);
            }
        }
        // The adapter is null until initViews runs, which is possible when a refresh finishes
        // early.
        if (eventAdapter != null)
        {
            eventAdapter.setEvents(events);
        }
    }

    /**
     * Fills the three filter spinners from the store, each with its "all" value first and selected
     * without firing listeners. Accounts are those referenced by stored events with an id above 0,
     * loaded and sorted by Account's own ordering, with blank names skipped. Tags are the distinct
     * non-empty tag names, sorted. It is called only when the panel is first inflated, so the
     * options reflect the store at that moment.
     */
    private void populateFilterSpinners()
    {
        if (getContext() == null)
        {
            return;
        }

        final long[] accountIdsRaw = App
            .getBoxStore()
            .boxFor(EventEntry.class)
            .query()
            .greater(EventEntryEntityInfo.accountIdProperty, 0L)
            .build()
            .property(EventEntryEntityInfo.accountIdProperty).distinct()
            .findLongs();

        if ((accountIdsRaw != null) && (accountIdsRaw.length > 0))
        {
            final List<Account> accounts = App
                    .getBoxStore()
                    .boxFor(Account.class)
                    .get(accountIdsRaw);

            // If no accounts are found, the spinner keeps the single "all" value set in
            // showFilterPanel. The tag spinner behaves the same way.
            if (accounts.size() > 0)
            {
                Collections.sort(accounts);
                final ArrayList<String> accountNames = new ArrayList<>();
                accountNames.add(allAccountValue);
                for (Account account : accounts)
                {
                    if (!TextUtils.isEmpty(account.getName()))
                    {
                        accountNames.add(account.getName());
                    }
                }

                accountSpinner.setValues(accountNames);
                accountSpinner.selectValueSilently(allAccountValue);
            }
        }

        final String[] tagsRaw = App
            .getBoxStore()
            .boxFor(EventEntry.class)
            .query()
            .build()
            .property(EventEntryEntityInfo.idTagNameProperty).distinct()
            .findStrings();
        if ((tagsRaw != null) && (tagsRaw.length > 0))
        {
            final ArrayList<String> tagNames = new ArrayList<>();
            for (String tagName : tagsRaw)
            {
                if (!TextUtils.isEmpty(tagName))
                {
                    tagNames.add(tagName);
                }
            }

            if (tagNames.size() > 0)
            {
                Collections.sort(tagNames);
                // "all" is inserted after sorting so that it stays first instead of being sorted
                // among the tags.
                tagNames.add(0, allTagValue);

                tagSpinner.setValues(tagNames);
                tagSpinner.selectValueSilently(allTagValue);
            }
        }

        final List<String> actionNames = new ArrayList<>();
        for (String action : EventEntry.getActionsAllRaw())
        {
            // A temporary entry is used only to get the localized label of each raw action.
            // reloadFilteredEvents later maps the chosen label back with getActionRawForDisplay.
            EventEntry tmp = new EventEntry();
            tmp.setAction(action);
            actionNames.add(tmp.getActionText(getContext()));
        }
        Collections.sort(actionNames);
        actionNames.add(0, allActionValue);

        actionSpinner.setValues(actionNames);
        actionSpinner.selectValueSilently(allActionValue);
    }

    /**
     * Inflates the filter panel on first use and then opens it from height 0 to the measured
     * height over 250 ms with a decelerating curve. It also sets the hsTripFilter flag in secure
     * preferences each time the panel opens.
     */
    private void showFilterPanel()
    {
        if (filterContainer == null)
        {
            ViewStub stub = getView().findViewById(R.id.f_trips_filter_container);
            filterContainer = (LinearLayout) stub.inflate();

            // The date fields are read-only, so the only way to enter a date is the picker opened
            // by their click listeners.
            startDateInput = filterContainer.findViewById(R.id.f_trips_filter_period_start);
            startDateInput.setReadonly(true);
            startDateInput.setText(null);
            startDateInput.setLabel(R.string.f_trips_filter_period_start);
            startDateInput.setOnClickListener(startDateClick);

            endDateInput = filterContainer.findViewById(R.id.f_trips_filter_period_end);
            endDateInput.setReadonly(true);
            endDateInput.setText(null);
            endDateInput.setLabel(R.string.f_trips_filter_period_end);
            endDateInput.setOnClickListener(endDateClick);

            allActionValue = getString(R.string.f_trips_filter_spinner_action_value_all);
            actionSpinner = filterContainer.findViewById(R.id.f_trips_filter_action);
            actionSpinner.setLabel(R.string.f_trips_filter_action_label);
            actionSpinner.setValues(Collections.singletonList(allActionValue));

            allAccountValue = getString(R.string.f_trips_filter_spinner_account_value_all);
            accountSpinner = filterContainer.findViewById(R.id.f_trips_filter_account);
            accountSpinner.setLabel(R.string.f_trips_filter_account_label);
            accountSpinner.setValues(Collections.singletonList(allAccountValue));

            allTagValue = getString(R.string.f_trips_filter_spinner_tag_value_all);
            tagSpinner = filterContainer.findViewById(R.id.f_trips_filter_tag);
            tagSpinner.setLabel(R.string.f_trips_filter_tag_label);
            tagSpinner.setValues(Collections.singletonList(allTagValue));

            CommonButtonImage applyBtn = filterContainer.findViewById(R.id.f_trips_filter_btn_apply);
            applyBtn.setColorFore(Color.WHITE);
            applyBtn.setColorBg(ClientSettings.getInstance().getPrimaryDarkColor());
            applyBtn.setOnClickListener(this::onApplyFilter);

            CommonButtonImage clearBtn = filterContainer.findViewById(R.id.f_trips_filter_btn_clear);
            clearBtn.setColorFore(Color.WHITE);
            clearBtn.setColorBg(ClientSettings.getInstance().getPrimaryDarkColor());
            clearBtn.setOnClickListener(this::onClearFilter);

            populateFilterSpinners();
        }

        // The panel is measured at the list container's exact width, with unspecified height, so
        // that wrapped rows give their natural height. This happens once, so content that changes
        // later does not change the animated height.
        if (filterHeight == 0)
        {
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(refreshLayout.getWidth(), View.MeasureSpec.EXACTLY);
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            filterContainer.measure(measuredWidth, unspecified);
            filterHeight = filterContainer.getMeasuredHeight();
        }

        // The banner is shown while the panel is open. Tapping it closes the panel, and onResume
        // hides it again if the toggle is off.
        ViewUtils.setVisibility(filterBanner, View.VISIBLE);

        final ValueAnimator heightAnim = ValueAnimator.ofInt(0, filterHeight);
        heightAnim.setDuration(250);
        heightAnim.setInterpolator(new DecelerateInterpolator());
        heightAnim.addUpdateListener(this::applyFilterPanelHeightAnim);
        heightAnim.start();

        SecurePreferences.putBoolean2("hsTripFilter", true);
    }

    /**
     * Opens or collapses the chart panel over 300 ms. The panel is inflated once, and on open the
     * period selector is set to the year of the newest debit or authorization entry. Charts are
     * built only after the expand finishes and torn down as soon as a collapse starts. Returns
     * early without a context or view.
     */
    private void toggleChartPanel(final boolean state)
    {
        if ((getContext() == null) || (getView() == null))
        {
            return;
        }

        if (chartContainer == null)
        {
            ViewStub stub = getView().findViewById(R.id.f_trips_chart_container);
            chartContainer = (LinearLayout) stub.inflate();

            periodSelector = chartContainer.findViewById(R.id.f_trips_chart_period);

            CommonButtonImage prevChartBtn = chartContainer.findViewById(R.id.f_trips_chart_btn_next); // inverse
            prevChartBtn.setColorFore(ClientSettings.getInstance().getAccentColor());
            // Each of the two buttons calls a handler that switches between the trip and monthly
            // chart sets, so either button alternates between the two sets.
            prevChartBtn.setOnClickListener(this::showNextChart);

            CommonButtonImage nextChartBtn = chartContainer.findViewById(R.id.f_trips_chart_btn_prev); // inverse
            nextChartBtn.setColorFore(ClientSettings.getInstance().getAccentColor());
            nextChartBtn.setOnClickListener(this::showPrevChart);
        }

        if (state)
        {
            final EventEntry entry = findLastDebitEntry();
            // If no debit entry exists any more, the selector keeps whatever period it had before.
            if (entry != null)
            {
                periodSelector.setPeriod(PeriodUnit.YEAR);
                periodSelector.setNavigationEnabled(true);
                periodSelector.setDate(entry.getSortDate());
            }
        }

        // This is normally already the list height from captureListHeight. Measuring is only a
        // fallback for when that post has not run yet.
        if (chartHeight == 0)
        {
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(refreshLayout.getWidth(), View.MeasureSpec.EXACTLY);
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            chartContainer.measure(measuredWidth, unspecified);
            chartHeight = chartContainer.getMeasuredHeight();
        }

        final ValueAnimator heightAnim = state ? ValueAnimator.ofInt(0, chartHeight) : ValueAnimator.ofInt(chartHeight, 0);
        heightAnim.setDuration(300);
        heightAnim.setInterpolator(new AccelerateInterpolator());
        heightAnim.addUpdateListener(this::applyChartPanelHeight);
        heightAnim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(final Animator animation)
            {
                // Clearing chartView and chartMode at the start of the collapse means the next
                // open rebuilds the trip set from scratch.
                if (!state)
                {
                    ViewGroup chartGroup = chartContainer.findViewById(R.id.f_trips_chart_charts);
                    chartGroup.removeAllViews();
                    chartView = null;
                    chartMode = 0;
                }
            }

            @Override
            public void onAnimationEnd(final Animator animation)
            {
                // The charts are built after the panel reaches its full height, so they are laid
                // out in their final size. The hints follow 500 ms later.
                if (state)
                {
                    showTripCharts();
                    ViewUtils.runDelayed(TripsFragment.this::showChartHints, 500);
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(final Animator animation)
            {

            }
        });
        heightAnim.start();
    }

    /**
     * Mode 1 (trip set showing) switches to the monthly set, and mode 2 switches back. Mode 0,
     * with no charts built, does nothing.
     */
    private void showNextChart(View v)
    {
        switch (chartMode)
        {
            case 1:
                showMonthlyCharts();
                break;
            case 2:
                showTripCharts();
                break;
        }
    }

    /**
     * Uses the same mapping as showNextChart, so both buttons toggle between the two sets.
     */
    private void showPrevChart(View v)
    {
        switch (chartMode)
        {
            case 1:
                showMonthlyCharts();
                break;
            case 2:
                showTripCharts();
                break;
        }
    }

    /**
     * Builds and shows a chain of four chart levels: route totals as a pie, fare totals as a pie,
     * monthly totals as columns over a year, and daily totals as columns over a month. Only the
     * top builder gets the container, title view and period selector. The deepest level passes its
     * selected entries to setListItems.
     */
    private void showTripCharts()
    {
        chartView = ChartController.newBuilder()
            .setContainer(chartContainer.findViewById(R.id.f_trips_chart_charts))
            .setTitleView(chartContainer.findViewById(R.id.f_trips_chart_title))
            .setPeriodSelector(periodSelector)
            .setAggregate(AggregateMode.SUM)
            .setGrouping(GroupingMode.ROUTE)
            .setStyle(ChartStyle.PIE)
            .setTitle(getString(R.string.chart_title_trips_by_route))

            .setChild(ChartController.newBuilder()
                .setAggregate(AggregateMode.SUM)
                .setGrouping(GroupingMode.FARE)
                .setStyle(ChartStyle.PIE)
                .setChild(ChartController.newBuilder()
                    .setAggregate(AggregateMode.SUM)
                    .setGrouping(GroupingMode.MONTH)
                    .setStyle(ChartStyle.COLUMN)
                    .setPeriodUnit(PeriodUnit.YEAR)
                    .setChild(ChartController.newBuilder()
                        .setAggregate(AggregateMode.SUM)
                        .setGrouping(GroupingMode.DAY)
                        .setStyle(ChartStyle.COLUMN)
                        .setPeriodUnit(PeriodUnit.MONTH)
                        .setOnEntriesSelected(this::setListItems)
                        .build()
                    )
                    .build()
                )
                .build()
            )

            .build()
            .show();

        // Setting chartMode to 1 records for the navigation buttons that the trip set is showing.
        chartMode = 1;
    }

    /**
     * Builds the monthly set. It starts with month columns over a year, then a route pie, a fare
     * pie and day columns over a month. Every child level is built with filterByParent, and the
     * deepest level again passes its selection to setListItems.
     */
    private void showMonthlyCharts()
    {
        chartView = ChartController.newBuilder()
            .setContainer(chartContainer.findViewById(R.id.f_trips_chart_charts))
            .setTitleView(chartContainer.findViewById(R.id.f_trips_chart_title))
            .setPeriodSelector(periodSelector)
            .setAggregate(AggregateMode.SUM)
            .setGrouping(GroupingMode.MONTH)
            .setLabel(getString(R.string.period_month))
            .setPeriodUnit(PeriodUnit.YEAR)
            .setStyle(ChartStyle.COLUMN)
            .setTitle(getString(R.string.chart_title_expenses_by_month))

            .setChild(ChartController.newBuilder()
                .setAggregate(AggregateMode.SUM)
                .setGrouping(GroupingMode.ROUTE)
                .filterByParent()
                .setPeriodUnit(PeriodUnit.MONTH)
                .setStyle(ChartStyle.PIE)

                .setChild(ChartController.newBuilder()
                    .setAggregate(AggregateMode.SUM)
                    .setGrouping(GroupingMode.FARE)
                    .filterByParent()
                    .setStyle(ChartStyle.PIE)
                    .setPeriodUnit(PeriodUnit.MONTH)

                    .setChild(ChartController.newBuilder()
                        .setAggregate(AggregateMode.SUM)
                        .setGrouping(GroupingMode.DAY)
                        .setStyle(ChartStyle.COLUMN)
                        .setPeriodUnit(PeriodUnit.MONTH)
                        .filterByParent()
                        .setOnEntriesSelected(this::setListItems)
                        .build()
                    )
                    .build()
                )
                .build()
            )

            .build()
            .show();

        chartMode = 2;
    }

    /**
     * Makes the chart panel's height equal the list container's height, measured once after the
     * first layout.
     */
    private void captureListHeight()
    {
        this.chartHeight = this.refreshLayout.getHeight();
    }

    /**
     * Frame listener for the collapse animation. It sets the panel height to the animated value,
     * and requestLayout is needed for the new layout params to take effect.
     */
    private void applyFilterPanelHeight(ValueAnimator animation)
    {
        filterContainer.getLayoutParams().height = (int) animation.getAnimatedValue();
        filterContainer.requestLayout();
    }

    /**
     * Frame listener for the expand animation, with the same steps as applyFilterPanelHeight.
     */
    private void applyFilterPanelHeightAnim(ValueAnimator animation)
    {
        filterContainer.getLayoutParams().height = (int) animation.getAnimatedValue();
        filterContainer.requestLayout();
    }

    private void applyChartPanelHeight(ValueAnimator animation)
    {
        chartContainer.getLayoutParams().height = (int) animation.getAnimatedValue();
        chartContainer.requestLayout();
    }

    /**
     * Posted from applyFilter. Unchecking the toggle triggers onFilterToggled(false), which
     * collapses the panel.
     */
    private void uncheckFilterButton()
    {
        filterToggle.setChecked(false);
    }

    private void uncheckFilterButtonDeferred()
    {
        filterToggle.setChecked(false);
    }

    /**
     * Fills the drawer header with the newest debt event loaded from the server.
     */
    private void onFirstPageLoaded()
    {
        loadLastEventInto(drawerHeader);
    }

    /**
     * Returns early if the fragment is detached. An HTTP 400 error is shown as "no receipt", and
     * any other error shows its own message. On success the response is shown in an HtmlDialog.
     */
    private void onReceiptResult(String result, ApiError err)
    {
        if (getContext() == null)
        {
            return;
        }

        if (err != null)
        {
            AuditEvent.logException(err);
            showConfirmation(getString((err.getCode() == 400) ? R.string.f_trips_no_receipt : err.getMessageRes()), null, null);
        }
        else
        {
            final HtmlDialog htmlDialog = HtmlDialog.newInstance(result, "");
            htmlDialog.show(getChildFragmentManager(), HtmlDialog.class.getSimpleName());
        }
    }

    /**
     * The clicked field's tag holds the date chosen last, which the picker uses as its initial
     * date. It is null on the first open.
     */
    private void onStartDateClick(View v)
    {
        final DatePickerDialog.OnDateSetListener onDateSet = ((view, year, month, dayOfMonth) -> onStartDateSet(v, view, year, month, dayOfMonth));
        if (getHostActivity() != null)
        {
            ViewUtils.showDatePicker(getHostActivity(), (Date) v.getTag(), onDateSet);
        }
    }

    /**
     * Replaces the year, month and day of the current time with the picked values, then normalizes
     * the result with toDayBoundary. Months are 0-based in both DatePicker and Calendar, so
     * picking 5 March arrives as month 2. The date is saved in the field's tag and shown as
     * formatted text.
     */
    private void onStartDateSet(View v, DatePicker view, int year, int month, int dayOfMonth)
    {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        final Date date = ViewUtils.toDayBoundary(cal.getTime(), true);
        v.setTag(date);
        startDateInput.setText(DateFormatUtils.formatDate(date));
    }

    private void onEndDateClick(View v)
    {
        final DatePickerDialog.OnDateSetListener onDateSet = ((view, year, month, dayOfMonth) -> onEndDateSet(v, view, year, month, dayOfMonth));
        if (getHostActivity() != null)
        {
            ViewUtils.showDatePicker(getHostActivity(), (Date) v.getTag(), onDateSet);
        }
    }

    /**
     * Mirrors onStartDateSet but passes false to toDayBoundary.
     */
    private void onEndDateSet(View v, DatePicker view, int year, int month, int dayOfMonth)
    {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        final Date date = ViewUtils.toDayBoundary(cal.getTime(), false);
        v.setTag(date);
        endDateInput.setText(DateFormatUtils.formatDate(date));
    }

    private void onApplyFilter(View v)
    {
        applyFilter();
    }

    private void onClearFilter(View v)
    {
        resetFilter();
    }

    /**
     * Copies the panel inputs into the committed filter fields. A date counts only when its text
     * is non-empty and its tag holds a Date. A spinner counts only when its text is non-empty and
     * differs from its "all" value. Example: with tag set to "all" and account set to a named
     * account, tagFilter becomes null and accountFilter becomes that name. If every field ends up
     * null, resetFilter runs instead.
     */
    private void applyFilter()
    {
        if (TextUtils.isEmpty(startDateInput.getText()) || startDateInput.getEditTextTag() == null)
        {
            startDate = null;
        }
        else
        {
            startDate = (Date) startDateInput.getEditTextTag();
        }
        if (TextUtils.isEmpty(endDateInput.getText()) || endDateInput.getEditTextTag() == null)
        {
            endDate = null;
        }
        else
        {
            endDate = (Date) endDateInput.getEditTextTag();
        }
        final String actionSpinnerText = actionSpinner.getText();
        actionFilter = (TextUtils.isEmpty(actionSpinnerText) || allActionValue.equals(actionSpinnerText)) ? null : actionSpinnerText;
        final String tagSpinnerText = tagSpinner.getText();
        tagFilter = (TextUtils.isEmpty(tagSpinnerText) || allTagValue.equals(tagSpinnerText)) ? null : tagSpinnerText;
        final String accountSpinnerText = accountSpinner.getText();
        accountFilter = (TextUtils.isEmpty(accountSpinnerText) || allAccountValue.equals(accountSpinnerText)) ? null : accountSpinnerText;

        if ((startDate == null) && (endDate == null) && (actionFilter == null) && (tagFilter == null) && (accountFilter == null))
        {
            resetFilter();
            return;
        }

        // The panel is closed by a posted uncheck, and the list reloads 100 ms later.
        ViewUtils.post(this::uncheckFilterButton);
        ViewUtils.runDelayed(this::reloadFilteredEvents, 100);
    }

    /**
     * Clears the committed filters and the panel inputs, and selects "all" in each spinner
     * silently so no selection listeners fire. It then closes the panel and reloads the unfiltered
     * list. It is reached only from the panel's Clear button and from applyFilter, so the inputs
     * are already inflated.
     */
    private void resetFilter()
    {
        startDate = null;
        endDate = null;
        actionFilter = null;
        tagFilter = null;
        accountFilter = null;

        startDateInput.setText(null);
        endDateInput.setText(null);
        actionSpinner.selectValueSilently(allActionValue);
        tagSpinner.selectValueSilently(allTagValue);
        accountSpinner.selectValueSilently(allAccountValue);

        ViewUtils.post(this::uncheckFilterButtonDeferred);
        ViewUtils.post(this::reloadFilteredEvents);
    }

    @Override
    public void onEventOpen(long id)
    {
        // Fetches the receipt for the opened row, and onReceiptResult shows it.
        BilletApi.getReceipt(id, (result, err) -> onReceiptResult(result, err));
    }

    @Override
    public void onEventDelete(long id)
    {
        // Forwards the id to the host's onAppealRequested. It does nothing after onDetach has
        // cleared the listener.
        if (listener != null)
        {
            listener.onAppealRequested(id);
        }
    }

    @Override
    public void onEventUpdate(long id, EventEntry event)
    {
        EventQrDialog.showQrForEntry(id, event, getChildFragmentManager(), this, getContext(), false);
    }

    @Override
    public void onEventFilter(String route)
    {
        // Shows the route text passed by the row in a confirmation dialog.
        showConfirmation(route, null, null);
    }

    /**
     * Closes at most one thing per call and returns true when it did. An open filter panel is
     * closed first. If only the chart is open, the chart gets handleBack first, and only if it
     * does not consume the step is the chart panel closed. Example: with both panels open, one
     * call closes the filter and leaves the chart open.
     */
    @Override
    public boolean isReady()
    {
        if ((filterToggle == null) || !filterToggle.isChecked())
        {
            if ((chartToggle == null) || !chartToggle.isChecked())
            {
                return false;
            }
            else if (chartView == null)
            {
                return false;
            }
            else
            {
                if (chartView.handleBack())
                {
                    return true;
                }

                if (!chartToggle.isChecked())
                {
                    return false;
                }

                chartToggle.setChecked(false);
                return true;
            }
        }

        filterToggle.setChecked(false);
        return true;
    }

    /**
     * The host must implement TimedView. The activity is checked before the parent fragment, and
     * attaching to anything else throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        TimedView tmp;
        if (context instanceof TimedView)
        {
            tmp = (TimedView) context;
        }
        else if (getParentFragment() instanceof TimedView)
        {
            tmp = (TimedView) getParentFragment();
        }
        else
        {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                TimedView.class.getSimpleName() +
                " implementation.");
        }

        listener = tmp;

        MapsInitializer.initialize(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        chartView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewUtils.logDebug("ON CREATE VIEW START");
        // Only the layout and the header are created here. The remaining views are wired by
        // initViews 300 ms later, so until then the view fields stay null, which isReady and
        // onResume allow for.
        final View v = inflater.inflate(R.layout.fragment_trips, container, false);

        //header
        drawerHeader = new PlaqueDebtDialog(v.findViewById(R.id.header_inner), getString(R.string.action_drawer_events), () -> listener.onBackRequested());

        ViewUtils.runDelayed(TripsFragment.this::initViews, 300);

        ViewUtils.logDebug("ON CREATE VIEW FINISH");
        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ViewUtils.logDebug("ON DESTROY");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the host is not kept after detach. onEventDelete checks for null before using
        // it.
        listener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Keeps the banner in line with the toggle when returning: a banner still visible while
        // the filter is off is hidden.
        if ((filterBanner != null) && (filterBanner.getVisibility() == View.VISIBLE))
        {
            if ((filterToggle != null) && !filterToggle.isChecked())
            {
                filterBanner.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }

    /**
     * Static so it can fill any header. It requests the first debt event and shows element 0 of
     * its "content" array. A null header, an error, an empty response or an empty array leave the
     * header unchanged. Here fromJson gets an empty route fallback instead of the list's
     * placeholder text.
     */
    public static void loadLastEventInto(final PlaqueDebtDialog drawerHeader)
    {
        BilletApi.loadFirstDebtEvent((response, err) ->
        {
            if ((drawerHeader == null) || (err != null) || TextUtils.isEmpty(response))
            {
                return;
            }

            try
            {
                final JSONArray eventsArray = new JSONObject(response).getJSONArray("content");
                if (eventsArray.length() == 0)
                {
                    return;
                }
                final EventEntry tmpEntry = EventEntry.fromJson(eventsArray.getJSONObject(0), "");
                if (tmpEntry != null)
                {
                    drawerHeader.show(tmpEntry);
                }
            }
            catch (JSONException ex)
            {
                AuditEvent.logException(ex);
                ViewUtils.logError(ex);
            }

        });
    }

    /**
     * Queues one tip aimed at the header's toggle button under the key hsDrawer and starts showing
     * the queue. Returns early if the fragment is detached.
     */
    private void showDrawerHint()
    {
        if (getContext() == null)
        {
            return;
        }

        getScreen()
            .enqueue(TipConfig.builder()
                .setTarget(drawerHeader == null ? null : drawerHeader.getToggleButton())
                .setCircular(true)
                .setOffset(0)
                .setTextRes(R.string.hint_drawer_text)
                .setAlternateLayout(false)
                .setKey("hsDrawer")
                .build())
            .showNext();
    }

    /**
     * Queues three tips in order: the period selector, the chart button with id
     * f_trips_chart_btn_next, and the chart area, each under its own key. showNext then starts the
     * sequence. It expects chartContainer to be inflated, which holds when it is scheduled from
     * the chart expand animation.
     */
    private void showChartHints()
    {
        if (getContext() == null)
        {
            return;
        }

        getScreen()
            .enqueue(TipConfig.builder()
                .setTarget(periodSelector)
                .setCircular(false)
                .setOffset(0)
                .setTextRes(R.string.hint_trip_graph_period_text)
                .setAlternateLayout(false)
                .setKey("hsTripGraphsPeriod")
                .build())
            .enqueue(TipConfig.builder()
                .setTarget(chartContainer.findViewById(R.id.f_trips_chart_btn_next))
                .setCircular(true)
                .setOffset(10)
                .setTextRes(R.string.hint_trip_graph_next_text)
                .setAlternateLayout(true)
                .setKey("hsTripGraphsNext")
                .build())
            .enqueue(TipConfig.builder()
                .setTarget(chartContainer.findViewById(R.id.f_trips_chart_charts))
                .setCircular(false)
                .setOffset(-16)
                .setTextRes(R.string.hint_trip_graph_diagram_text)
                .setAlternateLayout(true)
                .setKey("hsTripGraphsDiagram")
                .build())
            .showNext();
    }
}
