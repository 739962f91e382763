/*
 * Horizontal Android view that lets the user pick a chart period unit and step through date ranges
 * of that unit. Arrow buttons flank a column holding a row of five period tabs and a label. Two
 * Calendars hold the start and end of the shown range. setPeriod and setDate snap them through
 * clampToPeriod to the whole year, quarter, month, Monday-to-Sunday week or day around the end
 * date, or to the one around today when that range would start in the future. The arrows move the
 * range by one unit. Range changes go through updateLabel, which rewrites the label and hands the
 * listener a fresh PeriodRange; setRange holds that callback back while loading a given range and
 * can lock the tabs and hide the arrows.
 */
package com.garratro.billet.clientv2.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.chart.model.PeriodUnit;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class PeriodSelector extends LinearLayout {

	private final ImageView prevButton;
	private final ImageView nextButton;
	private final TextView label;
	private final LinearLayout periodRow;
	/**
	 * The two calendars hold the shown range and are changed in place. clampToPeriod snaps around
	 * endCalendar's date, and the step methods derive one end from the other, so both must always
	 * be set together.
	 */
	private final Calendar startCalendar;
	private final Calendar endCalendar;
	/**
	 * Assigned in the constructor before createPeriodButton runs, since each tab takes its first
	 * colors from these fields.
	 */
	private final int defaultTextColor;
	private final int selectedTextColor;
	private final int defaultBackgroundColor;
	private final int selectedBackgroundColor;

	private PeriodUnit period;
	private PeriodChangeListener listener;

	/**
	 * Starts true to match the arrow listeners attached at the end of the constructor, so
	 * setNavigationEnabled only acts on a real change.
	 */
	private boolean navigationEnabled;

	/**
	 * One shared instance lets setPeriodSelectionLocked detach and reattach the same handler on
	 * every tab.
	 */
	private final OnClickListener clickListener = v -> {
		onPeriodButtonClick(v);
	};

	public PeriodSelector(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PeriodSelector(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.TOP);

		navigationEnabled = true;

		// Layout previews get fixed colors; at run time the tabs use the client's primary dark
		// color, swapped between text and background for the selected tab.
		if (isInEditMode()) {
			defaultTextColor = Color.parseColor("#6F6F6F");
			selectedTextColor = Color.parseColor("#175EAA");
			defaultBackgroundColor = Color.parseColor("#FFFFFF");
			selectedBackgroundColor = Color.parseColor("#C3D7E9");
		} else {
			defaultTextColor = ClientSettings.getInstance().getPrimaryDarkColor();
			selectedTextColor = Color.WHITE;
			defaultBackgroundColor = Color.WHITE;
			selectedBackgroundColor = ClientSettings.getInstance().getPrimaryDarkColor();
		}

		int padding = ViewUtils.dpToPx(context, 8);
		int prevNextSize = ViewUtils.dpToPx(context, 40);

		LayoutParams layoutParams;

		// prev btn

		layoutParams = new LayoutParams(prevNextSize, prevNextSize);

		prevButton = new ImageButton(context);
		prevButton.setPadding(padding, padding, padding, padding);
		prevButton.setLayoutParams(layoutParams);
		prevButton.setBackground(createBackground(ClientSettings.getInstance().getAccentColor()));
		prevButton.setColorFilter(ClientSettings.getInstance().getAccentColor());
		prevButton.setImageResource(R.drawable.ic_chevron_left_black_24dp);

		addView(prevButton);

		// period btns

		layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		// Zero width with weight 1 gives the tab column all the width left between the two 40dp
		// arrows.
		layoutParams.weight = 1;

		final LinearLayout labelLayout = new LinearLayout(context);
		labelLayout.setOrientation(LinearLayout.VERTICAL);
		labelLayout.setLayoutParams(layoutParams);
		labelLayout.setGravity(Gravity.TOP);

		LinearLayout.LayoutParams periodRowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		periodRow = new LinearLayout(context);
		periodRow.setLayoutParams(periodRowLayoutParams);
		periodRow.setOrientation(LinearLayout.HORIZONTAL);

		// Each tab carries its PeriodUnit as its tag, which onPeriodButtonClick and findPeriodView
		// rely on; the order here is the order shown.
		periodRow.addView(createPeriodButton(context, PeriodUnit.YEAR));
		periodRow.addView(createPeriodButton(context, PeriodUnit.QUARTER));
		periodRow.addView(createPeriodButton(context, PeriodUnit.MONTH));
		periodRow.addView(createPeriodButton(context, PeriodUnit.WEEK));
		periodRow.addView(createPeriodButton(context, PeriodUnit.DAY));

		labelLayout.addView(periodRow);

		LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		label = new TextView(context);
		label.setLayoutParams(labelLayoutParams);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setTextColor(ClientSettings.getInstance().getPrimaryDarkColor());
		label.setGravity(Gravity.CENTER);
		label.setTypeface(label.getTypeface(), Typeface.BOLD);

		if (isInEditMode()) {
			label.setText(new Date().toString());
		}

		labelLayout.addView(label);

		addView(labelLayout);

		// next btn

		layoutParams = new LayoutParams(prevNextSize, prevNextSize);

		nextButton = new ImageButton(context);
		nextButton.setPadding(padding, padding, padding, padding);
		nextButton.setLayoutParams(layoutParams);
		nextButton.setBackground(createBackground(ClientSettings.getInstance().getAccentColor()));
		nextButton.setColorFilter(ClientSettings.getInstance().getAccentColor());
		nextButton.setImageResource(R.drawable.ic_chevron_right_black_24dp);

		addView(nextButton);

		// period must be non-null and differ from YEAR before setPeriod, which ignores an
		// unchanged unit; DAY is the tab it then deselects.
		period = PeriodUnit.DAY;
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();

		// Runs only after both calendars and the label exist, since it clamps the calendars around
		// now and writes the label; no listener is set yet, so nothing is notified.
		setPeriod(PeriodUnit.YEAR);

		if (!isInEditMode()) {
			prevButton.setOnClickListener(v -> {
				stepBack(v);
			});
			nextButton.setOnClickListener(v -> {
				stepForward(v);
			});
		}
	}

	/**
	 * Cases that fall back to today break out of the switch to the shared last line; the others
	 * return.
	 */
	private void clampToPeriod() {
		if (period == null) {
			throw new RuntimeException("Invalid period: null");
		}

		switch (period) {
			case YEAR:
				endCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
				endCalendar.set(Calendar.DAY_OF_MONTH, 31);

				startCalendar.setTime(endCalendar.getTime());
				startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
				startCalendar.set(Calendar.DAY_OF_MONTH, 1);

				// A range starting after today is rebuilt from today's date instead.
				if (compareDays(startCalendar.getTime(), new Date()) > 0) {
					endCalendar.setTime(new Date());
					endCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
					endCalendar.set(Calendar.DAY_OF_MONTH, 31);

					startCalendar.setTime(endCalendar.getTime());
					// Start is Dec 31 with January set, so Jan 31; the line after the switch moves
					// it to the 1st.
					startCalendar.set(Calendar.MONTH, Calendar.JANUARY);

					break;
				}

				return;
			case QUARTER:
				// Moves to the 1st, sets the month to the last month of the quarter, steps one month
				// on, then goes back to the day before the 1st, giving that month's last day. For
				// example, May 20 becomes May 1, then Jun 1, then Jul 1, then Jun 30.
				endCalendar.set(Calendar.DAY_OF_MONTH, 1);
				// Setting the day to 1 first keeps a 31st from spilling into the next month when
				// the month changes, which could land in the wrong quarter.
				endCalendar.set(Calendar.MONTH, quarterEndMonth(endCalendar));
				endCalendar.add(Calendar.MONTH, 1);
				endCalendar.set(Calendar.DAY_OF_MONTH, 1);
				endCalendar.add(Calendar.DAY_OF_YEAR, -1);

				startCalendar.setTime(endCalendar.getTime());
				// Two months back from the quarter's last day, then the 1st: Jun 30 gives Apr 30,
				// then Apr 1.
				startCalendar.add(Calendar.MONTH, -2);
				startCalendar.set(Calendar.DAY_OF_MONTH, 1);

				if (compareDays(startCalendar.getTime(), new Date()) > 0) {
					endCalendar.setTime(new Date());
					endCalendar.set(Calendar.DAY_OF_MONTH, 1);
					endCalendar.set(Calendar.MONTH, quarterEndMonth(endCalendar));
					endCalendar.add(Calendar.MONTH, 1);
					endCalendar.set(Calendar.DAY_OF_MONTH, 1);
					endCalendar.add(Calendar.DAY_OF_YEAR, -1);

					startCalendar.setTime(endCalendar.getTime());
					// This gives, for example, Apr 30; the shared step after the switch sets the
					// day to 1.
					startCalendar.add(Calendar.MONTH, -2);

					break;
				}

				return;
			case MONTH:
				// Adding a month clamps to that month's length, so Jan 31 gives Feb 28 or 29, then
				// Feb 1, then Jan 31: the last day of the current month.
				endCalendar.add(Calendar.MONTH, 1);
				endCalendar.set(Calendar.DAY_OF_MONTH, 1);
				endCalendar.add(Calendar.DAY_OF_YEAR, -1);

				startCalendar.setTime(endCalendar.getTime());
				startCalendar.set(Calendar.DAY_OF_MONTH, 1);

				if (compareDays(startCalendar.getTime(), new Date()) > 0) {
					endCalendar.setTime(new Date());
					endCalendar.add(Calendar.MONTH, 1);
					endCalendar.set(Calendar.DAY_OF_MONTH, 1);
					endCalendar.add(Calendar.DAY_OF_YEAR, -1);

					// Start equals the month's last day here; the line after the switch moves it
					// to the 1st.
					startCalendar.setTime(endCalendar.getTime());

					break;
				}

				return;
			case WEEK:
				// Calendar numbers Sunday 1 to Saturday 7; subtracting one and mapping Sunday to 7
				// numbers Monday 1 to Sunday 7. A Wednesday (4) becomes 3 and moves 4 days on to
				// Sunday, and start is six days before that, the Monday.
				int dayOfWeek = endCalendar.get(Calendar.DAY_OF_WEEK) - 1;
				dayOfWeek = dayOfWeek == 0 ? 7 : dayOfWeek;

				endCalendar.add(Calendar.DAY_OF_MONTH, 7 - dayOfWeek);

				startCalendar.setTime(endCalendar.getTime());
				startCalendar.add(Calendar.DAY_OF_MONTH, -6);

				// This case returns rather than breaking, so start keeps its Monday and is not set
				// to the 1st.
				if (compareDays(startCalendar.getTime(), new Date()) > 0) {
					endCalendar.setTime(new Date());

					dayOfWeek = endCalendar.get(Calendar.DAY_OF_WEEK) - 1;
					dayOfWeek = dayOfWeek == 0 ? 7 : dayOfWeek;

					endCalendar.add(Calendar.DAY_OF_MONTH, 7 - dayOfWeek);

					startCalendar.setTime(endCalendar.getTime());
					startCalendar.add(Calendar.DAY_OF_MONTH, -6);
				}

				return;
			case DAY:
				// A day range starts and ends on the same date; here endCalendar, not
				// startCalendar, is tested against today.
				startCalendar.setTime(endCalendar.getTime());

				if (compareDays(endCalendar.getTime(), new Date()) > 0) {
					endCalendar.setTime(new Date());
					startCalendar.setTime(endCalendar.getTime());
				}

				return;
			default:
				throw new RuntimeException("Invalid period: " + period.name());

		}

		// a range moved back to the current date starts on the first of its month
		startCalendar.set(Calendar.DAY_OF_MONTH, 1);
	}

	/**
	 * Both dates pass through the same toDayBoundary call before Calendar.compareTo; callers read
	 * a positive result as the first date being later.
	 */
	private int compareDays(Date d1, Date d2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(ViewUtils.toDayBoundary(d1, true));

		Calendar c2 = Calendar.getInstance();
		c2.setTime(ViewUtils.toDayBoundary(d2, true));

		return c1.compareTo(c2);
	}

	/**
	 * Moves the range one unit earlier without checking it against today, then relabels and
	 * notifies.
	 */
	private void stepBack(View v) {
		if (period == null) {
			throw new RuntimeException("Invalid period: null");
		}

		switch (period) {
			case YEAR:
				endCalendar.add(Calendar.YEAR, -1);
				startCalendar.add(Calendar.YEAR, -1);

				break;
			case QUARTER:
				// The quarter before ends the day before the current start: start Apr 1 gives end
				// Mar 31, start Jan 31, then Jan 1.
				endCalendar.setTime(startCalendar.getTime());
				endCalendar.set(Calendar.DAY_OF_MONTH, 1);
				endCalendar.add(Calendar.DAY_OF_MONTH, -1);

				startCalendar.setTime(endCalendar.getTime());
				startCalendar.add(Calendar.MONTH, -2);
				startCalendar.set(Calendar.DAY_OF_MONTH, 1);

				break;
			case MONTH:
				// The 1st minus one day is the previous month's last day, which becomes the new
				// end.
				endCalendar.set(Calendar.DAY_OF_MONTH, 1);
				endCalendar.add(Calendar.DAY_OF_MONTH, -1);

				startCalendar.setTime(endCalendar.getTime());
				startCalendar.set(Calendar.DAY_OF_MONTH, 1);

				break;
			case WEEK:
				// The previous week ends on the Sunday before the current Monday start.
				endCalendar.setTime(startCalendar.getTime());
				endCalendar.add(Calendar.DAY_OF_MONTH, -1);

				startCalendar.setTime(endCalendar.getTime());
				startCalendar.add(Calendar.DAY_OF_MONTH, -6);

				break;
			case DAY:
				endCalendar.add(Calendar.DAY_OF_MONTH, -1);
				startCalendar.add(Calendar.DAY_OF_MONTH, -1);

				break;
			default:
				throw new RuntimeException("Invalid period: " + period.name());
		}

		updateLabel();
	}

	/**
	 * Mirrors stepBack one unit later; nothing here stops the range from passing today.
	 */
	private void stepForward(View v) {
		if (period == null) {
			throw new RuntimeException("Invalid period: null");
		}

		switch (period) {
			case YEAR:
				endCalendar.add(Calendar.YEAR, 1);
				startCalendar.add(Calendar.YEAR, 1);

				break;
			case QUARTER:
				// Four months on, then back to the day before that month's 1st: end Mar 31 gives
				// Jul 31, Jul 1, Jun 30, and start then becomes Apr 1.
				endCalendar.add(Calendar.MONTH, 4);
				endCalendar.set(Calendar.DAY_OF_MONTH, 1);
				endCalendar.add(Calendar.DAY_OF_MONTH, -1);

				startCalendar.setTime(endCalendar.getTime());
				startCalendar.add(Calendar.MONTH, -2);
				startCalendar.set(Calendar.DAY_OF_MONTH, 1);

				break;
			case MONTH:
				// Two months on, then the day before that month's 1st: Jan 31 gives Mar 31, Mar 1,
				// then Feb 28 or 29.
				endCalendar.add(Calendar.MONTH, 2);
				endCalendar.set(Calendar.DAY_OF_MONTH, 1);
				endCalendar.add(Calendar.DAY_OF_MONTH, -1);

				startCalendar.setTime(endCalendar.getTime());
				startCalendar.set(Calendar.DAY_OF_MONTH, 1);

				break;
			case WEEK:
				// The next week starts the day after the current Sunday end and ends six days
				// later.
				startCalendar.setTime(endCalendar.getTime());
				startCalendar.add(Calendar.DAY_OF_MONTH, 1);

				endCalendar.setTime(startCalendar.getTime());
				endCalendar.add(Calendar.DAY_OF_MONTH, 6);

				break;
			case DAY:
				endCalendar.add(Calendar.DAY_OF_MONTH, 1);
				startCalendar.add(Calendar.DAY_OF_MONTH, 1);

				break;
			default:
				throw new RuntimeException("Invalid period: " + period.name());
		}

		updateLabel();
	}

	/**
	 * The tag set in createPeriodButton gives the chosen PeriodUnit.
	 */
	private void onPeriodButtonClick(View view) {
		PeriodUnit period = (PeriodUnit) (view.getTag());

		setPeriod(period);
	}

	/**
	 * Steps, setDate and a changing setPeriod all notify the listener through here, after the
	 * label text is set.
	 */
	private void updateLabel() {
		String text;

		if (period == null) {
			throw new RuntimeException("Invalid period: null");
		}

		SimpleDateFormat formatter;

		switch (period) {
			case YEAR:
				// Only the start year is shown, as both ends share it.
				formatter = new SimpleDateFormat("yyyy", Locale.getDefault());

				text = formatter.format(startCalendar.getTime());

				break;
			case QUARTER:
				// LLLL is the standalone month name in the default locale; a quarter shows its
				// first and last month, each with its year.
				formatter = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

				text = formatter.format(startCalendar.getTime()) + " - " + formatter.format(endCalendar.getTime());

				break;
			case MONTH:
				formatter = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

				text = formatter.format(startCalendar.getTime());

				break;
			case WEEK:
				text = DateFormatUtils.formatDate(startCalendar.getTime()) + " - " + DateFormatUtils.formatDate(endCalendar.getTime());

				break;
			case DAY:
				text = DateFormatUtils.formatDate(startCalendar.getTime());

				break;
			default:
				throw new RuntimeException("Invalid period: " + period.name());
		}

		label.setText(text);

		if (listener != null) {
			listener.onPeriodChanged(getPeriod());
		}
	}

	/**
	 * The pressed state shows the base color at alpha 45 of 255 and fades out over 250 ms. The
	 * empty state set is added last because a StateListDrawable uses the first entry that matches,
	 * and an empty set matches every state.
	 */
	private StateListDrawable createBackground(final int baseColor) {
		final StateListDrawable selectDrawable = new StateListDrawable();
		selectDrawable.setExitFadeDuration(250);
		selectDrawable.setAlpha(45);
		selectDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(baseColor));
		selectDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		return selectDrawable;
	}

	private TextView createPeriodButton(Context context, PeriodUnit period) {
		int padding = ViewUtils.dpToPx(context, 6);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Width 0 with weight 1 splits the row evenly among the five tabs.
		layoutParams.width = 0;
		layoutParams.weight = 1;

		TextView button = new TextView(context);
		button.setLayoutParams(layoutParams);
		button.setPadding(padding, padding, padding, padding);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(defaultTextColor);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		button.setBackgroundColor(defaultBackgroundColor);
		button.setTag(period);
		button.setText(context.getString(period.getLabelRes()));

		if (!isInEditMode()) {
			button.setOnClickListener(clickListener);
		}

		return button;
	}

	/**
	 * Maps the calendar's 0-based month to the last month of its quarter, for example May (4) to
	 * June (5).
	 */
	private int quarterEndMonth(Calendar calendar) {
		int month = calendar.get(Calendar.MONTH);

		if (month >= Calendar.JANUARY && month <= Calendar.MARCH) {
			return Calendar.MARCH;
		} else if (month >= Calendar.APRIL && month <= Calendar.JUNE) {
			return Calendar.JUNE;
		} else if (month >= Calendar.JULY && month <= Calendar.SEPTEMBER) {
			return Calendar.SEPTEMBER;
		} else {
			return Calendar.DECEMBER;
		}
	}

	/**
	 * Linear search of the tab row by tag; returns null when no tab carries the unit, and callers
	 * check for that.
	 */
	private TextView findPeriodView(PeriodUnit period) {
		for (int i = 0; i < periodRow.getChildCount(); i++) {
			// Identity comparison is enough because each enum constant is a single instance.
			if (periodRow.getChildAt(i).getTag() != null && periodRow.getChildAt(i).getTag() == period) {
				return (TextView) periodRow.getChildAt(i);
			}
		}

		return null;
	}

	private void updatePeriodButtonColors(PeriodUnit period, boolean selected) {
		TextView periodView = findPeriodView(period);

		if (periodView != null) {
			periodView.setTextColor(selected ? selectedTextColor : defaultTextColor);
			periodView.setBackgroundColor(selected ? selectedBackgroundColor : defaultBackgroundColor);
		}
	}

	/**
	 * Loads a given range with the listener held back, so setPeriod and updateLabel here send no
	 * callback. setPeriod runs first because it clamps the calendars, and the supplied dates then
	 * overwrite that result. The start is converted with true and the end with false, as in
	 * PeriodRange.
	 */
	void setRange(Date sDate, Date eDate, PeriodUnit p, boolean periodLock, boolean navigationLock) {
		PeriodChangeListener _listener = listener;
		listener = null;

		setPeriod(p);

		startCalendar.setTime(ViewUtils.toDayBoundary(sDate, true));
		endCalendar.setTime(ViewUtils.toDayBoundary(eDate, false));

		updateLabel();

		// Locking comes after setPeriod, which always unlocks the tabs first.
		setPeriodSelectionLocked(periodLock);
		setNavigationEnabled(!navigationLock);

		listener = _listener;
	}

	/**
	 * Acts only on a change and never in edit mode. Disabling drops the arrow listeners and passes
	 * INVISIBLE rather than GONE, so the arrow slots stay in the layout.
	 */
	public void setNavigationEnabled(boolean enabled) {
		if (enabled != navigationEnabled && !isInEditMode()) {
			if (enabled) {
				prevButton.setOnClickListener(v -> {
					stepBack(v);
				});
				nextButton.setOnClickListener(v -> {
					stepForward(v);
				});

				ViewUtils.setVisibility(prevButton, View.VISIBLE);
				ViewUtils.setVisibility(nextButton, View.VISIBLE);
			} else {
				prevButton.setOnClickListener(null);
				nextButton.setOnClickListener(null);

				ViewUtils.setVisibility(prevButton, View.INVISIBLE);
				ViewUtils.setVisibility(nextButton, View.INVISIBLE);
			}

			navigationEnabled = enabled;
		}
	}

	/**
	 * Builds a new snapshot on each call; it does not follow later moves.
	 */
	public PeriodRange getPeriod() {
		return new PeriodRange();
	}

	/**
	 * Locking removes the handler from every tab and hides all tabs but the current period's;
	 * unlocking restores the shared handler and shows them. The current period's tab is never
	 * hidden or shown here.
	 */
	public void setPeriodSelectionLocked(boolean locked) {
		for (PeriodUnit p : PeriodUnit.values()) {
			TextView preriodView = findPeriodView(p);

			if (preriodView != null) {
				preriodView.setOnClickListener(locked ? null : clickListener);

				if (p != period) {
					ViewUtils.setVisibility(preriodView, locked ? View.INVISIBLE : View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Moves both ends to the given date and snaps them to the whole period around it, or around
	 * today if that range starts in the future, then relabels and notifies.
	 */
	public void setDate(Date date) {
		startCalendar.setTime(date);
		endCalendar.setTime(date);

		clampToPeriod();

		updateLabel();
	}

	public void setOnPeriodChangeListener(PeriodChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Always unlocks the tabs first, so a newly chosen tab cannot stay hidden by an earlier lock.
	 * A null or unchanged unit stops there without touching the range. Otherwise the range is
	 * snapped around the current end date, so switching from a month to year keeps that month's
	 * year.
	 */
	public void setPeriod(PeriodUnit newPeriod) {
		setPeriodSelectionLocked(false);

		if (newPeriod != null && newPeriod != period) {
			updatePeriodButtonColors(period, false);
			updatePeriodButtonColors(newPeriod, true);

			period = newPeriod;

			clampToPeriod();

			updateLabel();
		}
	}

	/**
	 * Snapshot of the range and unit taken at construction. As an inner class with a private
	 * constructor, it is built only by its PeriodSelector, through getPeriod.
	 */
	public class PeriodRange {

		private final Date startDate;
		private final Date endDate;
		private final PeriodUnit period;

		private PeriodRange() {
			startDate = ViewUtils.toDayBoundary(startCalendar.getTime(), true);
			endDate = ViewUtils.toDayBoundary(endCalendar.getTime(), false);

			// valueOf(name()) yields the same enum constant as the outer field.
			period = PeriodUnit.valueOf(PeriodSelector.this.period.name());
		}

		public Date getStart() {
			return startDate;
		}

		public Date getEnd() {
			return endDate;
		}

		public PeriodUnit getPeriod() {
			return period;
		}

	}

	/**
	 * Called from updateLabel after each range change, with a snapshot taken at that moment.
	 */
	public interface PeriodChangeListener {
		void onPeriodChanged(PeriodRange range);
	}

}
