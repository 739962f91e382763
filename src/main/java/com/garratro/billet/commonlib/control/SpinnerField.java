/*
 * Builds a labelled spinner form field in code: a label row with a mandatory marker, the spinner
 * below it and an underline below that, placed by RelativeLayout rules. Subclasses supply item
 * views and holders, and an inner adapter binds each item through those holders for both the
 * closed spinner and the dropdown. Enabled state is tracked apart from the view's own flag and is
 * shown by fading the spinner and marker to 0.35 alpha. showLoading disables the field and
 * overlays a progress indicator, which the next enabled-state change hides. Programmatic selection
 * and value changes detach the item-selected listener for the length of the call, while user
 * selections are forwarded to the SelectListener.
 */
package com.garratro.billet.commonlib.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garratro.billet.commonlib.ColorResources;
import com.garratro.billet.commonlib.DimenIds;
import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public abstract class SpinnerField<T> extends RelativeLayout {

    public interface SelectListener<TT extends Object> {
        void onSelect(TT item);
    }

    /**
     * Receives the selected item, or null from onNothingSelected.
     */
    private SelectListener<T> selectListener;

    /**
     * Read from the compact attribute; this class only stores it.
     */
    protected boolean compact = false;
    private final TextView mandatoryMarker;
    private boolean mandatory = false;
    private boolean enabledState = true;
    private ProgressBar loadingIndicator;
    private boolean loading = false;
    private boolean underlined = true;

    protected TextView labelView;
    protected Spinner spinner;
    protected View underlineView;

    /**
     * Applies the same alpha to the spinner and the marker; the label keeps full opacity.
     */
    private void onAlphaUpdate(ValueAnimator animation) {
        if (spinner != null) {
            spinner.setAlpha((float) animation.getAnimatedValue());
            mandatoryMarker.setAlpha((float) animation.getAnimatedValue());
        }
    }

    private void animateEnabledChange() {
        ValueAnimator va;
        // Always animates the full range, 0.35 to 1.0 or back, whatever alpha the views hold at
        // that moment.
        if (enabledState) {
            va = ValueAnimator.ofFloat(0.35f, 1.0f);
        } else {
            va = ValueAnimator.ofFloat(1.0f, 0.35f);
        }

        va.setDuration(200).setInterpolator(null);
        va.setRepeatCount(0);
        va.addUpdateListener(animation -> onAlphaUpdate(animation));

        //noinspection NullableProblems
        va.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationEnd(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
        });

        va.start();
    }

    private void setEnabledState(boolean newState, boolean animated) {
        // True only when the state actually changes, so repeated calls with the same value skip
        // the fade.
        if (enabledState == !newState) {
            enabledState = newState;
            spinner.setEnabled(newState);

            if (animated) {
                animateEnabledChange();
            } else {
                //noinspection ConstantConditions
                spinner.setAlpha(newState ? 1.0f : 0.35f);
                mandatoryMarker.setAlpha(newState ? 1.0f : 0.35f);
            }

        }
        
        // Runs on every call, even without a state change, so any enabled-state change ends a
        // loading display. For example, showLoading calls setEnabled(false) before it sets
        // loading, and a later setEnabled(true) then hides the indicator.
        if (loading && loadingIndicator != null) {
            ViewUtils.setVisibilityAnimated(loadingIndicator, View.INVISIBLE);
            loading = false;
        }
    }

    /**
     * Subclasses bind one item into a recycled view; each instance is stored as its view's tag.
     */
    public abstract class ItemHolder {
        protected ItemHolder() {}

        protected abstract void bindView(T anItem, int position, boolean inDropdown);
    }


    /**
     * simple_list_item_1 only satisfies the ArrayAdapter constructor; both view methods build
     * their own views through the subclass.
     */
    private class SpinnerAdapter2 extends ArrayAdapter<T> {

        protected SpinnerAdapter2(List<T> items) {
            super(SpinnerField.this.getContext(), android.R.layout.simple_list_item_1, items);
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // New views are created and tagged with a holder once, and recycled views reuse that
            // tag, so bindView must set every field it shows.
            if (convertView == null) {
                convertView = createItemView(position, parent, true);
                holder = createItemHolder(convertView, true);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder)convertView.getTag();
            }

            holder.bindView(getItem(position), position, true);

            return convertView;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            if (convertView == null) {
                convertView = createItemView(position, parent, false);
                holder = createItemHolder(convertView, false);
                convertView.setTag(holder);
            } else {
                //noinspection unchecked
                holder = (ItemHolder)convertView.getTag();
            }

            //noinspection unchecked
            holder.bindView(getItem(position), position, false);

            return convertView;

        }
    }

    /**
     * Item shown in the layout editor preview, or null for none.
     */
    protected abstract T getDesignItem();

    abstract protected View createItemView(int position, ViewGroup parent, boolean inDropdown);
    abstract protected ItemHolder createItemHolder(View itemView, boolean inDropdown);

    public SpinnerField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Calls equals on the first argument, so selectItem needs a non-null item unless a subclass
     * overrides this.
     */
    protected boolean itemsEqual(T one, T other) {
        return one.equals(other);
    }

    @SuppressWarnings("ConstantConditions")
    private SpinnerAdapter2 getAdapter() {
        // Returns null until setValues has installed an adapter.
        return (SpinnerAdapter2)spinner.getAdapter();
    }

    @SuppressLint("SetTextI18n")
    public SpinnerField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = getResources();

        LinearLayout labelLayout = new LinearLayout(getContext());
        LayoutParams rlParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // -1 is RelativeLayout.TRUE, which pins the label row to the top.
        rlParams.addRule(ALIGN_PARENT_TOP, -1);
        labelLayout.setLayoutParams(rlParams);
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        labelLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Ids 4 and 2 serve as anchors for the BELOW rules: the spinner sits below id 4 and the
        // underline below id 2.
        labelLayout.setId(4);
        this.addView(labelLayout);

        mandatoryMarker = new TextView(getContext());
        LinearLayout.LayoutParams mmParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mmParams.setMargins(0, 0, ViewUtils.dpToPx(getContext(), 4), 0);
        mandatoryMarker.setLayoutParams(mmParams);
        mandatoryMarker.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        // In the layout editor a fixed red replaces the client accent color.
        mandatoryMarker.setTextColor(isInEditMode() ? Color.rgb(255, 0, 0) :
                ClientSettings.getInstance().getAccentColor());
        mandatoryMarker.setText("\u2588\u2588");
        mandatoryMarker.setVisibility(View.GONE);
        labelLayout.addView(mandatoryMarker);

        labelView = new TextView(getContext());
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelView.setLayoutParams(labelParams);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenIds.fieldLabelTextSize));
        labelView.setTextColor(ViewUtils.getColor(getContext(), ColorResources.fieldLabel));
        labelView.setPadding(0, 0, 0, 0);
        // Placeholder text, replaced when the label attribute names a resource.
        labelView.setText("select value");
        labelLayout.addView(labelView);

        LayoutParams spinnerParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        spinnerParams.setMargins(0, 0, 0, 0);
        spinnerParams.addRule(BELOW, 4);
        spinner = new Spinner(getContext());
        spinner.setLayoutParams(spinnerParams);
        spinner.setId(2);
        spinner.setPadding(0, ViewUtils.dpToPx(getContext(), 4), ViewUtils.dpToPx(getContext(), 16), 0);
        //noinspection ConstantConditions
        spinner.getBackground().setColorFilter(getResources().getColor(ColorResources.fieldLabel),
                PorterDuff.Mode.SRC_ATOP);
        this.addView(spinner);

        underlineView = new View(getContext());
        underlineView.setBackgroundColor(ViewUtils.getColor(getContext(), ColorResources.fieldLabel));
        LayoutParams uParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(getContext(), 1)
        );
        uParams.setMargins(0, 0, 0, 0);
        uParams.addRule(BELOW, 2);
        underlineView.setLayoutParams(uParams);
        this.addView(underlineView);

        if (attrs != null) {
            TypedArray a = getContext().   //NOSONAR
                    obtainStyledAttributes(attrs, StyleableAttrs.SpinnerField);
            int labelRes = a.getResourceId(StyleableAttrs.SpinnerField_label, 0);
            if (labelRes != 0) {
                labelView.setText(labelRes);
            }

            compact = a.getBoolean(StyleableAttrs.SpinnerField_compact, false);
            // setMandatory and setUnderline act only on a change from their defaults, false and
            // true.
            setMandatory(a.getBoolean(StyleableAttrs.SpinnerField_mandatory, false));
            // Not animated, so a field declared disabled starts at 0.35 alpha.
            setEnabledState(a.getBoolean(StyleableAttrs.SpinnerField_enabled, true), false);
            setUnderline(a.getBoolean(StyleableAttrs.SpinnerField_underline, true));

            a.recycle();
        }

        // Preview only: a single design item fills the spinner so the editor shows a sample value.
        if (isInEditMode()) {
            T designItem = getDesignItem();
            if (designItem != null) {
                setValues(Collections.singletonList(designItem));
            }
        }
        
        requestLayout();

        //noinspection NullableProblems
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                // The position indexes into the adapter installed by setValues.
                if (selectListener != null) {
                    //noinspection ConstantConditions
                    selectListener.onSelect(getAdapter().    //NOSONAR
                            getItem(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (selectListener != null) {
                    selectListener.onSelect(null);
                }
            }
        });
    }

    /**
     * Returns null when no values were set or nothing is selected.
     */
    public T getItem() {
        ArrayAdapter<T> adapter = getAdapter();
        if (adapter == null) {
            return null;
        }

        int pos = spinner.getSelectedItemPosition();
        if (pos == AdapterView.INVALID_POSITION) {
            return null;
        }

        return adapter.getItem(pos);
    }

    /**
     * Returns -1 when no values are set. With values it returns the spinner position, which is
     * AdapterView.INVALID_POSITION (-1) when nothing is selected.
     */
    public int getItemIndex() {
        if (getAdapter() == null) {
            return -1;
        }

        return spinner.getSelectedItemPosition();
    }

    @Override
    public boolean isEnabled() {
        return enabledState;
    }

    public boolean selectItem(T item) {
        //noinspection ConstantConditions
        ArrayAdapter<T> adapter  = getAdapter();
        if (adapter == null) {
            return false;
        }
        // Linear search with itemsEqual. It selects the first match and returns false when nothing
        // matches or no values are set.
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (itemsEqual(item, adapter.getItem(i))) {
                //noinspection ConstantConditions
                AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
                // The listener is taken off only around setSelection and put back right after.
                spinner.setOnItemSelectedListener(null);
                spinner.setSelection(i, true);
                spinner.setOnItemSelectedListener(listener);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        setEnabledState(enabled, true);
    }


    public void setItemIndex(int index) {
        //noinspection ConstantConditions
        ArrayAdapter<T> adapter = getAdapter();
        if (adapter == null) {
            throw new IndexOutOfBoundsException("Index: " +index+ ", count: 0 (no items set)");
        }
        // With three items, index 3 or -1 throws; with no values set, any index throws with count
        // 0.
        if (index >= adapter.getCount() || index < 0) {
            throw new IndexOutOfBoundsException("Index: " +index+ ", count: " + adapter.getCount());
        }

        //noinspection ConstantConditions
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(index, true);
        spinner.setOnItemSelectedListener(listener);
    }


    public void setLabel(int resId) {
        labelView.setText(resId);
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setMandatory(boolean mandatory) {
        if (this.mandatory != mandatory) {
            this.mandatory = mandatory;
            // The marker is GONE when the field is not mandatory, so the label moves to the start
            // of the row.
            mandatoryMarker.setVisibility(mandatory ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnSelectListener(SelectListener<T> listener) {
        selectListener = listener;
    }

    public void setUnderline(boolean draw) {
        if (underlined != draw) {
            underlined = draw;
            // INVISIBLE keeps the 1dp line's space, so the field's height does not change.
            underlineView.setVisibility(draw ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setValues(List<T> values) {
        //noinspection ConstantConditions
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        // Replacing the adapter drops the previous selection; the listener is detached only for
        // the setAdapter call.
        spinner.setOnItemSelectedListener(null);
        spinner.setAdapter(new SpinnerAdapter2(values));
        spinner.setOnItemSelectedListener(listener);
    }

    public void showLoading() {
        // Disabling goes through setEnabled, so it fades. The loading flag is still false during
        // that call, so its hide step does nothing.
        if (enabledState) {
            setEnabled(false);
        }

        if (!loading) {
            // The indicator is created once and sized from the field's size at that first call.
            if (loadingIndicator == null) {
                int padding = ViewUtils.dpToPx(getContext(), 4);
                // The side is the smaller of width and height, less the 4dp padding when it is
                // larger; if the padding came to 8px, a 300x120 field gives 112px. Before layout
                // both are 0 and the side is 0.
                int size = Math.min(getWidth(), getHeight());
                if (size > padding) {
                    size -= padding;
                }
                LayoutParams params = new LayoutParams(size, size);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                loadingIndicator = new ProgressBar(getContext());
                loadingIndicator.setLayoutParams(params);
                loadingIndicator.setIndeterminate(true);
                //noinspection NullableProblems
                loadingIndicator.setIndeterminateTintList(ColorStateList.valueOf(
                        ClientSettings.getInstance().getAccentColor()
                ));
                // Starts transparent and invisible, so it stays hidden until setVisibilityAnimated
                // shows it.
                loadingIndicator.setAlpha(0.0f);
                loadingIndicator.setVisibility(View.INVISIBLE);
                addView(loadingIndicator);
            }

            ViewUtils.setVisibilityAnimated(loadingIndicator, View.VISIBLE);
            loading = true;
        }
    }
}
