/*
 * Drives a train search screen and the ticket purchase that follows it. onCreateView wires the
 * views and, 250 ms later, initSearchForm loads stations; their arrival fills both station pickers
 * and triggers a persons download that replaces the locally stored persons. A search builds a
 * TrainFilter from the results, fills the station and hour tag lists, and swaps the form for the
 * results panel; tag or sort changes then re-filter and re-sort that same filter. Picking a
 * journey starts a dialog chain: passenger picker, then seat selection for each step of the main
 * journey and then of its alternative, then purchase and payment. selectedTrip carries the chain's
 * progress in its segmentIndex and fromAlternative fields between these callbacks.
 */
package com.garratro.billet.clientv2.store;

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
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.PassengerPickerDialog;
import com.garratro.billet.clientv2.PayTrainDialog;
import com.garratro.billet.clientv2.PurchaseDialog;
import com.garratro.billet.clientv2.SeatSelectDialog;
import com.garratro.billet.clientv2.TrainPayDialog;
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
 * Fragment that deals with searching for trains.
 */
public class TrainSearchFragment extends BaseFragment
        implements TripResultAdapter.TripResultListener,
        PurchaseDialog.PurchaseListener,
        PassengerPickerDialog.PassengerSelectionListener,
        SeatSelectDialog.SeatsChosenListener,
        PayTrainDialog.PayTrainListener {


    /**
     * Error and message banners; showError and showMessage skip them while they are still null
     * before onCreateView.
     */
    private ExpandableTextView errorText;
    private ExpandableTextView messageText;

    private ActvStation departureStation;
    private ActvStation destinationStation;

    private CommonText departureDate;

    /**
     * Filled with the FarePeriod labels in onCreateView.
     */
    private SpinnerString periodSpinner;

    private CommonButtonLight searchButton;

    private ListView resultList;

    private TagList classTags;
    private TagList timeTags;

    private SpinnerString sortSpinner;

    private CommonButtonImage cancelButton;

    /**
     * Persons kept in the saved instance state.
     */
    private ArrayList<TrainPerson> persons;
    /**
     * Callback interface for the fragment.
     */
    private SearchHost host2;

    /**
     * Filter over the latest successful search; tag and sort listeners read it, and they are only
     * installed once it exists.
     */
    private TrainFilter searchResult;

    private boolean initialized = false;

    private View rootView;

    /**
     * Journey being bought; its segmentIndex and fromAlternative fields record which step the
     * dialog chain has reached.
     */
    private Journey selectedTrip;

    /**
     * The arguments bundle is set but left empty.
     */
    public static TrainSearchFragment newInstance() {
        TrainSearchFragment fragment = new TrainSearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On success, all stored TrainPerson rows are removed and the page content is put back in one
     * transaction, so the two steps commit together; an error or a null page leaves the stored
     * persons as they were.
     */
    private void saveToDatabase(final Paged<TrainPerson> newPersons, final
    ApiException error) {
        if (getContext() == null) return;
        if (error == null && newPersons != null) {
            App.getBoxStore().runInTx(new Runnable() {
                @Override
                public void run() {
                    App.getBoxStore().boxFor(TrainPerson.class)
                            .removeAll();
                    App.getBoxStore().boxFor(TrainPerson.class)
                            .put(newPersons.content);
                }
            });
        }
    }


    /**
     * Listener for loading stations.
     */
    private final ApiClient.ResultListener<List<Station>> stationsCallback =
            this::onStationsLoaded;

    /**
     * Listener for loading persons.
     */
    private final ApiClient.ResultListener<Paged<TrainPerson>> personsCallback =
            this::saveToDatabase;


    /**
     * Request the persons and put the loaded stations in the pickers.
     *
     * @param busStations Loaded stations.
     * @param e           Exception that occurred - if not null, loading failed.
     */
    private void onStationsLoaded(final List<Station> busStations, final ApiException e) {
        // The fragment may be detached by the time the network answers, so the callback does
        // nothing without a context.
        if (getContext() == null) return;
        if (e != null) {
            showError(R.string.err_network);
        } else {
            // Persons are requested only after stations load without error, even when the station
            // list itself is null.
            ApiClient.getInstance().getPersons(personsCallback);
            if (busStations == null) return;
            final String lang = getContext().getString(R.string.app_lang);
            // Sorted in place by localized name with String.compareTo, which compares character
            // codes, so uppercase names sort before lowercase ones; both pickers then share this
            // one list.
            Collections.sort(busStations, (o1, o2) -> o1.getLocalizedName(lang).compareTo(o2.getLocalizedName(lang)));

            this.departureStation.setItems(busStations);
            this.departureStation.setEnabled(true);

            this.destinationStation.setItems(busStations);
            this.destinationStation.setEnabled(true);
        }
    }

    /**
     * Search results have no alternative list.
     */
    private void showResults(List results) {
        showTrainResults(results, null);
    }

    /**
     * The search button is re-enabled before the outcome is checked, so the user can retry after
     * an error or an empty result; an empty result also clears the list with an empty adapter.
     */
    private void onSearchResult(final List searchResults, final ApiException e) {
        if (getContext() == null) return;
        if (searchButton == null) return;
        searchButton.setEnabled(true);
            if (e != null || searchResults == null) {
                showError(R.string.err_network);
            } else {
                if (searchResults.size() == 0) {
                    showMessage(R.string.msg_no_buses_found);
                    resultList.setAdapter(new TripResultAdapter(getContext(), this,new ArrayList<>()));
                } else {
                        // Non-empty results are handed to the UI thread because showResults
                        // rebuilds tags and views.
                        ViewUtils.runOnUiThread(() -> showResults(searchResults));
            }
            }
    }

    /**
     * Checks run in order: departure chosen, destination chosen, then the two differ by
     * Station.equals; only when all pass does the button show progress and the search start.
     */
    private void onSearchClick(final View v) {
        final ApiClient.ResultListener<List<TrainResult>> onSearch = this::onSearchResult;
        if (departureStation.getItem() == null) {
            showError(R.string.err_departure_not_selected);
        } else
            if (destinationStation.getItem() == null) {
            showError(R.string.err_destination_not_selected);
        } else
            if (departureStation.getItem().equals(destinationStation.getItem())) {
            showError(R.string.err_departure_equals_destination);
        } else {
                this.searchButton.showProgress();
                // The date is read from the date field's edit-text tag and sent as yyyy-MM-dd,
                // with digits in the default locale.
                ApiClient.getInstance().searchTrains(
                        departureStation.getItem().id,
                        destinationStation.getItem().id,
                        new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format((Date) this.departureDate.getEditTextTag()),
                        onSearch);
            }
    }

    /**
     * DatePicker gives a zero-based month, as Calendar.MONTH expects, so it is set unchanged; the
     * resulting Date is stored on the clicked view's tag and shown as text.
     */
    private void onDateSet(View view, DatePicker datePicker, int year, int month, int day) {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        final Date result = ViewUtils.clearTime(cal.getTime(), true);
        view.setTag(result);
        departureDate.setText(DateFormatUtils.formatDate(result));
    }

    /**
     * The lambda carries the clicked view so onDateSet can tag it; the picker opens with that
     * view's current tag as its starting date, and only while a host activity exists.
     */
    private void onDateClick(final View v) {
        DatePickerDialog.OnDateSetListener onDateSet = (view, year, month, dayOfMonth) -> onDateSet(v, view, year, month, dayOfMonth);
        if (getHostActivity() != null) {
            ViewUtils.showDatePicker(getHostActivity(), (Date) v.getTag(), onDateSet);
        }
    }

    private void onCancelClick(final View v) {
        showSearchForm();
    }

    /**
     * Filter and sort trains, display them and enable the filter listeners.
     *
     * @param selectedStations Selected station names to filter results.
     */
    private void applyResults(final Set selectedStations) {
        // Filter trains.
        final List<Journey> filtered = searchResult.filterTrains(selectedStations, timeTags.getSelectedTags(), true);
        // Display the new list.
        resultList.setAdapter(new TripResultAdapter(getContext(), this, sortTrains(filtered)));

        // Set listeners to filter results.
        classTags.setOnTagStateChangeListener(tagStateListener);
        // Reinstalled here because showTrainResults detached both tag lists before refilling them.
        timeTags.setOnTagStateChangeListener(tagStateListener);
        sortSpinner.setOnSelectListener(selectListener);
    }

    /**
     * Picks a comparator by matching the spinner's text against the four sort labels; an unmatched
     * value leaves the filter's order. Collections.sort is stable and sorts the given list in
     * place, so journeys with equal keys keep their filtered order, and the same list is returned.
     */
    private List<Journey> sortTrains(List<Journey> filtered) {
        Comparator comparator = null;
        final String city = sortSpinner.getItem();

        if (getString(R.string.train_sort_mode_departure).equals(city)) {
            // Long.compare on epoch milliseconds orders earliest departure first.
            comparator = (Comparator<Journey>) (t1, t2) -> Long.compare(t1.getDepartureTime().getTime(), t2.getDepartureTime().getTime());
        } else

        if (getString(R.string.train_sort_mode_price).equals(city)) {
            // Cheapest first.
            comparator = (Comparator<Journey>) (t1, t2) -> Integer.compare(t1.getPrice(), t2.getPrice());
        } else

        if (getString(R.string.train_sort_mode_transfer).equals(city)) {
            // Fewest steps first, so journeys with fewer changes lead.
            comparator = (Comparator<Journey>) (t1, t2) -> Integer.compare(t1.getSteps().size(), t2.getSteps().size());
        } else

        if (getString(R.string.train_sort_mode_duration).equals(city)) {
            // Shortest duration first.
            comparator = (Comparator<Journey>) (t1, t2) -> Integer.compare(t1.getDuration(), t2.getDuration());
        }
        if (comparator != null) Collections.sort(filtered, comparator);
        return filtered;
    }

    /**
     * Tag change listener to be set after the tags are initialized.
     */
    private final TagList.OnTagStateChangeListener tagStateListener = (tag, isSelected) -> onTagStateChanged(tag, isSelected);

    /**
     * Select listener for the sort order spinner.
     */
    private final SpinnerField.SelectListener<String> selectListener = value
            -> tagStateListener.onTagStateChanged(null,true);


    /**
     * Animate visibility of a view.
     *
     * @param v               View to animate.
     * @param makeVisible     If true, the view grows to its measured height, otherwise it shrinks to zero.
     */
    private void animateVisibility(final View v, final boolean makeVisible) {

        // Measures at the result list's exact width with unbounded height to get the view's
        // natural height, then animates its layout height between 0 and that value.
        v.measure(View.MeasureSpec.makeMeasureSpec(resultList.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                final int origHeight = v.getMeasuredHeight();

        ValueAnimator animator;
        if (makeVisible)
            animator = ValueAnimator.ofInt(0, origHeight);
        else
            animator = ValueAnimator.ofInt(origHeight, 0);

        // 250 ms, speeding up toward the end.
        animator.setDuration(250);
        animator.setInterpolator(new AccelerateInterpolator());
        // Each frame writes the height into the layout params and calls requestLayout, since
        // changing the params alone does not relayout; after growing, the view keeps that fixed
        // pixel height instead of wrapping its content.
        animator.addUpdateListener(animation -> {
                int value =(int)animation.getAnimatedValue();
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height=value;
                v.requestLayout();
            });
        animator.start();
    }

    /**
     * Reverses showTrainResults: listeners on the class tags and sort spinner are detached,
     * results collapse, both station containers expand, the cancel button hides and the list is
     * emptied.
     */
    private void showSearchForm() {
        classTags.setOnTagStateChangeListener(null);
        sortSpinner.setOnSelectListener(null);
        this.animateVisibility(rootView.findViewById(R.id.f_store_container_results), false);
        this.animateVisibility(rootView.findViewById(R.id.f_store_departure_container), true);
        this.animateVisibility(rootView.findViewById(R.id.f_store_destination_container), true);
        ViewUtils.changeVisibility(cancelButton, View.INVISIBLE);
        cancelButton.setOnClickListener(null);
        resultList.setAdapter(new TripResultAdapter(getContext(), this,new ArrayList<>()));
    }

    /**
     * Ignores its arguments and re-reads the full current selection, which lets the sort spinner
     * call it with a null tag. The transfer tag is not a station: it is removed from the station
     * set and becomes the one-train-only flag. For example, selected {A, B, transfer} filters with
     * stations {A, B} and the flag true.
     */
    private void onTagStateChanged(String tag, boolean isSelected) {
        final Set<String> selectedStations = classTags.getSelectedTags();
        final Set<String> selectedHours = timeTags.getSelectedTags();
        final String regional = getString(R.string.train_tag_transfer);
        boolean oneTrainOnly = selectedStations.contains(regional);

        selectedStations.remove(regional);

        final List<Journey> filtered = searchResult.filterTrains(selectedStations, selectedHours, oneTrainOnly);
        // Display the new list.
        resultList.setAdapter(new TripResultAdapter(getContext(), this,sortTrains(filtered)));
    }


    /**
     * Runs 250 ms after onCreateView, so it rechecks the context and the station views before
     * starting work.
     */
    private void initSearchForm() {
        if (getContext() == null) return;
        if ((departureStation == null) || (destinationStation == null))
            return;
        departureStation.showProgress();
        destinationStation.showProgress();
        ApiClient.getInstance().getStations(stationsCallback);
        // The default date is 86,400,000 ms from now, the same time of day tomorrow.
        final Date initial = new Date(new Date().getTime() + 24 * 3600 * 1000L);
        this.departureDate.setText(DateFormatUtils.formatDate(initial));
        this.departureDate.setEditTextTag(initial);
        // Made read-only; the date is changed through the picker opened by dateClickListener.
        this.departureDate.setReadonly(true);
        this.departureDate.setOnClickListener(dateClickListener);
        this.searchButton.setOnClickListener(searchClickListener);

        this.showStatus(false,null);
    }

    private void showMessage(final int resId) {
        if (this.messageText != null)
            this.messageText.setString(resId);
    }



    /**
     * Builds a new TrainFilter from the results; if that throws ParseException, a network error is
     * shown and the form stays as it is.
     */
    private void showTrainResults(final List<TrainResult> results, final List<TrainResult> alternative) {

        searchButton.setEnabled(true);
        try {
            searchResult = new TrainFilter(results, alternative, getString(R.string.app_lang));
        } catch (ParseException e) {
           showError(R.string.err_network);
           return;
        }

        // Listeners are detached before the tags are cleared and refilled.
        this.classTags.setOnTagStateChangeListener(null);
        this.classTags.clearTags();
        this.classTags.setSingleValue(false);
        // Station names plus the transfer tag; this same set is later handed to applyResults for
        // the first filtering.
        final Set<String> tagNames = searchResult.collectStationNames();
        tagNames.add(this.getString(R.string.train_tag_transfer));
        for (String s:tagNames)
            this.classTags.addUniqueTag(s, true);


        this.timeTags.setOnTagStateChangeListener(null);
        this.timeTags.clearTags();
        this.timeTags.setSingleValue(false);
        // One tag per departure hour found in the results.
        this.timeTags.addTags(searchResult.collectDepartureHours(), true);

        // Results expand while both station containers collapse, and cancel becomes visible and
        // wired.
        this.animateVisibility(rootView.findViewById(R.id.f_store_container_results), true);
        this.animateVisibility(rootView.findViewById(R.id.f_store_departure_container), false);
        this.animateVisibility(rootView.findViewById(R.id.f_store_destination_container), false);
        ViewUtils.changeVisibility(cancelButton, View.VISIBLE);
        cancelButton.setOnClickListener(onCancelClick);


        // The 300 ms delay is longer than the 250 ms animations just started, so the list is
        // filled after the panels have settled.
        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyResults(tagNames);
            }
        }, 300);
    }

    /**
     * Kept as fields so each view gets one fixed listener instance that can later be replaced or
     * cleared.
     */
    private final View.OnClickListener dateClickListener = this::onDateClick;
    private final View.OnClickListener onCancelClick = this::onCancelClick;
    private final View.OnClickListener searchClickListener = this::onSearchClick;


    public TrainSearchFragment() {
        // Required empty public constructor
    }

    /**
     * The host is looked up first on the activity, then on the parent fragment; with neither,
     * attaching fails immediately rather than later at the first back request.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SearchHost) {
            host2 = (SearchHost) context;
        } else if (this.getParentFragment() instanceof SearchHost) {
            host2 = (SearchHost) this.getParentFragment();
        } else {
            throw new RuntimeException(this.getClass().getSimpleName()
                    + " can be attached only to "
                    + SearchHost.class.getSimpleName() + " implementation.");
        }
    }



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The header's back action goes through host2, which is cleared in onDetach.
        this.rootView = inflater.inflate(R.layout.fragment_moja_store, container, false);
        ExpandableContainer header = new ExpandableContainer(
                rootView.findViewById(R.id.header_inner),
                    getString(R.string.drawer_menu_store),
                    ()-> host2.onBackRequested());

        errorText = (ExpandableTextView) rootView.findViewById(R.id.f_common_msg_error);
        messageText = (ExpandableTextView) rootView.findViewById(R.id.f_common_msg_message);
        departureStation = (ActvStation) rootView.findViewById(R.id.f_store_departure_station);
        departureStation.setLabelGravity(Gravity.START);
         destinationStation = (ActvStation) rootView.findViewById(R.id.f_store_destination_station);
        destinationStation.setLabelGravity(Gravity.END);
        departureDate = (CommonText) rootView.findViewById(R.id.f_store_departure_date);

        periodSpinner = (SpinnerString) rootView.findViewById(R.id.f_store_period);
        // Period labels in FarePeriod declaration order.
        List<String> stringList = FarePeriod.getLabels(periodSpinner.getContext());
        periodSpinner.setValues(stringList);

        searchButton = (CommonButtonLight) rootView.findViewById(R.id.f_store_btn_search);
                classTags = (TagList)  rootView.findViewById(R.id.f_store_tags_class);
                        classTags.setSingleValue(false);
                        // Class tags take the accent color and time tags the primary dark color,
                        // both from ClientSettings.
                        classTags.setBgColorSelected(ClientSettings.getInstance().getAccentColor());
                        classTags.setForeColorNormal(ClientSettings.getInstance().getAccentColor());

                        timeTags = (TagList)  rootView.findViewById(R.id.f_store_tags_time);
                        timeTags.setSingleValue(false);
                        timeTags.setBgColorSelected(ClientSettings.getInstance().getPrimaryDarkColor());
                        timeTags.setForeColorNormal(ClientSettings.getInstance().getPrimaryDarkColor());
                        timeTags.setHorizontalPadding(1,6);



                sortSpinner = (SpinnerString)  rootView.findViewById(R.id.f_store_order);

                // sortTrains matches against these same four strings, so the spinner values and
                // the comparators stay paired through the shared resources.
                List<String> list = new ArrayList<>();
                list.add(getString(R.string.train_sort_mode_departure));
                list.add(getString(R.string.train_sort_mode_duration));
                list.add(getString(R.string.train_sort_mode_transfer));
                list.add(getString(R.string.train_sort_mode_price));
                sortSpinner.setValues(list);

                cancelButton = (CommonButtonImage)
                        rootView.findViewById(R.id.f_store_btn_cancel);
                cancelButton.setColorBg(ClientSettings.getInstance().getPrimaryDarkColor());
                cancelButton.setColorFore(Color.WHITE);

        resultList = (ListView)rootView.findViewById(R.id.f_store_list);
        resultList.setDivider(null);

        // The search form is set up only after a 250 ms delay.
        rootView.postDelayed(TrainSearchFragment.this::initSearchForm, 250);


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        this.host2 = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The persons list is saved under "keyPersons" and read back in onViewStateRestored.
        outState.putParcelableArrayList("keyPersons", persons);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            this.persons = savedInstanceState.getParcelableArrayList("keyPersons");
        }
        if (getContext() == null) return;
        // The drop-down width is the screen width minus 32 dp; for example, 1080 px on a 3x
        // density screen gives 1080 − 96 = 984 px.
        final int width =Resources.getSystem().getDisplayMetrics().widthPixels-
                ViewUtils.dpToPx(getContext(), 32);
                  this.departureStation.setDropDownWidth(width);
                this.destinationStation.setDropDownWidth(width);


    }

    /**
     * Implemented by the activity or parent fragment; onAttach requires it.
     */
    public interface SearchHost {
        void onBackRequested();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }


    @Override
    public void purchase(final Journey segment) {
        selectedTrip = segment;
        segment.segmentIndex = 0;
        segment.fromAlternative = false;

        ViewUtils.showConfirmDialog(getContext(),
                getString(R.string.d_purchase_unlimited_title),
                "Purchase tickets\n"
                        + segment.getSteps().get(0).getFromStation().getName()
                        + "\n>>>\n"
                        + segment.getSteps().get(0).getToStation().getName() + "?\n\n"
                        + "Tap 'CONFIRM' to purchase tickets.",
                getString(R.string.btn_purchase), android.R.drawable.ic_dialog_alert,
                () -> {
                    // Confirming starts a fresh persons list and opens the passenger picker for
                    // the first step.
                    persons = new ArrayList<>();
                    PassengerPickerDialog.newInstance(persons, segment.getSteps().get(0).getFromStation().getName()
                            + " >>> " + segment.getSteps().get(0).getToStation().getName())
                            .show(getChildFragmentManager(), PassengerPickerDialog.class.getSimpleName());
                },null);
    }

    @Override
    public void onPassengersSelected(List<TrainPerson> persons) {
        SeatSelectDialog dialog = SeatSelectDialog.newInstance(
                (selectedTrip.fromAlternative?selectedTrip.getAlternative():selectedTrip)
                        .getSteps().get(selectedTrip.segmentIndex), persons);
            dialog.show(getChildFragmentManager(),
                    SeatSelectDialog.class.getSimpleName());
    }

    @Override
    public void onSeatsChosen(List<TrainPerson> persons) {
        selectedTrip.assignPersons(persons);

        selectedTrip.segmentIndex++;

        final int segmentTotal =
                (selectedTrip.fromAlternative?selectedTrip.getAlternative():selectedTrip)
                        .getSteps().size();


        DialogFragment f = null;
        Class<?> dialogClass;
        {
            if (selectedTrip.segmentIndex < segmentTotal) {
                // The next picker gets a copy of the chosen persons to start from.
                List<TrainPerson> toPick =
                        TrainPerson.copyList(persons,null);
                JourneyStep step =
                        (selectedTrip.fromAlternative?selectedTrip.getAlternative():selectedTrip)
                                .getSteps().get(selectedTrip.segmentIndex);
                final String railway = step.getFromStation().getName()
                        + " >>> " +
                        step.getToStation().getName();
                f = PassengerPickerDialog.newInstance(
                        new ArrayList(toPick),
                        railway);
                dialogClass = PassengerPickerDialog.class;
            } else {
                // Reached after the last step of whichever journey is active: purchase opens if
                // the alternative is already done or there is none.
                if (selectedTrip.fromAlternative || (selectedTrip.getAlternative() == null)) {
                    ArrayList<JourneyStep> steps = new ArrayList<>();
                    steps.addAll(selectedTrip.getSteps());
                    if (selectedTrip.fromAlternative)
                        steps.addAll(selectedTrip.getAlternative().getSteps());
                    f = PurchaseDialog.newInstance(steps);
                    dialogClass = PurchaseDialog.class;
                } else {
                    List<TrainPerson> toPick =
                            TrainPerson.copyList(persons,null);
                    selectedTrip.fromAlternative = true;
                    selectedTrip.segmentIndex = 0;
                    JourneyStep step =
                            selectedTrip.getAlternative().getSteps().get(0);
                    final String railway = step.getFromStation().getName()
                            + " >>> " +
                            step.getToStation().getName();
                    f = PassengerPickerDialog.newInstance(
                            new ArrayList(toPick),
                            railway);
                    dialogClass = PassengerPickerDialog.class;
                }

            }
            // Exactly one branch has set f, so one dialog is shown per seat choice.
            f.show(getChildFragmentManager(),
                    dialogClass.getSimpleName());
        }

    }

    @Override
    public void onPurchase(ArrayList<JourneyStep> steps, double total) {
        PayTrainDialog dialog = PayTrainDialog.newInstance(steps,total);
        dialog.show(getChildFragmentManager(),
                TrainPayDialog.class.getSimpleName());
    }

    @Override
    public void onTicketsPurchased(List<TrainTicketStub> result) {
        showMessage(R.string.msg_tickets_purchased);
        cancelButton.performClick();
    }

    /**
     * Public, so it can also be reached from outside the fragment.
     */
    public void showError(final int resId) {
        if (errorText != null)
            errorText.setString(resId);
    }

}
