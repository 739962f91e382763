/*
 * Builds a labelled single-line autocomplete field in code: a top row with a hidden mandatory
 * marker and a label, the DropDownEditText below it, and a thin underline below that, with a
 * progress bar added on first demand. Subclasses decide how items match typed text and how they
 * are shown through matchesItem and getItemText. setItems stores the full list and installs a
 * fresh adapter over a copy; the adapter's filter scans the full list and refills the copy, and a
 * pick from the popup is kept as the current item until the text changes. Enabled and loading
 * states are coupled: every setEnabledState call ends loading.
 */
package com.garratro.billet.commonlib.control;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.ColorResources;
import com.garratro.billet.commonlib.ResIdsSetOne;
import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base implementation of view with label above line of autocomplete.
 * Supports optional mandatory state, underline and a loading indicator.
 */
public abstract class LabeledAutoComplete<T> extends RelativeLayout {
    /**
     * Full source list, read by every filter pass; the adapter shows only a copy, so filtering
     * never shrinks this list.
     */
    private List<T> items;
    private boolean mandatory;
    private boolean underlined = true;
    private boolean enabled = true; // must be enabled initially
    private ProgressBar progressBar;
    private boolean loading;
    /**
     * Current pick: set by a click in the popup, reset to null by any text change.
     */
    private T item;
    /**
     * Raw threshold as given, possibly negative; enoughToFilter and the touch handling read this
     * field, not the widget's own threshold. Zero or less turns a tap into opening the list.
     */
    private int completionThreshold;

    private final TextView labelView;
    private final TextView requiredMarker;
    private final DropDownEditText autoCompleteView;
    private final View underlineView;

    private LabeledAutoComplete<T>.OnEditListener onEditListener;

    public LabeledAutoComplete(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabeledAutoComplete(@NonNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        // 4 dp in pixels, reused for the marker spacing, the text side margins and the underline's
        // negative top margin.
        final int margin = ViewUtils.dpToPx(getContext(), 4);

        // Setup top row
        LayoutParams topLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
        LinearLayout topLayout = new LinearLayout(getContext());
        topLayout.setLayoutParams(topLayoutParams);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setGravity(Gravity.CENTER_VERTICAL);
        // fixed id used for relative positioning of the value field
        topLayout.setId(4);
        addView(topLayout);

        // Define required (marker *) view
        requiredMarker = new TextView(getContext());
        LinearLayout.LayoutParams requiredSignLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        requiredSignLayoutParams.setMargins(0, 0, margin, 0);
        requiredMarker.setLayoutParams(requiredSignLayoutParams);
        requiredMarker.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        requiredMarker.setTextColor(isInEditMode()
                ? Color.rgb(255, 0, 0)
                : ClientSettings.getInstance().getAccentColor());
        requiredMarker.setText("\u2588\u2588"); // two full block chars
        requiredMarker.setVisibility(GONE);
        topLayout.addView(requiredMarker);

        // Define label
        labelView = new TextView(getContext());
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelView.setLayoutParams(labelLayoutParams);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(ResIdsSetOne.labelTextSize));
        labelView.setTextColor(ViewUtils.getColor(getContext(), ColorResources.unfocusedLabelColor));
        labelView.setPadding(0, 0, 0, 0);
        labelView.setText("ACTV label");
        topLayout.addView(labelView);

        //setting edit text
        LayoutParams etParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        etParams.leftMargin = margin;
        etParams.rightMargin = margin;
        etParams.addRule(RelativeLayout.BELOW, topLayout.getId());
        autoCompleteView = new DropDownEditText(context);
        autoCompleteView.setLayoutParams(etParams);
        autoCompleteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(ResIdsSetOne.valueTextSize));
        autoCompleteView.setMaxLines(1);
        autoCompleteView.setLines(1);
        autoCompleteView.setSingleLine(true);
        // fixed id used for relative positioning of the underline
        autoCompleteView.setId(2);
        // The platform background is removed so the separate underlineView is the only line drawn
        // under the text.
        autoCompleteView.setBackground(null);
        // In the layout editor only preview text is set and no listeners are attached.
        if (isInEditMode()) {
            autoCompleteView.setText("ACTV value");
        } else {
            autoCompleteView.setOnItemClickListener(itemClickListener);
            autoCompleteView.addTextChangedListener(textWatcher);
        }
        autoCompleteView.setOnItemSelectedListener(null);
        addView(autoCompleteView);

