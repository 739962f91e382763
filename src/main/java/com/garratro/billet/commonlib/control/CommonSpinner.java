/*
 * A spinner control built in code inside a RelativeLayout. It has a top row with a mandatory
 * marker and a label, a Spinner below that row, and a 1dp divider below the spinner. Attributes
 * set the label, compact item layout, mandatory marker and enabled state. Values are Strings held
 * by the private ValueAdapter. The selection helpers can detach the OnItemSelectedListener around
 * setSelection or an adapter swap, and the enabled state fades the spinner and marker between
 * alpha 1.0 and 0.35.
 */
package com.garratro.billet.commonlib.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.garratro.billet.commonlib.LayoutIds;
import com.garratro.billet.commonlib.ResIdsSetOne;
import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enhanced variant of {@link Spinner} with label, validation etc.
 */
@Deprecated
public class CommonSpinner extends RelativeLayout {

	protected Spinner spinner;
	protected TextView labelView;
	protected boolean compactMode = false;
	/**
	 * A small coloured bar before the label, visible only while mandatory is true.
	 */
	private final TextView mandatoryMarker;
	private boolean mandatory = false;
	private boolean enabled = true;
	protected View divider;
	private ProgressBar progressBar;
	private boolean progressShowing = false;

	public CommonSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("SetTextI18n")
	public CommonSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources res = getResources();
		LinearLayout labelRow = new LinearLayout(getContext());
		RelativeLayout.LayoutParams labelRL = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, pinning the label row to the top.
		labelRL.addRule(ALIGN_PARENT_TOP, -1);
		labelRow.setLayoutParams(labelRL);
		labelRow.setOrientation(LinearLayout.HORIZONTAL);
		labelRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		// Id 4 is referenced by the spinner's BELOW rule, so the two must match.
		labelRow.setId(4);
		addView(labelRow);
		mandatoryMarker = new TextView(getContext());
		LinearLayout.LayoutParams mandatoryMarkerLL = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mandatoryMarkerLL.setMargins(0, 0, ViewUtils.dpToPx(getContext(), 4), 0);
		mandatoryMarker.setLayoutParams(mandatoryMarkerLL);
		mandatoryMarker.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
		// In the layout editor a fixed red is used; otherwise the colour comes from
		// ClientSettings.
		mandatoryMarker.setTextColor(isInEditMode() ? Color.rgb(255, 0, 0) : ClientSettings.getInstance().getMandatoryColor());
		// Two block characters at 8dip form the marker bar.
		mandatoryMarker.setText("\u2588\u2588");
		mandatoryMarker.setVisibility(GONE);
		labelRow.addView(mandatoryMarker);
		this.labelView = new TextView(getContext());
		LinearLayout.LayoutParams labelLL = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.labelView.setLayoutParams(labelLL);
		this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(ResIdsSetOne.labelTextSize));
		this.labelView.setTextColor(ViewUtils.getColor(getContext(), ColorResources.controlTint));
		this.labelView.setPadding(0, 0, 0, 0);
		// Placeholder text, replaced when the label attribute is present.
		this.labelView.setText("select value");
		labelRow.addView(this.labelView);
		RelativeLayout.LayoutParams spinnerRelativeLL = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		spinnerRelativeLL.setMargins(0, 0, 0, 0);
		spinnerRelativeLL.addRule(RelativeLayout.BELOW, 4);
		this.spinner = new Spinner(getContext());
		this.spinner.setLayoutParams(spinnerRelativeLL);
		// Id 2 is referenced by the divider's BELOW rule.
		this.spinner.setId(2);
		this.spinner.setPadding(0, ViewUtils.dpToPx(getContext(), 4), ViewUtils.dpToPx(getContext(), 16), 0);
		this.spinner.getBackground().setColorFilter(getResources().getColor(ColorResources.controlTint), PorterDuff.Mode.SRC_ATOP);
		this.addView(this.spinner);
		// Preview value for the layout editor. compactMode is still false here because attributes
		// are read later, but getView reads compactMode when it renders.
		if (isInEditMode()) {
			setValues(Collections.singletonList("spinner value"));
		}
		this.divider = new View(this.getContext());
		this.divider.setBackgroundColor(ViewUtils.getColor(getContext(), ColorResources.controlTint));
		RelativeLayout.LayoutParams dividerRelativeLL = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewUtils.dpToPx(getContext(), 1));
		dividerRelativeLL.setMargins(0, 0, 0, 0);
		dividerRelativeLL.addRule(RelativeLayout.BELOW, 2);
		this.divider.setLayoutParams(dividerRelativeLL);
		addView(this.divider);
		if (attrs != null) {
			TypedArray a = this.getContext().obtainStyledAttributes(attrs, StyleableAttrs.CommonSpinner);
			int textId = a.getResourceId(StyleableAttrs.CommonSpinner_label, 0);
			if (textId != 0) {
				this.labelView.setText(textId);
			}
			this.compactMode = a.getBoolean(StyleableAttrs.CommonSpinner_compact, false);
			this.setMandatory(a.getBoolean(StyleableAttrs.CommonSpinner_mandatory, false));
			// The initial state is applied without animation, as plain alpha values.
			this.applyEnabled(a.getBoolean(StyleableAttrs.CommonSpinner_enabled, true), false);
			a.recycle();
		}
		this.requestLayout();
	}

	/**
	 * Reads enabled after applyEnabled has updated it, and fades from the old alpha to the new
	 * over 200 ms.
	 */
	private void animateEnabledChange() {
		ValueAnimator anim;
		if (enabled) {
			anim = ValueAnimator.ofFloat(0.35f, 1.0f);
		} else {
			anim = ValueAnimator.ofFloat(1.0f, 0.35f);
		}

		anim.setDuration(200).setInterpolator(null);
		anim.setRepeatCount(0);
		anim.addUpdateListener(this::applyAnimatedAlpha);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		anim.start();

	}

	/**
	 * The alpha goes to the spinner and the marker only; the label keeps full opacity.
	 */
	private void applyAnimatedAlpha(ValueAnimator animation) {
		if (this.spinner != null) {
			this.spinner.setAlpha((Float) animation.getAnimatedValue());
			this.mandatoryMarker.setAlpha((Float) animation.getAnimatedValue());
		}
	}


	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean state) {
		applyEnabled(state, true);
	}

	/**
	 * Acts only when the state actually changes (enabled differs from state). The progress bar is
	 * hidden on every call, whether or not the state changed.
	 */
	private void applyEnabled(boolean state, boolean animatedOnChange) {
		if (!this.enabled == state) {
			this.enabled = state;
			this.spinner.setEnabled(state);

			if (animatedOnChange) {
				animateEnabledChange();
			} else {
				this.spinner.setAlpha(enabled ? 1.0f : 0.35f);
				this.mandatoryMarker.setAlpha(enabled ? 1.0f : 0.35f);
			}
		}

		if (this.progressShowing) {
			if (this.progressBar != null) {
				ViewUtils.setVisibility(this.progressBar, INVISIBLE);
				this.progressShowing = false;
			}
		}
	}

	/**
	 * Selects the first item whose toString equals value. A null value never matches, and the
	 * method returns false when there is no adapter or no match. The listener is detached only
	 * while setSelection runs and is restored right after.
	 */
	public boolean selectValueSilently(final String value) {
		if (this.spinner.getAdapter() == null) {
			return false;
		}
		for (int position = 0; position < this.spinner.getAdapter().getCount(); position++) {
			String candidate = this.spinner.getItemAtPosition(position).toString();
			if (value == null || !value.equals(candidate)) {
				continue;
			}
			AdapterView.OnItemSelectedListener listener = this.spinner.getOnItemSelectedListener();
			this.spinner.setOnItemSelectedListener(null);
			this.spinner.setSelection(position, true);
			this.spinner.setOnItemSelectedListener(listener);
			return true;
		}
		return false;
	}

	/**
	 * Like selectValueSilently, but the listener is detached only when silently is true. value
	 * must be non-null, since equals is called on it.
	 */
	public boolean selectValue(final String value, boolean silently) {
		if (this.spinner.getAdapter() == null) {
			return false;
		}
		for (int position = 0; position < this.spinner.getAdapter().getCount(); position++) {
			if (!value.equals(this.spinner.getItemAtPosition(position).toString())) {
				continue;
			}
			AdapterView.OnItemSelectedListener listener = this.spinner.getOnItemSelectedListener();
			if (silently) {
				this.spinner.setOnItemSelectedListener(null);
			}
			this.spinner.setSelection(position, true);
			if (silently) {
				this.spinner.setOnItemSelectedListener(listener);
			}
			return true;
		}
		return false;
	}

	public void setLabel(int res) {
		this.labelView.setText(res);
	}

	public void setLabel(String label) {
		this.labelView.setText(label);
	}

	public void setValues(List<String> values) {
		populateAdapter(values, false);
	}

	public void setMandatory(boolean state) {
		if (mandatory != state) {
			mandatory = state;
			this.mandatoryMarker.setVisibility(state ? VISIBLE : GONE);
		}
	}


	/**
	 * Returns null when nothing is selected or the selected item is null.
	 */
	public String getText() {
		String text = null;
		if (this.spinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
			return text;
		}
		if (this.spinner.getSelectedItem() != null) {
			text = this.spinner.getSelectedItem().toString();
		}
		return text;
	}

	/**
	 * The cast assumes the adapter was set by populateAdapter. The items are copied into a new
	 * list, which is empty when there is no adapter.
	 */
	public List<String> getValues() {
		List<String> result = new ArrayList<>();
		ValueAdapter adapter = (ValueAdapter) spinner.getAdapter();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				result.add(adapter.getItem(i));
			}
		}
		return result;
	}

	/**
	 * When silently is true and a listener exists and there are items, a one-shot listener is
	 * installed. It absorbs the next selection or nothing-selected callback and then puts the
	 * original listener back. Otherwise the original is restored at once. Example: silently with
	 * three values, the first onItemSelected after the swap reaches only the one-shot listener.
	 */
	public void populateAdapter(List<String> values, boolean silently) {
		// when silently, the selection callback caused by replacing the adapter is not passed to the listener
		int useLayout = compactMode ? LayoutIds.spinnerItemCompact : LayoutIds.spinnerItem;
		AdapterView.OnItemSelectedListener listener = this.spinner.getOnItemSelectedListener();
		if (silently) {
			spinner.setOnItemSelectedListener(null);
		}
		ArrayAdapter<String> adapter = new ValueAdapter(getContext(), useLayout, ViewIds.spinnerItemText, values);
		// The dropdown rows use their own layout, while the closed spinner uses the compact or
		// normal item layout chosen above.
		adapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem);
		spinner.setAdapter(adapter);
		if (silently) {
			if (listener == null || adapter.getCount() == 0) {
				spinner.setOnItemSelectedListener(listener);
			} else {
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						spinner.setOnItemSelectedListener(listener);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						spinner.setOnItemSelectedListener(listener);
					}
				});
			}
		}
	}

	public void setOnSelectListener(AdapterView.OnItemSelectedListener listener) {
		this.spinner.setOnItemSelectedListener(listener);
	}

	/**
	 * Rebuilds the value list with the selected entry replaced, swaps the adapter with the
	 * listener detached, then selects the new value. Example: ["A","B","C"] with B selected and
	 * "X" gives ["A","X","C"] with index 1 selected. If the new value equals an earlier entry,
	 * selectValue picks that earlier position. Returns false when there is no adapter or it is
	 * empty.
	 */
	@Deprecated
	public boolean replaceSelectedValue(String newValue, boolean silently) {
		if (spinner.getAdapter() == null || spinner.getAdapter().getCount() == 0) {
			return false;
		} else {
			List<String> newValues = new ArrayList<>();
			for (int position = 0; position < spinner.getAdapter().getCount(); position++) {
				String value = spinner.getItemAtPosition(position).toString();
				if (spinner.getSelectedItemPosition() == position) {
					value = newValue;
				}
				newValues.add(value);
			}
			AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
			spinner.setOnItemSelectedListener(null);
			setValues(newValues);
			spinner.setOnItemSelectedListener(listener);
			selectValue(newValue, silently);
			return true;
		}
	}


	/**
	 * Inner class, so getView reads the outer compactMode and spinner at render time.
	 */
	private class ValueAdapter extends ArrayAdapter<String> {

		private class ViewHolder {
			TextView label;

			/**
			 * Caches the label TextView in the row's tag so reused rows skip findViewById.
			 */
			ViewHolder(View view) {
				this.label = (TextView) view.findViewById(ViewIds.spinnerItemText);
			}
		}

		public ValueAdapter(Context context, int textViewResourceId, int fieldUnderlying, final List<String> items) {
			super(context, textViewResourceId, fieldUnderlying, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;

			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(spinner.getContext());
				view = inflater.inflate(compactMode ? LayoutIds.spinnerItemCompact : LayoutIds.spinnerItem, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.label.setText(getItem(position));
			return view;
		}

	}
}
