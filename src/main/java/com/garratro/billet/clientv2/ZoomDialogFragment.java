/*
 * Shows one dashboard item enlarged in a dialog. newInstance packs a Dash and a flag into the
 * arguments, and onCreate unpacks them. onCreateView builds the views and schedules either the
 * chart loader or the event-count loader on the description view 200 ms later. The chart is drawn
 * by ChartController into zoomContainer using the dash's aggregation, grouping and diagram type.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.chart.ChartController;
import com.garratro.billet.clientv2.chart.model.AggregateMode;
import com.garratro.billet.clientv2.chart.model.ChartStyle;
import com.garratro.billet.clientv2.chart.model.GroupingMode;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dto.Dash;

public class ZoomDialogFragment extends DialogFragment {

    private Dash dash;
    private FrameLayout zoomContainer;
    private TextViewPrimaryDark descriptionView;
    /**
     * Chooses which loader onCreateView schedules; true selects loadEventCounts instead of the
     * chart.
     */
    private boolean useEventCountSet;

    private void onCloseClicked(View v) {
        dismiss();
    }

    public static ZoomDialogFragment newInstance(Dash dash, boolean useEventCountSet) {
        ZoomDialogFragment fragment = new ZoomDialogFragment();
        Bundle args = new Bundle();

        // These keys must match the ones onCreate reads back.
        args.putParcelable("argDash", dash);
        args.putBoolean("argUseEventCountSet", useEventCountSet);

        fragment.setArguments(args);
        return fragment;
    }

    public ZoomDialogFragment() {

    }

    /**
     * Skips when detached or before the view exists. Each dash string is converted with
     * Enum.valueOf, which throws IllegalArgumentException for a name that is not a constant of the
     * enum. The dash's lastPeriod is a PeriodPreset, not a PeriodUnit, so no period unit is set.
     */
    private void loadChart() {
        if(getContext() == null || zoomContainer == null) {
            return;
        }

        descriptionView.setText(dash.description);

        // The controller is built and drawn at once and not kept, so nothing redraws the chart
        // after this call.
        ChartController.newBuilder()
            .aggregateMode(AggregateMode.valueOf(dash.aggregation))
            .groupingMode(GroupingMode.valueOf(dash.grouping))
            .container(zoomContainer)
            .chartListener(null)
            .chartStyle(ChartStyle.valueOf(dash.diagramType))
            .title("").subtitle("")
            .startDate(null)
            .endDate(null)
            .zoomed()
            .build()
            .draw();
    }

    private void loadEventCounts() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title-less dialog using the MainDialogWide style.
        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);

        // dash stays null when no arguments were supplied.
        dash = null;

        if (getArguments() != null) {
            dash = getArguments().getParcelable("argDash");
            useEventCountSet = getArguments().getBoolean("argUseEventCountSet");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dash_zoom, container, false);

        view.findViewById(R.id.d_dash_zoom_close).setOnClickListener(this::onCloseClicked);

        zoomContainer = view.findViewById(R.id.d_dash_zoom_container);
        descriptionView = view.findViewById(R.id.d_dash_zoom_desc);

        // The flag is read here, so it must be set in onCreate before the view is created.
        Runnable r = useEventCountSet ? this::loadEventCounts : this::loadChart;

        // The loader runs at least 200 ms later from the main thread's queue; loadChart returns
        // early if the dialog has been detached by then.
        descriptionView.postDelayed(r, 200L);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
