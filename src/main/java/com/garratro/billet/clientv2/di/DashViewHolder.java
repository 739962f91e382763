/*
 * Shows one Dash in a list row. bind stores its id, sets the description, wires the menu and zoom
 * buttons, and builds a ChartController from the dash's aggregation, grouping, axis and diagram
 * type, then calls draw with the diagram container as target. The popup menu, guarded by menuOpen,
 * and the zoom button forward the dash id to a DashListener that may be null.
 */
package com.garratro.billet.clientv2.di;

import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.chart.ChartController;
import com.garratro.billet.clientv2.chart.model.AggregateMode;
import com.garratro.billet.clientv2.chart.model.ChartStyle;
import com.garratro.billet.clientv2.chart.model.GroupingMode;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.data.dto.Dash;

public class DashViewHolder {

    private final TextView textView;
    private final FrameLayout diagramContainer;
    private final ImageViewAccent menuButton;
    private final ImageViewAccent zoomButton;
    private final DashListener listener;
    private ChartController chartController;
    /**
     * Prevents a second popup while one is shown; both an item click and dismissal clear it.
     */
    private boolean menuOpen = false;
    private long dashId;

    public DashViewHolder(View view, DashListener listener) {
        this.listener = listener;

        textView = view.findViewById(R.id.item_dash_text);
        diagramContainer = view.findViewById(R.id.item_dash_diagram);
        menuButton = view.findViewById(R.id.item_dash_menu);
        zoomButton = view.findViewById(R.id.item_dash_zoom);
    }

    /**
     * Unknown item ids return false so the menu event is not consumed; a null listener still
     * consumes edit and delete.
     */
    private boolean onMenuItemClick(MenuItem item) {
        menuOpen = false;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_dash_edit) {
            if (listener != null) {
                listener.onDashEdit(dashId);
            }
            return true;
        }

        if (itemId == R.id.menu_dash_delete) {
            if (listener != null) {
                listener.onDashDelete(dashId);
            }
            return true;
        }

        return false;
    }

    private void onMenuDismiss(PopupMenu menu) {
        menuOpen = false;
    }

    private void onMenuClick(View view) {
        if (menuOpen) {
            return;
        }

        menuOpen = true;
        PopupMenu menu = new PopupMenu(view.getContext(), view);
        menu.inflate(R.menu.menu_dash);
        menu.setOnMenuItemClickListener(this::onMenuItemClick);
        menu.setOnDismissListener(this::onMenuDismiss);
        menu.show();
    }

    /**
     * Zoom reports through onDashRefresh; DashListener has no separate zoom callback.
     */
    private void onZoomClick(View view) {
        if (listener != null) {
            listener.onDashRefresh(dashId);
        }
    }

    public void bind(Dash dash) {
        dashId = dash.id;

        menuButton.setOnClickListener(this::onMenuClick);

        textView.setText(dash.description);
        zoomButton.setOnClickListener(this::onZoomClick);

        // A new controller is built on every bind, with no date range and no listener; each
        // valueOf throws IllegalArgumentException if the stored string matches no enum constant.
        this.chartController = ChartController.newBuilder()
                .container(diagramContainer)
                .listener(null)
                .aggregation(AggregateMode.valueOf(dash.aggregation))
                .grouping(GroupingMode.valueOf(dash.grouping))
                .axisX(dash.axisX)
                .diagramType(ChartStyle.valueOf(dash.diagramType))
                .dateFrom(null)
                .dateTo(null)
                .build();

        chartController.draw();

    }
}
