/*
 * Drives a train ticket search and purchase screen: a form with stations, dates and a return
 * checkbox, a filterable list of results, and a chain of dialogs that buy tickets for a chosen
 * journey. About 250 ms after the view is built, setupDefaults loads the stations, and once they
 * arrive it loads the saved persons. A search sends an outbound query, and when the return box is
 * ticked it sends a second query with the stations swapped; both callbacks share one list. The
 * results go into a TrainFilter, which fills the tag lists and a sorted TripResultAdapter. Buying
 * walks journey.segmentIndex and journey.fromAlternative through passenger and seat dialogs, then
 * the purchase and payment dialogs.
 */
package com.garratro.billet.clientv2;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.TripResultAdapter;
import com.garratro.billet.clientv2.control.ActvStation;
import com.garratro.billet.clientv2.control.TagList;
import com.garratro.billet.clientv2.trainfilter.TrainFilter;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dtotrain.Journey;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TrainResult;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketStub;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serves as the callback target of every dialog it shows through the child fragment manager, so
 * each step of the purchase flow returns to a method here.
 */
public class TrainSearchFragment extends BaseFragment implements TripResultAdapter.TripResultListener,PurchaseDialog.PurchaseListener
		, PassengerPickerDialog.PassengerSelectionListener, SeatSelectDialog.SeatsChosenListener
		, PayTrainDialog.PayTrainListener {
	
	/**
	 * The host must implement this (onAttach enforces it); the back action of the header container
	 * calls onBackRequested.
	 */
	public interface NavigationListener {
		void onBackRequested();
	}
	
	// views
	private View rootView;
	private ExpandableTextView errorMessage;
	private ExpandableTextView infoMessage;
	private ActvStation departureStation;
	private ActvStation destinationStation;
	private CommonText departureDate;
	private CommonText returnDate;
	private CheckBox returnCheckbox;
	private CommonButtonLight searchButton;
	private TagList classTags;
	private TagList timeTags;
	private SpinnerString sortOrder;
	private CommonButtonImage cancelButton;
	private ListView resultList;

	// data
	private NavigationListener navListener;
	private boolean initDone = false;
	/**
	 * Set only by populateResults; onTagsChanged and applyTagsAndListeners read it, which works
	 * because the tag and sort listeners that call them are attached only after a successful
	 * populateResults.
	 */
	private TrainFilter searchResult;
	/**
	 * Saved and restored under "keyPersons"; purchase replaces it with a new empty list each time.
	 */
	private ArrayList<TrainPerson> passengers;

	/**
	 * The journey being bought; its segmentIndex and fromAlternative fields act as a cursor across
	 * the seat and passenger dialogs.
	 */
	private Journey journey;

	// network calls
	private final ApiClient.ResultListener<Paged<TrainPerson>> personsCallback = (Paged<TrainPerson> persons, ApiException e) -> onPersonsLoaded(persons, e);
	/**
	 * Stored as fields so that each request receives the same listener instance; a successful
	 * stations load goes on to request persons.
	 */
	private final ApiClient.ResultListener<List<Station>> stationsCallback = (List<Station> stations, ApiException e) -> onStationsLoaded(stations, e);

	// listeners
	private final View.OnClickListener searchClickListener = view -> onSearchClick(view);

	private final View.OnClickListener departureDateClickListener = view -> pickDepartureDate(view);

	private final View.OnClickListener returnDateClickListener = view -> pickReturnDate(view);

	private final CompoundButton.OnCheckedChangeListener returnCheckListener = (buttonView, isChecked) -> onReturnCheckChanged(buttonView, isChecked);
	private final TagList.OnTagStateChangeListener tagChangeListener = (tag, newState) -> onTagsChanged(tag, newState);
	private final SpinnerField.SelectListener<String> sortSelectListener = tag -> onSortSelected(tag);

	// contructor
	public static TrainSearchFragment newInstance() {
		return newInstance(0);
	}

	/**
	 * The id goes into the arguments under "ARG_FAVORITE_ID"; the no-argument overload passes 0.
	 */
	public static TrainSearchFragment newInstance(long favoriteId) {
		TrainSearchFragment f = new TrainSearchFragment();
		Bundle args = new Bundle();
		args.putLong("ARG_FAVORITE_ID", favoriteId);
		f.setArguments(args);
		return f;
	}

	public TrainSearchFragment() {}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The listener is looked up on the context first, then on the parent fragment; if neither
		// implements it, attaching fails with a RuntimeException.
		if (context instanceof NavigationListener) {
			navListener = (NavigationListener) context;
		} else {
			if (getParentFragment() instanceof NavigationListener) {
				navListener = (NavigationListener) getParentFragment();
			} else {
				throw new RuntimeException(this.getClass().getSimpleName() + " can be attached only to " + NavigationListener.class.getSimpleName() + " implementation.");
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_train_store, container, false);
		
		// The header's action calls navListener, which onDetach sets to null.
		new ExpandableContainer(rootView.findViewById(R.id.header_inner), getString(R.string.drawer_menu_store), () -> navListener.onBackRequested());
		errorMessage = rootView.findViewById(R.id.f_common_msg_error);
		infoMessage = rootView.findViewById(R.id.f_common_msg_message);

		departureStation = rootView.findViewById(R.id.f_store_departure_station);
		departureStation.setLabelGravity(Gravity.START);
		destinationStation = rootView.findViewById(R.id.f_store_destination_station);
		destinationStation.setLabelGravity(Gravity.END);
		departureDate = rootView.findViewById(R.id.f_store_departure_date);
		returnDate = rootView.findViewById(R.id.f_store_return_date);

		returnCheckbox = rootView.findViewById(R.id.f_store_return_checkbox);
		searchButton = rootView.findViewById(R.id.f_store_btn_search);
		classTags = rootView.findViewById(R.id.f_store_tags_class);
		// Class tags allow more than one selection and use the accent color; the time tags below
		// use the primary dark color.
		classTags.setSingleValue(false);
		classTags.setBgColorSelected(ClientSettings.getInstance().getAccentColor());
		classTags.setForeColorNormal(ClientSettings.getInstance().getAccentColor());

		timeTags = rootView.findViewById(R.id.f_store_tags_time);
		timeTags.setSingleValue(false);
		timeTags.setBgColorSelected(ClientSettings.getInstance().getPrimaryDarkColor());
		timeTags.setForeColorNormal(ClientSettings.getInstance().getPrimaryDarkColor());
		timeTags.setHorizontalPadding(1, 6);
		
		sortOrder = rootView.findViewById(R.id.f_store_order);
		List<String> sortModes = new ArrayList<>();
		sortModes.add(getString(R.string.train_sort_mode_departure));
		sortModes.add(getString(R.string.train_sort_mode_duration));
		sortModes.add(getString(R.string.train_sort_mode_transfer));
		sortModes.add(getString(R.string.train_sort_mode_price));
		sortOrder.setValues(sortModes);
		
		cancelButton = rootView.findViewById(R.id.f_store_btn_cancel);
		cancelButton.setColorBg(ClientSettings.getInstance().getPrimaryDarkColor());
		cancelButton.setColorFore(Color.WHITE);

		resultList = rootView.findViewById(R.id.f_store_list);
		resultList.setDivider(null);

		// setupDefaults runs after a 250 ms delay and returns early if the fragment has lost its
		// context by then.
		rootView.postDelayed(() -> setupDefaults(), 250);
		return rootView;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the passenger list that onSaveInstanceState wrote under the same key.
			passengers = savedInstanceState.getParcelableArrayList("keyPersons");
		}
		
		if (getContext() != null) {
			// Resources.getSystem gives whole-screen metrics, so both dropdowns span the screen
			// minus 32 dp; if dpToPx turns 32 dp into 96 px, a 1080 px screen gives 984 px.
			Resources res = Resources.getSystem();
			int dropdownWidth = res.getDisplayMetrics().widthPixels - ViewUtils.dpToPx(getContext(), 32);
			departureStation.setDropDownWidth(dropdownWidth);
			destinationStation.setDropDownWidth(dropdownWidth);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("keyPersons", passengers);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		navListener = null;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
	
	// callback
	@Override
	public void onPassengersSelected(List<TrainPerson> persons) {
		// Takes the step at segmentIndex from the alternative's steps once fromAlternative is set,
		// otherwise from the main journey.
		JourneyStep step = (journey.fromAlternative ? journey.getAlternative().getSteps().get(journey.segmentIndex) : journey.getSteps().get(journey.segmentIndex));
		SeatSelectDialog d = SeatSelectDialog.newInstance(step, persons);
		d.show(getChildFragmentManager(), SeatSelectDialog.class.getSimpleName());
	}

	@Override
	public void onTicketsPurchased(List<TrainTicketStub> stubs) {
		showInfoMessage(R.string.msg_tickets_purchased);
		// Returns the screen to the search form through the cancel button's listener, which
		// populateResults set.
		cancelButton.performClick();
	}

	@Override
	public void onSeatsChosen(List<TrainPerson> chosenPersons) {
		// Example with two main steps and an alternative of one step: after step 0 the index is 1
		// < 2, so the picker opens for step 1; after step 1 the index is 2, so the flow switches
		// to the alternative at index 0; after that step the index is 1 == 1, so the purchase
		// dialog gets all three steps.
		journey.assignPersons(chosenPersons);
		journey.segmentIndex++;
		Journey actualJourney = journey.fromAlternative ? journey.getAlternative() : journey;
		if (journey.segmentIndex < actualJourney.getSteps().size()) {
			// Copies the chosen persons so the next segment's picker works on its own list.
			List<TrainPerson> personsNext = TrainPerson.copyList(chosenPersons, null);
			JourneyStep step = (journey.fromAlternative ? journey.getAlternative().getSteps().get(journey.segmentIndex) : journey.getSteps().get(journey.segmentIndex));
			String heading = step.getFromStation().getName() + " >>> " + step.getToStation().getName();
			PassengerPickerDialog d = PassengerPickerDialog.newInstance(new ArrayList<>(personsNext), heading);
			d.show(getChildFragmentManager(), PassengerPickerDialog.class.getSimpleName());
		} else if (!journey.fromAlternative && journey.getAlternative() != null) {
			List<TrainPerson> personsNext = TrainPerson.copyList(chosenPersons, null);
			journey.fromAlternative = true;
			journey.segmentIndex = 0;
			JourneyStep step = journey.getAlternative().getSteps().get(0);
			String heading = step.getFromStation().getName() + " >>> " + step.getToStation().getName();
			PassengerPickerDialog d = PassengerPickerDialog.newInstance(new ArrayList<>(personsNext), heading);
			d.show(getChildFragmentManager(), PassengerPickerDialog.class.getSimpleName());
		} else {
			// Main steps come first, then the alternative's steps, but only when the flow went
			// through the alternative.
			ArrayList<JourneyStep> allSteps = new ArrayList<>(journey.getSteps());
			if (journey.fromAlternative) allSteps.addAll(journey.getAlternative().getSteps());
			PurchaseDialog d = PurchaseDialog.newInstance(allSteps);
			d.show(getChildFragmentManager(), PurchaseDialog.class.getSimpleName());
		}
	}

	@Override
	public void onPurchase(ArrayList<JourneyStep> steps, double amount) {
		PayTrainDialog d = PayTrainDialog.newInstance(steps, amount);
		// Opens the payment dialog for the steps and amount confirmed in the purchase dialog.
		d.show(getChildFragmentManager(), TrainPayDialog.class.getSimpleName());
	}
	
	// private
	public void showError(int msgID) {
		if (errorMessage != null) errorMessage.setString(msgID);
	}

	private void showInfoMessage(int msgID) {
		if (infoMessage != null) infoMessage.setString(msgID);
	}

	private void onPersonsLoaded(Paged<TrainPerson> persons, ApiException e) {
		// Network callbacks can arrive after the fragment is detached; a null context means the
		// result is dropped.
		if (getContext() == null) return;
		if (e == null && persons != null) {
			// Removal and insert run in one transaction, so the stored persons become exactly this
			// page's content.
			App.getBoxStore().runInTx(() -> {
				App.getBoxStore().boxFor(TrainPerson.class).removeAll();
				App.getBoxStore().boxFor(TrainPerson.class).put(persons.content);
			});
		}
	}
	
	private void setupDefaults() {
		// The delayed call can land after the view was torn down, so it returns when the context
		// or station fields are gone.
		if (getContext() == null || departureStation == null || destinationStation == null) return;

		// stations (and persons)
		departureStation.showProgress();
		destinationStation.showProgress();
		// Only stations are requested here; onStationsLoaded requests the persons once this
		// succeeds.
		ApiClient.getInstance().getStations(stationsCallback);

		// dates
		Date now = new Date();
		departureDate.setText(DateFormatUtils.formatDate(now));
		departureDate.setEditTextTag(now);
		departureDate.setReadonly(true);
		departureDate.setOnClickListener(departureDateClickListener);

		// The return date defaults to three days ahead: 3 × 86,400,000 ms = 259,200,000 ms.
		Date later = new Date(now.getTime() + (3L * 86400000L));
		// Only the tag is set, not the text, so the return field stays blank until the checkbox is
		// ticked.
		returnDate.setEditTextTag(later);
		returnDate.setReadonly(true);
		returnDate.setOnClickListener(returnDateClickListener);
		returnCheckbox.setOnCheckedChangeListener(returnCheckListener);

		// buttons
		searchButton.setOnClickListener(searchClickListener);

		// messages
		showStatus(false, null);
	}
	
	private void onStationsLoaded(List<Station> stations, ApiException e) {
		if (getContext() == null) return;
		if (e != null) {
			showError(R.string.err_network);
		} else {
			// Persons are requested after any successful stations response, even a null list.
			ApiClient.getInstance().getPersons(personsCallback);
			if (stations == null) return;

			// set ordered and get fullnames
			final String lang = getContext().getString(R.string.app_lang);
			// Sorted by the name in the app language, and the same sorted list feeds both
			// dropdowns.
			Collections.sort(stations, (o1, o2) -> o1.getLocalizedName(lang).compareTo(o2.getLocalizedName(lang)));
			departureStation.setItems(stations);
			departureStation.setEnabled(true);
			destinationStation.setItems(stations);
			destinationStation.setEnabled(true);
		}
	}

	private void pickDepartureDate(View view) {
		DatePickerDialog.OnDateSetListener onSet = (picker, year, month, day) -> setDepartureDate(view, picker, year, month, day);
		// The picker opens on the date held in the clicked view's tag.
		if (getHostActivity() != null) ViewUtils.showDatePicker(getHostActivity(), (Date) view.getTag(), onSet);
	}

	private void pickReturnDate(View view) {
		DatePickerDialog.OnDateSetListener onSet = (picker, year, month, day) -> setReturnDate(view, picker, year, month, day);
		if (getHostActivity() != null) ViewUtils.showDatePicker(getHostActivity(), (Date) view.getTag(), onSet);
	}

	private void setDepartureDate(View view, DatePicker picker, int year, int month, int day) {
		Calendar calSet = Calendar.getInstance();
		calSet.set(Calendar.YEAR, year);
		calSet.set(Calendar.MONTH, month);
		calSet.set(Calendar.DAY_OF_MONTH, day);
		Date date = ViewUtils.normalizeDate(calSet.getTime(), true);
		// The tag keeps the chosen date; the click handler reads it back to open the picker.
		view.setTag(date);
		departureDate.setText(DateFormatUtils.formatDate(date));
	}

	private void setReturnDate(View view, DatePicker picker, int year, int month, int day) {
		Calendar calSet = Calendar.getInstance();
		calSet.set(Calendar.YEAR, year);
		calSet.set(Calendar.MONTH, month);
		calSet.set(Calendar.DAY_OF_MONTH, day);
		Date date = ViewUtils.normalizeDate(calSet.getTime(), true);
		view.setTag(date);
		returnDate.setText(DateFormatUtils.formatDate(date));
		// Picking a return date ticks the box, and onReturnCheckChanged then writes the date text.
		if (!returnCheckbox.isChecked()) returnCheckbox.setChecked(true);
	}

	private void onReturnCheckChanged(final CompoundButton checkBox, final boolean isChecked) {
		// Unticking only clears the text; the date stays in the tag, so ticking again shows it
		// again.
		returnDate.setText(isChecked ? DateFormatUtils.formatDate((Date)returnDate.getEditTextTag()) : "");
	}

	private void showSearchResults(final List<TrainResult> thereResults, final List<TrainResult> backResults) {
		populateResults(thereResults, backResults);
	}

	/**
	 * The second stage of a return search; thereResults was filled by onOutboundLoaded. An empty
	 * return list shows "no trains" even if outbound trains exist.
	 */
	private void onSearchResult(final List<TrainResult> thereResults, final List<TrainResult> backResults, final ApiException e) {
		if (getContext() == null || searchButton == null) return;
		searchButton.setEnabled(true);
		if (e != null || backResults == null) {
			showError(R.string.err_network);
		} else {
			if (backResults.size() == 0) {
				showInfoMessage(R.string.msg_no_trains_found);
				resultList.setAdapter(new TripResultAdapter(getContext(), this, (List)(new ArrayList<Journey>())));
			} else {
				// Builds the list on the UI thread, because this callback's thread is not
				// guaranteed.
				ViewUtils.runOnUiThread(() -> {
					showSearchResults(thereResults, backResults);
				});
			}
		}
	}

	private void showOneWayResults(final List<TrainResult> backResults) {
		populateResults(backResults, null);
	}

	/**
	 * The first stage: on error or empty data it re-enables the search button itself; with return
	 * ticked it keeps the outbound results and sends the reverse query; otherwise it shows one-way
	 * results.
	 */
	private void onOutboundLoaded(List<TrainResult> thereResults, ApiClient.ResultListener<List<TrainResult>> resultsCallback,  List<TrainResult> thereReceived, ApiException e) {
		if (getContext() == null || searchButton == null) return;
		if (e != null || thereReceived == null) {
			showError(R.string.err_network);
			searchButton.setEnabled(true);
		} else {
			if (thereReceived.size() == 0) {
				showInfoMessage(R.string.msg_no_trains_found);
				searchButton.setEnabled(true);
				resultList.setAdapter(new TripResultAdapter(getContext(), this, (List)(new ArrayList<Journey>())));
			} else if (returnCheckbox.isChecked()) {
				thereResults.clear();
				thereResults.addAll(thereReceived);
				// Departure and destination are swapped, and the query uses the return date
				// formatted year-month-day.
				ApiClient.getInstance().searchTrains(destinationStation.getItem().id, departureStation.getItem().id, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format((Date) returnDate.getEditTextTag()), resultsCallback);
			} else if (thereReceived.size() == 0) {
				showInfoMessage(R.string.msg_no_trains_found);
				resultList.setAdapter(new TripResultAdapter(getContext(), this, (List)(new ArrayList<Journey>())));
			} else {
				ViewUtils.runOnUiThread(() -> {
					showOneWayResults(thereReceived);
				});
			}
		}
	}

	private void onSearchClick(View view) {
		// A new list for each click, captured by both callbacks, so each search's stages share
		// only their own outbound results.
		final List<TrainResult> thereResults = new ArrayList<>();
		final ApiClient.ResultListener<List<TrainResult>> resultsCallback = (List<TrainResult> backResults, ApiException ee) -> onSearchResult(thereResults, backResults, ee);
		final ApiClient.ResultListener<List<TrainResult>> outboundCallback = (List<TrainResult> thereReceived, ApiException e) -> onOutboundLoaded(thereResults, resultsCallback, thereReceived, e);

		// Checks run in order: departure set, destination set, the two stations differ, then the
		// return date is not before departure.
		if (departureStation.getItem() == null) {
			showError(R.string.err_departure_not_selected);
			return;
		} else if (destinationStation.getItem() == null) {
			showError(R.string.err_destination_not_selected);
			return;
		} else if (departureStation.getItem().equals(destinationStation.getItem())) {
			showError(R.string.err_departure_equals_destination);
			return;
		} else if (returnCheckbox.isChecked()) {
			Date departureTime = ((Date) departureDate.getEditText().getTag());
			Date backThereTime = ((Date) returnDate.getEditText().getTag());
			// Only a strictly earlier return time is rejected; equal times pass.
			if (backThereTime.getTime() < departureTime.getTime()) {
				showError(R.string.err_back_date_lt_departure_date);
				return;
			}
		}
		// submit there search
		searchButton.showProgress();
		ApiClient.getInstance().searchTrains(departureStation.getItem().id, destinationStation.getItem().id, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format((Date) departureDate.getEditTextTag()), outboundCallback);
	}

	private void onCancelSearch(View view) {
		hideResults();
	}

	private void onTagsChanged(String tag, boolean isChecked) {
		// The transfer option sits among the class tags, so it is taken out of the set and passed
		// as the separate withTransfer flag.
		Set<String> classes = classTags.getSelectedTags();
		Set<String> intervals = timeTags.getSelectedTags();
		String tagTransfer = getString(R.string.train_tag_transfer);
		boolean withTransfer = classes.contains(tagTransfer);
		classes.remove(tagTransfer);
		List<Journey> filtered = searchResult.filterTrains(classes, intervals, withTransfer);
		resultList.setAdapter(new TripResultAdapter(getContext(), this, sortTrains(filtered)));
	}

	private void onSortSelected(String item) {
		// A sort change reuses the tag handler with a null tag, which filters and sorts the list
		// again.
		tagChangeListener.onTagStateChanged(null, true);
	}
	
	private void applyTagsAndListeners(Set<String> tagsSet) {
		// The first filter uses every station tag, including transfer, with withTransfer true,
		// matching the all-selected tags.
		List<Journey> filtered = searchResult.filterTrains(tagsSet, timeTags.getSelectedTags(), true);
		resultList.setAdapter(new TripResultAdapter(getContext(), this, sortTrains(filtered)));
		classTags.setOnTagStateChangeListener(tagChangeListener);
		timeTags.setOnTagStateChangeListener(tagChangeListener);
		sortOrder.setOnSelectListener(sortSelectListener);
	}
	
	private void populateResults(List<TrainResult> there, List<TrainResult> back) {
		searchButton.setEnabled(true);
		try {
			// A ParseException from building the filter is shown as the network error, and no
			// results are displayed.
			searchResult = new TrainFilter(there, back, getString(R.string.app_lang));
		} catch (ParseException e) {
			showError(R.string.err_network);
			return;
		}

		// fill class tags list (will all be selected, disable before)
		classTags.setOnTagStateChangeListener(null);
		classTags.clearTags();
		classTags.setSingleValue(false);
		Set<String> tagsSet = searchResult.collectStationNames();
		tagsSet.add(getString(R.string.train_tag_transfer));
		for (String value : tagsSet) {
			classTags.addUniqueTag(value, true);
		}

		// fill departure time range tags (will differ selected tags, disable before)
		timeTags.setOnTagStateChangeListener(null);
		timeTags.clearTags();
		timeTags.setSingleValue(false);
		// Time tags come from the departure hours in the results, all selected.
		timeTags.addTags(searchResult.collectDepartureHours(), true);

		// show results
		animateSection(rootView.findViewById(R.id.f_store_container_results), true);
		animateSection(rootView.findViewById(R.id.f_store_departure_container), false);
		animateSection(rootView.findViewById(R.id.f_store_destination_container), false);
		ViewUtils.setVisibility(cancelButton, View.VISIBLE);
		cancelButton.setOnClickListener(view -> onCancelSearch(view));

		// After 300 ms the list is built and the tag and sort listeners are attached.
		ViewUtils.runDelayed(() -> applyTagsAndListeners(tagsSet), 300);
	}

	/**
	 * Sorts the given list in place and returns it; if the selected mode matches none of the four
	 * strings, the order is left unchanged.
	 */
	private List<Journey> sortTrains(List<Journey> trains) {
		Comparator<Journey> comparator = null;
		String sortBy = sortOrder.getItem();
		if (getString(R.string.train_sort_mode_departure).equals(sortBy)) {
			comparator = (t1, t2) -> Long.compare(t1.getDepartureTime().getTime(), t2.getDepartureTime().getTime());
		} else if (getString(R.string.train_sort_mode_price).equals(sortBy)) {
			comparator = (t1, t2) -> Integer.compare(t1.getPrice(), t2.getPrice());
		} else if (getString(R.string.train_sort_mode_transfer).equals(sortBy)) {
			comparator = (t1, t2) -> Integer.compare(t1.getSteps().size(), t2.getSteps().size());
		} else if (getString(R.string.train_sort_mode_duration).equals(sortBy)) {
			comparator = (t1, t2) -> Integer.compare(t1.getDuration(), t2.getDuration());
		}
		if (comparator != null) Collections.sort(trains, comparator);
		return trains;
	}

	private void animateSection(View section, boolean flipFlag) {
		// get heights
		section.measure(View.MeasureSpec.makeMeasureSpec(resultList.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The height is measured at the list's width with no height limit, giving the section's
		// natural height.
		int targetValue = section.getMeasuredHeight();

		// Opens from 0 to the measured height or closes the other way over 250 ms; for a height of
		// 600 the steps run 0…600 or 600…0.
		ValueAnimator valueAnimator = flipFlag
				? ValueAnimator.ofInt(0, targetValue)
				: ValueAnimator.ofInt(targetValue, 0);
		valueAnimator.setDuration(250);
		valueAnimator.setInterpolator(new AccelerateInterpolator());
		valueAnimator.addUpdateListener((ValueAnimator animatedValue) -> {
			// Each frame writes the animated value into the layout height and asks for a layout
			// pass.
			section.getLayoutParams().height = (Integer) animatedValue.getAnimatedValue();
			section.requestLayout();
		});
		valueAnimator.start();
	}

	private void hideResults() {
		// Removes the class and sort listeners, reverses the section animations, hides the cancel
		// button and clears the list with an empty adapter.
		classTags.setOnTagStateChangeListener(null);
		sortOrder.setOnSelectListener(null);
		animateSection(rootView.findViewById(R.id.f_store_container_results), false);
		animateSection(rootView.findViewById(R.id.f_store_departure_container), true);
		animateSection(rootView.findViewById(R.id.f_store_destination_container), true);
		ViewUtils.setVisibility(cancelButton, View.INVISIBLE);
		cancelButton.setOnClickListener(null);
		resultList.setAdapter(new TripResultAdapter(getContext(), this, (List)(new ArrayList<Journey>())));
	}

	@Override
	public void purchase(Journey journey) {
		this.journey = journey;
		journey.segmentIndex = 0;
		journey.fromAlternative = false;
		passengers = new ArrayList<>();
		String heading = journey.getSteps().get(0).getFromStation().getName() + " >>> " + journey.getSteps().get(0).getToStation().getName();
		PassengerPickerDialog d = PassengerPickerDialog.newInstance(passengers, heading);
		d.show(getChildFragmentManager(), PassengerPickerDialog.class.getSimpleName());
	}
}
