/*
 * List row for a transfer path between two routes. It shows the start and end route labels and
 * stops, a metres total, and a title chosen by whether both ends share a route id. bind hands the
 * item to PathViewHolder first and then reads it as a TransitItem. refresh uses the base class's
 * pathItem: it colours the dotted line by the selection state and then asks the item to highlight
 * itself.
 */
package com.garratro.billet.clientv2.di;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.MapFragment;
import com.garratro.billet.clientv2.control.DottedLine;
import com.garratro.billet.clientv2.map.MapItem;
import com.garratro.billet.clientv2.map.TransitItem;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class TransitPathHolder extends PathViewHolder {

  private final ImageView startIcon;
  private final TextView startRouteName;
  private final TextView startStopName;

  private final TextView totals;

  private final ImageView endIcon;
  private final TextView endRouteName;
  private final TextView endStopName;

  private final DottedLine dottedLine;

  private final TextView title;

  public TransitPathHolder(View v, PathSelectListener selectListener) {
    super(v, selectListener);

    title = v.findViewById(R.id.item_path_transit_title);

    startIcon = v.findViewById(R.id.item_path_transit_icon_type_start);
    startRouteName = v.findViewById(R.id.item_path_transit_route_name_start);
    startStopName = v.findViewById(R.id.item_path_transit_stop_name_start);

    totals = v.findViewById(R.id.item_path_transit_totals);

    endIcon = v.findViewById(R.id.item_path_transit_icon_type_end);
    endRouteName = v.findViewById(R.id.item_path_transit_route_name_end);
    endStopName = v.findViewById(R.id.item_path_transit_stop_name_end);

    dottedLine = v.findViewById(R.id.item_path_base_select);
    // The dot size is 12 dp converted to pixels for the screen density, so it is 36 px at density
    // 3.
    dottedLine.setSize(ViewUtils.dpToPx(dottedLine.getContext(), 12));
  }

  @Override
  public void bind(MapItem base) {
    super.bind(base);
    // The cast requires a TransitItem; any other MapItem type throws ClassCastException.
    TransitItem item = (TransitItem) base;

    // Different route ids select the transfer title, and equal ids select the same-route title.
    title.setText(title.getContext().getString(item.fromRoute.id != item.toRoute.id ?
        R.string.item_path_transit_title :
        R.string.item_path_transit_title_same_route));

    startIcon.setImageResource(item.fromRoute.getTransportKind());
    final String fromRouteName =
        MapFragment.getTransportTypeLabel(startRouteName.getContext(), item.fromRoute.transportType);
    // The route label is built from the localized transport-type label and the route name through
    // a shared template.
    startRouteName.setText(startRouteName.getContext().getString(R.string.bus_name_template, fromRouteName, item.fromRoute.name));
    startStopName.setText(item.fromStop.description);

    // lineLimit is passed as the number in the metres template.
    totals.setText(totals.getContext().getString(R.string.f_maps_template_meters_count, item.lineLimit));

    endIcon.setImageResource(item.toRoute.getTransportKind());
    final String toRouteName =
        MapFragment.getTransportTypeLabel(endRouteName.getContext(), item.toRoute.transportType);
    endRouteName.setText(endRouteName.getContext().getString(R.string.bus_name_template, toRouteName, item.toRoute.name));
    endStopName.setText(item.toStop.description);
  }

  @Override
  public void refresh() {

    // The line takes selectedZ when the item is selected and normalZ otherwise.
    dottedLine.setColor(pathItem.selected ? pathItem.selectedZ : pathItem.normalZ);

    // The item is highlighted on every refresh, with no marker check.
    pathItem.highlight(dottedLine.getContext());
  }
}
