/*
 * Binds one route row: a favourite star, a transport-type icon, the name and a colour highlight.
 * Clicks forward favourite toggling, selection, opening and deletion to the RouteListener. The
 * highlight comes from listener.indexOfRoute(route): a non-zero result is passed straight in as
 * the colour, and zero means no highlight. bindRoute must run before any click or refresh, because
 * the handlers and updateColors all read route.
 */
package com.garratro.billet.clientv2.di;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class RouteItemHolder {

    private final LinearLayout rootLayout;
    private final ImageViewAccent favFilled;
    private final ImageViewAccent favBorder;
    private final ImageView typeIcon;
    private final TextView nameText;
    private final View selectMarker;

    private final ImageButtonAccent dispatchButton;
    private final ImageButtonAccent analyzeButton;

    private final RouteListener listener;
    /**
     * Fixed at construction, when the listener reports exactly one route; in this mode the whole
     * row is tinted instead of only the select marker.
     */
    private final boolean nightMode;

    //data
    private RouteDto route;

    public RouteItemHolder(View root, RouteListener listener) {
        this.listener = listener;
        // The listener is dereferenced here, so a non-null listener is required to build the
        // holder.
        nightMode = listener.getRouteCount() == 1;

        rootLayout = root.findViewById(R.id.item_route_root);
        favBorder = root.findViewById(R.id.item_route_fav_border);
        favFilled = root.findViewById(R.id.item_route_fav_filled);
        typeIcon = root.findViewById(R.id.item_route_image_type);
        nameText = root.findViewById(R.id.item_route_text);
        selectMarker = root.findViewById(R.id.item_route_select_marker);

        FrameLayout favContainer = root.findViewById(R.id.item_route_fav_container);
        favContainer.setOnClickListener(this::onFavClick);
        rootLayout.setOnClickListener(this::onRootClick);
        dispatchButton = root.findViewById(R.id.item_route_btn_dispatch);
        dispatchButton.setOnClickListener(this::onDispatchClick);
        analyzeButton = root.findViewById(R.id.item_route_btn_analyze);
        analyzeButton.setOnClickListener(this::onAnalyzeClick);
    }

    /**
     * Outside nightMode only the marker changes. In nightMode the row background takes the colour,
     * and the text and star icons switch to white on a coloured row, or back to black and the
     * accent colour on a transparent one.
     */
    private void updateColors() {
        int position = listener.indexOfRoute(route);
        if (position != 0) {
            if (!nightMode) {
                selectMarker.setBackgroundColor(position);
            } else {
                rootLayout.setBackgroundColor(position);
                nameText.setTextColor(Color.WHITE);
                favFilled.setColorFilter(Color.WHITE);
                favBorder.setColorFilter(Color.WHITE);
            }
        } else {
            if (!nightMode) {
                selectMarker.setBackgroundColor(Color.TRANSPARENT);
            } else {
                rootLayout.setBackgroundColor(Color.TRANSPARENT);
                nameText.setTextColor(Color.BLACK);
                favFilled.setColorFilter(ClientSettings.getInstance().getAccentColor());
                favBorder.setColorFilter(ClientSettings.getInstance().getAccentColor());
            }
        }
    }

    //---listeners---

    private void onFavClick(View v) {
        // The flag is flipped on the bound RouteDto itself, and the edited object is then handed
        // to onRouteEdit.
        route.favorite = !route.favorite;
        ViewUtils.setVisibility(favFilled, route.favorite ? View.VISIBLE : View.INVISIBLE);
        if (listener != null) {
            listener.onRouteEdit(route);
        }
    }

    private void onRootClick(View v) {
        if (listener == null) {
            return;
        }
        // The listener is told first so that indexOfRoute, called by updateColors, can reflect the
        // new selection.
        listener.onRouteSelected(route);
        updateColors();
    }

    private void onDispatchClick(View v) {
        if (listener != null) {
            listener.onRouteOpen(route);
        }
    }

    private void onAnalyzeClick(View v) {
        if (listener != null) {
            // The analyze button forwards to onRouteDelete.
            listener.onRouteDelete(route);
        }
    }

    /**
     * Recomputes only the highlight colours from the route's current index, leaving the other
     * views as bound.
     */
    public void refresh() {
        updateColors();
    }

    public RouteDto getRoute() {
        return route;
    }

    public void bindRoute(RouteDto routeDto) {
        route = routeDto;

        // Alpha is set together with visibility, so the filled star is fully shown or fully hidden
        // whatever alpha an earlier state left on it.
        if (routeDto.favorite) {
            favFilled.setVisibility(View.VISIBLE);
            favFilled.setAlpha(1f);
        } else {
            favFilled.setVisibility(View.INVISIBLE);
            favFilled.setAlpha(0f);
        }

        // getTransportKind is used as a drawable resource id.
        typeIcon.setImageResource(routeDto.getTransportKind());
        nameText.setText(routeDto.name);

        // Both action buttons are hidden on every bind.
        dispatchButton.setVisibility(View.GONE);
        analyzeButton.setVisibility(View.GONE);

        updateColors();
    }
}
