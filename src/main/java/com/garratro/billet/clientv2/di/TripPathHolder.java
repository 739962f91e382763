/*
 * List row for a ride on a single route: a transport icon, the route label, start and end stops,
 * and a minutes total. refresh colours a select bar by the item's selection state and highlights
 * the item only when it has a marker.
 */
package com.garratro.billet.clientv2.di;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.MapFragment;
import com.garratro.billet.clientv2.map.MapItem;
import com.garratro.billet.clientv2.map.TripItem;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;

public class TripPathHolder extends PathViewHolder {

  private final ImageView icon;
  private final TextView startStop;
  private final TextView endStop;
  private final TextViewPrimaryDark routeName;
  private final TextView totals;
  private final View selectView;

  public TripPathHolder(View v, PathSelectListener selectListener) {
    super(v, selectListener);

    icon = v.findViewById(R.id.item_path_trip_icon_type);
    routeName = v.findViewById(R.id.item_path_trip_route_name);
    startStop = v.findViewById(R.id.item_path_trip_stop_start);
    endStop = v.findViewById(R.id.item_path_trip_stop_end);
    totals = v.findViewById(R.id.item_path_trip_totals);
    selectView = v.findViewById(R.id.item_path_base_select);
  }

  @Override
  public void bind(MapItem base) {
    super.bind(base);
    // The cast requires a TripItem; any other MapItem type throws ClassCastException.
    TripItem item = (TripItem) base;

    icon.setImageResource(item.route.getTransportKind());
    final String typeName =
        MapFragment.getTransportTypeLabel(routeName.getContext(), item.route.transportType);
    routeName.setText(routeName.getContext().getString(R.string.bus_name_template, typeName, item.route.name));
    startStop.setText(startStop.getContext().getString(R.string.stop_name_template, item.startStop.description));
    // item.index is passed as the number in the minutes template.
    totals.setText(totals.getContext().getString(R.string.munites_number_template, item.index));
    endStop.setText(endStop.getContext().getString(R.string.stop_name_template, item.endStop.description));
  }

  @Override
  public void refresh() {

    // selectedZ and normalZ are used as colour ints for the bar background.
    selectView.setBackgroundColor(pathItem.selected ? pathItem.selectedZ : pathItem.normalZ);

    // Highlighting is skipped for items that have no marker.
    if (pathItem.marker != null) {
      pathItem.highlight(selectView.getContext());
    }
  }
}
