/*
 * Shows a statistics dashboard with a summary table and a DrillDownChart. When the view is
 * created, the spinners are filled with the enum labels. The cached Root from DashboardStore is
 * shown if there is one; otherwise BilletApi.getStatCounts loads data from a start date some days
 * back. The response is parsed into Root, cached and passed to showDashboard, which builds the
 * chart presenter and then posts the summary, the chart reset and the spinner listeners. Picking a
 * period reloads the data, while picking an aggregation only re-aggregates the current presenter.
 */
package com.garratro.billet.clientv2.uzdash;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.garratro.billet.clientv2.ZoomDialogFragment;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UzcardDashFragment extends BaseFragment {

    /**
     * The activity or the parent fragment must implement this, as checked in onAttach; it receives
     * back requests from the header.
     */
    public interface DashboardHost extends BaseFragmentListener {
        void onBackRequested();
    }

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private DashboardHost host3;
    private View view;
    private FrameLayout chartContainer;
    /**
     * Null until the first showDashboard call. Each later call replaces it, and the spinner
     * listeners use whichever instance is current.
     */
    private DrillDownChart presenter = null;
    private TextViewPrimaryDark breadcrumb;
    private CommonSpinner aggregationSpinner;
    private CommonSpinner periodSpinner;
    private CommonButtonImage zoomButton;

    /**
     * Called only from showDashboard after the presenter is assigned, so aggregationListener never
     * runs before a presenter exists.
     */
    private void setupAggregationListener() {
        aggregationSpinner.setOnSelectListener(aggregationListener);
    }

    private void setupPeriodListener() {
        periodSpinner.setOnSelectListener(periodListener);
    }

    private void hideLoading() {
        showStatus(false, null);
    }

    /**
     * Checks run in order: API error first (with a fallback text when the message is null), then
     * an empty body, then parse failure. Each shows a dialog and hides the loading status. A
     * parsed Root is cached before it is shown, so a recreated view can reuse it.
     */
    private void onDataLoaded(DrillDownChart.AggregationType aggregation, String response, ApiError er) {
        if (er != null) {
            showConfirmation(
                    er.getMessage() == null ? "Error loading data" : er.getMessage(),
                    null, null);
            showStatus(false, null);
            return;
        }

        if (TextUtils.isEmpty(response)) {
            showConfirmation("Empty server response", null, null);
            showStatus(false, null);
            return;
        }

        Root root;
        try {
            // JsonParseException also covers Gson's syntax errors, which extend it.
            root = new Gson().fromJson(response, Root.class);
        } catch (JsonParseException ex) {
            AuditEvent.logException(ex);
            showConfirmation("Invalid server response", null, null);
            showStatus(false, null);
            return;
        }

        DashboardStore.getInstance().setRoot(root);

        showDashboard(root, aggregation);
    }

    /**
     * Creates a new instance of {@link UzcardDashFragment}
     *
     * @return created fragment
     */
    public static UzcardDashFragment newInstance() {
        UzcardDashFragment fragment = new UzcardDashFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * The presenter starts with COUNT_TOTAL and is switched at once to the requested aggregation.
     * Posting queues the five steps on the view, so they run in the order posted once the view is
     * attached. This also means the loading status disappears only after the summary and the chart
     * are drawn.
     */
    private void showDashboard(Root root, DrillDownChart.AggregationType aggregation) {
        presenter = new DrillDownChart(root, chartContainer, DrillDownChart.AggregationType.COUNT_TOTAL, breadcrumb);
        presenter.setAggregation(aggregation);

        view.post(() -> updateSummary(root));
        view.post(this::refreshChart);
        view.post(this::setupAggregationListener);
        view.post(this::setupPeriodListener);
        view.post(this::hideLoading);
    }

    /**
     * Shows the loading status; the request result comes back through onDataLoaded with the chosen
     * aggregation captured in the lambda.
     */
    private void loadData(DrillDownChart.PeriodType period, DrillDownChart.AggregationType aggregation) {
        StringResultListener listener = (response, er) -> onDataLoaded(aggregation, response, er);

        showStatus(true, getString(R.string.f_uzcard_loading_data));

        long date = (new Date()).getTime();

        // One day in milliseconds.
        date = date - period.getDays() * 86400000L;

        BilletApi.getStatCounts(new Date(date), listener);
    }

    /**
     * Does nothing before the first data has been shown. Otherwise it returns the drill-down to
     * the root level before redrawing.
     */
    private void refreshChart() {
        if (presenter == null) {
            return;
        }

        presenter.resetToRoot();
        presenter.refreshChart(false);
    }

    /**
     * Skips filling when the view or context is missing or there is no data. Each count shows as
     * "paid / notPaid". Each sum is divided by 100 and formatted with 2 decimals, so a paidSum of
     * 12345 becomes 123.45.
     */
    private void fillSummary(Root summary) {
        if (view == null || getContext() == null || summary == null) {
            return;
        }

        try {
            TextView textView;

            textView = view.findViewById(R.id.f_uzcard_bank_count);
            textView.setText(
                    DateFormatUtils.formatInteger(summary.bankCard.paidCount) + " / " +
                    DateFormatUtils.formatInteger(summary.bankCard.notPaidCount));

            textView = view.findViewById(R.id.f_uzcard_bank_money);
            textView.setText(DateFormatUtils.formatDecimal((double) summary.bankCard.paidSum / 100.0, 2));

            textView = view.findViewById(R.id.f_uzcard_cash_count);
            textView.setText(
                    DateFormatUtils.formatInteger(summary.byCash.paidCount) + " / " +
                    DateFormatUtils.formatInteger(summary.byCash.notPaidCount));

            textView = view.findViewById(R.id.f_uzcard_cash_money);
            textView.setText(DateFormatUtils.formatDecimal((double) summary.byCash.paidSum / 100.0, 2));

            textView = view.findViewById(R.id.f_uzcard_transport_count);
            textView.setText(
                    DateFormatUtils.formatInteger(summary.transportCard.paidCount) + " / " +
                    DateFormatUtils.formatInteger(summary.transportCard.notPaidCount));

            textView = view.findViewById(R.id.f_uzcard_transport_money);
            textView.setText(DateFormatUtils.formatDecimal((double) summary.transportCard.paidSum / 100.0, 2));

            textView = view.findViewById(R.id.f_uzcard_unidentified_count);
            textView.setText(
                    DateFormatUtils.formatInteger(summary.undefined.paidCount) + " / " +
                    DateFormatUtils.formatInteger(summary.undefined.notPaidCount));

            textView = view.findViewById(R.id.f_uzcard_unidentified_money);
            textView.setText(DateFormatUtils.formatDecimal((double) summary.undefined.paidSum / 100.0, 2));
        } catch (Exception ex) {
            AuditEvent.logException(ex);
            showConfirmation(getString(R.string.err_network), null, null);
        }
    }

    private void showZoomDialog() {
        ZoomDialogFragment zdf = ZoomDialogFragment.newInstance(null, true);
        zdf.show(getChildFragmentManager(), "zoom");
    }

    private void updateSummary(Root summary) {
        fillSummary(summary);
    }

    /**
     * Finds the enum value whose label equals the spinner text and re-aggregates the loaded data
     * without a new request. Text that matches no label changes nothing.
     */
    private AdapterView.OnItemSelectedListener aggregationListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            for (DrillDownChart.AggregationType aggregation : DrillDownChart.AggregationType.values()) {
                String name = getString(aggregation.getLabelRes());

                if (name.equals(aggregationSpinner.getText())) {
                    presenter.setAggregation(aggregation);
                    presenter.refresh();
                    return;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Reloads only when both the period text and the current aggregation text match enum labels;
     * the aggregation is kept across the reload.
     */
    private AdapterView.OnItemSelectedListener periodListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            for (DrillDownChart.PeriodType period : DrillDownChart.PeriodType.values()) {
                String name = getString(period.getLabelRes());

                if (name.equals(periodSpinner.getText())) {
                    for (DrillDownChart.AggregationType aggregation : DrillDownChart.AggregationType.values()) {
                        String aggName = getString(aggregation.getLabelRes());

                        if (aggName.equals(aggregationSpinner.getText())) {
                            loadData(period, aggregation);
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Prefers the hosting context as host and falls back to the parent fragment; if neither
     * implements DashboardHost, attaching fails with an exception.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object listener = context;
        if (!(context instanceof DashboardHost)) {
            if (!(getParentFragment() instanceof DashboardHost)) {
                throw new RuntimeException(getClass().getSimpleName()
                        + " can be attached only to " + DashboardHost.class.getSimpleName()
                        + " implementation.");
            }
            listener = getParentFragment();
        }
        host3 = (DashboardHost) listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_uzcard_dash, container, false);

        // Builds the collapsible header whose back action forwards to the host.
        new ExpandableContainer(
                view.findViewById(R.id.header_inner),
                getString(R.string.action_drawer_uzcard),
                this::onBackRequested);

        // Spinner entries follow enum declaration order, and both listeners map the selected text
        // back to an enum by the same labels.
        aggregationSpinner = view.findViewById(R.id.f_uzcard_aggregation);
        DrillDownChart.AggregationType[] aggregationValues = DrillDownChart.AggregationType.values();
        List<String> aggregationTitles = new ArrayList<>();
        for (DrillDownChart.AggregationType val : aggregationValues) {
            aggregationTitles.add(getString(val.getLabelRes()));
        }
        aggregationSpinner.setValues(aggregationTitles);

        periodSpinner = view.findViewById(R.id.f_uzcard_period);
        DrillDownChart.PeriodType[] periodValues = DrillDownChart.PeriodType.values();
        List<String> periodTitles = new ArrayList<>();
        for (DrillDownChart.PeriodType val : periodValues) {
            periodTitles.add(getString(val.getLabelRes()));
        }
        periodSpinner.setValues(periodTitles);

        chartContainer = view.findViewById(R.id.f_uzcard_chart_container);
        breadcrumb = view.findViewById(R.id.f_uzcard_breadcrumb);

        // Cached data is redrawn with COUNT_PAID. Without a cache, the whole period is loaded with
        // COUNT_PAID.
        if (DashboardStore.getInstance().getRoot() != null) {
            showDashboard(DashboardStore.getInstance().getRoot(), DrillDownChart.AggregationType.COUNT_PAID);
        } else {
            loadData(DrillDownChart.PeriodType.PERIOD_ALL, DrillDownChart.AggregationType.COUNT_PAID);
        }

        // The button is optional in the layout. It is wired up but starts out invisible.
        zoomButton = view.findViewById(R.id.f_uzcard_btn_zoom);
        if (zoomButton != null) {
            zoomButton.setColorFore(ClientSettings.getInstance().getAccentColor());
            zoomButton.setOnClickListener(v -> showZoomDialog());
            zoomButton.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host3 = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Called from the header back action; it relies on host3, which is set only while the fragment
     * is attached.
     */
    private void onBackRequested() {
        host3.onBackRequested();
    }
}