        // Underline
        underlineView = new View(getContext());
        underlineView.setBackgroundColor(ViewUtils.getColor(getContext(), ColorResources.unfocusedLabelColor));

        LayoutParams underlineViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 1));
        underlineViewLayoutParams.addRule(RelativeLayout.BELOW, autoCompleteView.getId());
        // The negative top margin pulls the 1 dp line up by the 4 dp margin so it overlaps the
        // bottom of the text field.
        underlineViewLayoutParams.setMargins(0, -margin, 0, 0);
        underlineView.setLayoutParams(underlineViewLayoutParams);

        addView(underlineView);

        // preset attributes
        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, StyleableAttrs.labeledAutoComplete);

            // Defaults to 1, so without the attribute filtering starts after the first character.
            int threshold = arr.getInt(StyleableAttrs.completionThreshold, 1);
            setCompletionThreshold(threshold);

            int labelResId = arr.getResourceId(StyleableAttrs.label, 0);
            if (labelResId != 0) {
                setLabel(labelResId);
            }

            boolean mandatory = arr.getBoolean(StyleableAttrs.mandatory, false);
            setMandatory(mandatory);

            setEnabledState(true, false);
            arr.recycle();
        }
    }

    /**
     * Binds one popup row by writing getItemText into the view with id android.R.id.text1; a row
     * layout from an overridden createDropDownView must contain that id unless createViewHolder is
     * overridden too.
     */
    public class ItemViewHolder {
        private final TextView titleView;

        protected ItemViewHolder(View view) {
            titleView = (TextView) view.findViewById(android.R.id.text1);
        }

        protected void bind(T item) {
            titleView.setText(getItemText(item));
        }
    }

    /**
     * Adapter over a snapshot of items; its ItemFilter rewrites the snapshot, never the field.
     */
    private class ItemAdapter extends ArrayAdapter<T> {
        private LabeledAutoComplete<T>.ItemAdapter.ItemFilter filter;

        private ItemAdapter() {
            // The copy constructor needs a non-null items list, so setItems with null throws here.
            super(LabeledAutoComplete.this.getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<>(items));
        }


        @Override
        public Filter getFilter() {
            // Created lazily and reused, so every filter request goes through the same ItemFilter.
            if (filter == null) {
                filter = new ItemFilter();
            }
            return filter;
        }

        @Override
        public T getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;
            // Rows are recycled: a new row stores its holder as the tag and a reused row reads it
            // back, so createViewHolder runs once per created row.
            if (convertView == null) {
                convertView = createDropDownView(position, parent);
                holder = createViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            T item = getItem(position);
            holder.bind(item);
            return convertView;
        }

        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults filterResults = new FilterResults();
                List<T> matchStart = new LinkedList<>();
                String constraint = prefix == null ? null : prefix.toString();
                for (T item : items) {
                    if (matchesItem(item, constraint)) {
                        matchStart.add(item);
                    }
                }
                filterResults.values = matchStart;
                filterResults.count = matchStart.size();
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Empties the snapshot and refills it with the matches; ArrayAdapter's clear and
                // addAll notify the list, and null values leave it empty.
                clear();
                if (results.values != null) {
                    addAll((List<T>) results.values);
                }
            }
        }
    }

    public void setOnEditListener(LabeledAutoComplete<T>.OnEditListener listener) {
    }

    /**
     * Returns the item picked from the popup, or null if nothing was picked or the text changed
     * since.
     */
    @Nullable
    public T getItem() {
        return item;
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit, including the setText in setItems and the text written in on a pick,
            // clears the selection, so item stays non-null only while the text still holds what
            // the last click produced.
            item = null;
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the filtered snapshot shown in the popup, so the item is read
            // from the adapter rather than from items.
            item = ((ItemAdapter) autoCompleteView.getAdapter()).getItem(position);
            if (onEditListener != null) {
                onEditListener.onItemSelected(LabeledAutoComplete.this, item);
            }
        }
    };

    /**
     * Callback for picks; onItemSelected does nothing by default. As an inner class, an instance
     * can only be created for a given LabeledAutoComplete.
     */
    public abstract class OnEditListener {
        public void onItemSelected(LabeledAutoComplete<T> view, T item) {
        }
    }

    /**
     * Decides membership in the filtered list; called on the filter thread with the typed text or
     * null.
     */
    protected abstract boolean matchesItem(T item, @Nullable String prefix);
    protected LabeledAutoComplete<T>.ItemViewHolder createViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    protected View createDropDownView(int position, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    }

    /**
     * Text both shown in popup rows and written into the field after a pick.
     */
    protected abstract String getItemText(T item);

    private void updateAlpha(ValueAnimator animation) {
        // Applies the current animated alpha, between 0.35 and 1.0, to the text field and the
        // mandatory marker; the label keeps full opacity.
        if (autoCompleteView != null) {
            autoCompleteView.setAlpha((float) animation.getAnimatedValue());
            requiredMarker.setAlpha((float) animation.getAnimatedValue());
        }
    }

    private void animateEnabled() {
        final ValueAnimator alphaAnimator;
        // Direction comes from the enabled field, so setEnabledState must update it before calling
        // here: enabling fades 0.35 to 1.0, disabling the reverse, over 200 ms; a null
        // interpolator makes the fade linear.
        if (enabled) {
            alphaAnimator = ValueAnimator.ofFloat(0.35f, 1.0f);
        } else {
            alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.35f);
        }
        alphaAnimator.setDuration(200).setInterpolator(null);
        alphaAnimator.setRepeatCount(0);
        alphaAnimator.addUpdateListener(animation -> updateAlpha(alphaAnimator));
        alphaAnimator.start();
    }

    public void setCompletionThreshold(int completionThreshold) {
        this.completionThreshold = completionThreshold;
        // The widget gets the threshold clamped at zero, e.g. -1 becomes 0, while the raw value
        // stays in the field.
        autoCompleteView.setThreshold(Math.max(completionThreshold, 0));
        // top half of screen
        if (!isInEditMode()) {
            Rect rect = new Rect();
            autoCompleteView.getWindowVisibleDisplayFrame(rect);
            autoCompleteView.setDropDownHeight(rect.bottom / 2);
        }
    }
	
	public void setDropDownWidth (int pixels) {
        autoCompleteView.setDropDownWidth(pixels);
    }

    private void setEnabledState(boolean enabled, boolean animate) {
        // State and alpha change only on an actual change; a repeated value skips straight to the
        // loading reset below.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            autoCompleteView.setEnabled(enabled);
            if (animate) {
                animateEnabled();
            } else {
                autoCompleteView.setAlpha(enabled ? 1.0f : 0.35f);
                requiredMarker.setAlpha(enabled ? 1.0f : 0.35f);
            }
        }

        // Any call, even one that leaves enabled unchanged, hides a showing progress bar and ends
        // loading.
        if (loading && progressBar != null) {
            ViewUtils.setVisibility(progressBar, View.INVISIBLE);
            loading = false;
        }
    }

    /**
     * Overrides the View method but only updates this class's own field and the text field, always
     * with animation.
     */
    public void setEnabled(boolean enabled) {
        setEnabledState(enabled, true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disables the control and shows an indeterminate progress bar in its center.
     * Subsequent calls while loading do not add another progress bar.
     */
    public void showProgress() {
        // Disabling comes before loading is set, because setEnabledState ends any loading it
        // finds; in the other order the new bar would be hidden again at once.
        if (enabled) {
            setEnabled(false);
        }

        if (!loading) {
            if (progressBar == null) {
                int margin = ViewUtils.dpToPx(getContext(), 4);
                // Side is the smaller view dimension less 4 dp when larger than that: a 300x60 px
                // view at 2x density gives 60 - 8 = 52 px. Before layout both are 0, so the bar is
                // 0 px.
                int size = Math.min(getWidth(), getHeight());
                if (size > margin) {
                    size -= margin;
                }
                LayoutParams progressBarParams = new LayoutParams(size, size);
                progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                progressBar = new ProgressBar(getContext());
                progressBar.setLayoutParams(progressBarParams);
                progressBar.setIndeterminate(true);
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(ClientSettings.getInstance().getAccentColor()));
                // Built transparent and invisible once; every showProgress then shows it through
                // ViewUtils.setVisibility.
                progressBar.setAlpha(0.0f);
                progressBar.setVisibility(View.INVISIBLE);
                addView(progressBar);
            }

            ViewUtils.setVisibility(progressBar, View.VISIBLE);
            loading = true;
        }
    }

    /**
     * Updates text on the label.
     *
     * @param label New label text to set.
     */
    public void setLabel(String label) {
        labelView.setText(label);
    }

    /**
     * Updates text on the label.
     *
     * @param resId Resource id of label.
     */
    public void setLabel(int resId) {
        labelView.setText(resId);
    }

    public void setItems(List<T> items) {
        // Kept by reference: later changes to this list reach the next filter pass but not the
        // rows shown until then.
        this.items = items;
        ItemAdapter adapter = new ItemAdapter();
        autoCompleteView.setAdapter(adapter);
        // Clearing the text also resets item to null through the text watcher.
        autoCompleteView.setText("");
    }

    /**
     * Updates mandatory state.
     *
     * @param mandatory Whether control is mandatory.
     */
    public void setMandatory(boolean mandatory) {
        if (this.mandatory != mandatory) {
            this.mandatory = mandatory;
            // GONE also removes the marker's width and right margin, so the label moves to the
            // start of the row.
            requiredMarker.setVisibility(this.mandatory ? VISIBLE : GONE);
        }
    }

    /**
     * Updates underline.
     *
     * @param underline Whether to show underline.
     */
    public void setUnderline(boolean underline) {
        if (this.underlined != underline) {
            this.underlined = underline;
            // INVISIBLE keeps the 1 dp line's space, so hiding it does not shift the layout.
            this.underlineView.setVisibility(underline ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Custom {@link AutoCompleteTextView} implementation which makes a call of
     * {@link AutoCompleteTextView#performFiltering(CharSequence, int)} whenever
     * control gets a click and completion threshold is not positive. Otherwise default
     * implementation is used.
     */
    @SuppressLint("AppCompatCustomView")
    private class DropDownEditText extends AutoCompleteTextView {
        public DropDownEditText(Context context) {
            super(context);
        }

        @Override
        public boolean enoughToFilter() {
            // Compares with the raw field, so a threshold of 0 or less accepts empty text.
            return getText().length() >= completionThreshold;
        }

        @Override
        protected CharSequence convertSelectionToString(Object selectedItem) {
            return getItemText((T) selectedItem);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With a positive threshold touches behave as usual; otherwise a press opens the list
            // through performClick.
            if (completionThreshold > 0) {
                return super.onTouchEvent(event);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                performClick();
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean performClick() {
            if (completionThreshold > 0) {
                return super.performClick();
            }
            // Filters with the current text, which on an empty field under a zero threshold
            // matches by matchesItem alone, and shows the popup; the isPopupShowing check stops a
            // repeat call from filtering again while the list is open.
            if (getFilter() != null && !isPopupShowing()) {
                performFiltering(getText(), 0);
                showDropDown();
            }
            return super.performClick();
        }
    }
}
