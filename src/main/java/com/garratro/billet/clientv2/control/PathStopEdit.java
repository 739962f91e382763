/*
 * Row for picking a path stop: a marker icon, an autocomplete field over stops loaded from a
 * RouteRepository, and a clear button. Picking a suggestion calls setStop, which marks the stop as
 * path start or end depending on the point type read from attributes, shows the selected marker
 * and notifies the OnEditListener. Text set by the code itself is flagged through ignoreTextChange
 * so the text watcher skips it once; any other edit, such as typing or the clear button, drops the
 * selected stop, resets its state to normal and hides the marker. setValues must run before
 * suggestions appear, and it resets the selection.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.StyleableAttrs;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.network.RouteRepository;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PathStopEdit extends LinearLayout {
    private OnEditListener editListener;

    /**
     * Read from attribute index 0: 1 picks the A markers and the PATH_START state, 2 the B
     * markers, any other value the default markers; every value other than 1 gives PATH_END.
     */
    private int pointType;
    private final ImageView selectedMarker;
    private final AutoCompleteTextView autoCompleteView;
    private Stop selectedStop;
    /**
     * Set just before the code itself changes the text, so the next afterTextChanged call clears
     * the flag instead of dropping the selected stop.
     */
    private boolean ignoreTextChange = false;
    /**
     * Display text keyed by stop internalId, filled by setValues for stops whose descriptions
     * collide; entries are never removed, so repeated setValues calls add to it.
     */
    private final Map<Long, String> descriptionOverrides = new HashMap<>();

    public PathStopEdit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PathStopEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);

        final int buttonSize = ViewUtils.dpToPx(context, 32);
        final int size = ViewUtils.dpToPx(context, 24);
        final int margin = ViewUtils.dpToPx(context, 4);

        FrameLayout markerLayout = new FrameLayout(context);
        LayoutParams lpLayout = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpLayout.setMargins(margin, margin, margin, margin);
        lpLayout.gravity = Gravity.CENTER_VERTICAL;
        markerLayout.setLayoutParams(lpLayout);

        ImageView marker = new ImageView(context);
        selectedMarker = new ImageView(context);
        FrameLayout.LayoutParams lpMarker = new FrameLayout.LayoutParams(size, size);
        marker.setLayoutParams(lpMarker);
        selectedMarker.setLayoutParams(lpMarker);
        marker.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        selectedMarker.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The selected marker is stacked over the normal one in the FrameLayout and starts hidden
        // and fully transparent until a stop is chosen.
        selectedMarker.setVisibility(INVISIBLE);
        selectedMarker.setAlpha(0f);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.PathStopEdit);
            pointType = ta.getInt(0, 0);
            int markerNormal;
            int markerSel;
            switch (pointType) {
                case 1:
                    markerNormal = R.mipmap.marker_stop_a_grey;
                    markerSel = R.mipmap.marker_stop_a;
                    break;
                case 2:
                    markerNormal = R.mipmap.marker_stop_b_grey;
                    markerSel = R.mipmap.marker_stop_b;
                    break;
                default:
                    markerNormal = R.mipmap.marker_stop_normal;
                    markerSel = R.mipmap.marker_stop_selected;
                    break;
            }
            marker.setImageResource(markerNormal);
            selectedMarker.setImageResource(markerSel);
            ta.recycle();
        }

        markerLayout.addView(marker);
        markerLayout.addView(selectedMarker);
        addView(markerLayout);

        LayoutParams lpAC = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lpAC.leftMargin = margin;
        lpAC.rightMargin = margin;
        lpAC.weight = 1f;
        lpAC.gravity = Gravity.CENTER_VERTICAL;

        autoCompleteView = new AutoCompleteTextView(context);
        autoCompleteView.setLayoutParams(lpAC);
        autoCompleteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        autoCompleteView.setMaxLines(1);
        autoCompleteView.setLines(1);
        autoCompleteView.setSingleLine(true);
        // Suggestions open only after three typed characters.
        autoCompleteView.setThreshold(3);

        if (!isInEditMode()) {
            autoCompleteView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    ViewUtils.log("afterTextChanged, internal: " + ignoreTextChange);

                    // The flag is consumed by a single text change: setText triggers one
                    // afterTextChanged call, so the flag is back to false afterwards.
                    if (ignoreTextChange) {
                        ignoreTextChange = false;
                    }
                    else if (selectedStop != null) {
                        selectedStop.setState(Stop.StopState.NORMAL);
                        selectedStop = null;

                        ViewUtils.animateVisibility(selectedMarker, INVISIBLE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            // Field initializers run before the constructor body, so itemClickListener is already
            // assigned here.
            autoCompleteView.setOnItemClickListener(itemClickListener);
        }

        addView(autoCompleteView);

        LayoutParams lpButton = new LayoutParams(buttonSize, buttonSize);
        lpButton.gravity = Gravity.CENTER_VERTICAL;

        ImageButtonAccent clearButton = new ImageButtonAccent(context);
        clearButton.setImageResource(R.drawable.ic_close_black_24dp);
        clearButton.setPadding(margin, margin, margin, margin);
        clearButton.setLayoutParams(lpButton);
        if (!isInEditMode()) {
            // Clearing goes through the watcher with the flag false, so it also drops the selected
            // stop and hides the marker.
            clearButton.setOnClickListener(this::clearText);
        }

        addView(clearButton);
    }

    private void clearText(View view) {
        ignoreTextChange = false;
        autoCompleteView.setText("");
    }

    public Stop getStop() {
        return selectedStop;
    }

    public String getText() {
        return autoCompleteView.getText().toString();
    }

    public void setOnEditListener(OnEditListener listener) {
        editListener = listener;
    }

    /**
     * Four cases: a new stop while another is selected swaps text and states but leaves the marker
     * shown; the same stop again toggles off by recursing with null; null clears text, state and
     * marker; a stop with none selected shows it and the marker. Example: selecting stop X twice
     * leaves no stop selected and empty text.
     */
    public void setStop(Stop stop) {
        if (selectedStop != null) {
            if (stop != null) {
                if (!selectedStop.equals(stop)) {
                    ignoreTextChange = true;
                    // Without the flag the watcher would reset the old stop and hide the marker
                    // even though a new stop is being selected.
                    autoCompleteView.setText(stop.description);

                    selectedStop.setState(Stop.StopState.NORMAL);
                    stop.setState(pointType == 1 ? Stop.StopState.PATH_START : Stop.StopState.PATH_END);

                    selectedStop = stop;
                }
                else {
                    setStop(null);
                }
            }
            else {
                ignoreTextChange = true;
                autoCompleteView.setText("");

                selectedStop.setState(Stop.StopState.NORMAL);
                selectedStop = null;

                ViewUtils.animateVisibility(selectedMarker, INVISIBLE);
            }
        }
        else {
            if (stop != null) {

                selectedStop = stop;
                // The flag must be set before setText because selectedStop is already assigned, so
                // an unflagged change would immediately reset and drop it.
                ignoreTextChange = true;
                autoCompleteView.setText(stop.description);
                selectedStop.setState(pointType == 1 ? Stop.StopState.PATH_START : Stop.StopState.PATH_END);

                ViewUtils.animateVisibility(selectedMarker, VISIBLE);
            }
        }
    }

    public void setValues(RouteRepository storage) {
        // Stops sharing a description keep the first seen in uniqueStops; each later duplicate
        // gives both itself and that first stop a label of description plus route name. Example:
        // two stops described Central on routes 5 and 7 show as Central 5 and Central 7.
        Map<String, Stop> uniqueStops = new HashMap<>();
        Set<Stop> stops = storage.getAllStops();
        for (Stop stop : stops) {
            if (!uniqueStops.containsKey(stop.description)) {
                uniqueStops.put(stop.description, stop);
            }
            else {
                Stop repeatedStop = uniqueStops.get(stop.description);
                descriptionOverrides.put(repeatedStop.internalId, repeatedStop.description + " " + storage.getRoute(repeatedStop.routeId).name);
                descriptionOverrides.put(stop.internalId, stop.description + " " + storage.getRoute(stop.routeId).name);
            }
        }

        // Every stop goes to the adapter, duplicates included, sorted by description; the
        // overrides only change how duplicates are displayed.
        List<Stop> readies = new ArrayList<>(stops);
        Collections.sort(readies, (o1, o2) -> o1.description.compareTo(o2.description));

        StopAdapter adapter = new StopAdapter(getContext(), readies);
        autoCompleteView.setAdapter(adapter);

        // The selection is reset so no stop from earlier data stays marked.
        setStop(null);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is taken from the adapter's current filtered list at the clicked position.
            Stop stop = (Stop) autoCompleteView.getAdapter().getItem(position);
            setStop(stop);
            if (editListener != null) {
                editListener.onStopChanged(stop);
            }
        }
    };

    private class StopAdapter extends ArrayAdapter<Stop> {
        private StopFilter filterCache;
        private final List<Stop> stops;

        public StopAdapter(Context context, List<Stop> stops) {
            // The full list is kept in stops while the adapter's own items hold the current filter
            // result.
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);

            this.stops = stops;

            addAll(stops);
        }

        @Override
        public Filter getFilter() {
            // One filter instance is created on first use and reused for every query.
            return filterCache == null ? (filterCache = new StopFilter()) : filterCache;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows reuse convertView when given; otherwise the dropdown item layout is
                // inflated.
                convertView = LayoutInflater.from(getContext())
                        .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }

            TextView text = convertView.findViewById(android.R.id.text1);
            Stop stop = getItem(position);
            text.setText(
                    descriptionOverrides.containsKey(stop.internalId) ? descriptionOverrides.get(stop.internalId) : stop.description);

            return convertView;
        }

        private class StopFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint returns the whole list; otherwise the match is a
                // case-insensitive substring of description only, so the route part of an override
                // label is not searchable.
                if (constraint == null) {
                    results.values = stops;
                    results.count = stops.size();
                }
                else {
                    List<Stop> accepted = new LinkedList<>();
                    String filter = constraint.toString().toLowerCase();
                    for (Stop stop : stops) {
                        if (stop.description.toLowerCase().contains(filter)) {
                            accepted.add(stop);
                        }
                    }
                    results.values = accepted;
                    results.count = accepted.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown items with the result; a null value leaves the list empty.
                clear();
                if (results.values != null) {
                    addAll((List<Stop>) results.values);
                }
            }
        }
    }

    /**
     * Интерфейс обратного вызова {@link PathStopEdit}
     * при выборе {@link Stop} из списка
     */
    public interface OnEditListener {
        /**
         * Called after a suggestion is chosen and setStop has applied it, with the chosen stop.
         */
        void onStopChanged(Stop stop);
    }
}
