/*
 * Shows the stored passenger profiles as a selectable list, pre-marks those whose id matches a
 * passenger passed in, and hands the chosen ones back to a listener. The arguments built by
 * newInstance are read in onCreate. onCreateView binds the views and schedules populatePassengers
 * 200 ms later, which loads the list, marks the matches and wires the buttons. Adding a passenger
 * opens a ProfileDialog as a child, and its onPersonSaved callback stores the new profile, marks
 * it selected and refreshes the list. Continue passes the adapter's selected passengers to the
 * listener found in onAttach, or shows an error if none are chosen.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.PassengerAdapter;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TrainPersonEntityInfo;

import java.util.ArrayList;
import java.util.List;

public class PassengerPickerDialog extends AppCompatDialogFragment
		implements ProfilesFragment.ProfilesListener, ProfileDialog.ProfileListener {
	private ExpandableTextView	errorView;
	private ExpandableTextView	messageView;
	private ListView			passengersList;
	private CommonButtonLightAccent	cancelButton;
	private CommonButtonLight	continueButton;

	/**
	 * Set in onAttach and cleared in onDetach, so a result that arrives while detached reaches no
	 * one.
	 */
	private PassengerSelectionListener	selectionListener;
	/**
	 * Holds every stored profile loaded by populatePassengers, not only the selected ones, and is
	 * the list given to the adapter.
	 */
	private List<TrainPerson>	selectedPersons;
	/**
	 * Passengers passed in through the arguments; they are used only to decide which stored
	 * profiles start out selected.
	 */
	private List<TrainPerson>	persons;
	private String	stations;

	public interface PassengerSelectionListener extends com.garratro.billet.commonlib.callback.BaseFragmentListener {
		void onPassengersSelected(List<TrainPerson> passengers);
	}

	/**
	 * The null check covers calls made before onCreateView has bound the error view.
	 */
	private void showError(String errorMessage) {
		if (errorView != null) {
			errorView.setString(errorMessage);
		}
	}

	private void onCancelClicked(View view) {
		dismiss();
	}

	@Override
	public void onBackRequested() {

	}

	private void onAddPassengerClicked(View view) {
		ProfileDialog.newInstance(new TrainPerson()).show(getChildFragmentManager(), ProfileDialog.class.getSimpleName());
	}

	@Override
	public void onPersonSaved(TrainPerson newPerson, boolean newlyAdded) {
		// The profile is written to the store before it is marked selected and added to the
		// displayed list.
		App.getBoxStore().boxFor(TrainPerson.class).put(newPerson);
		newPerson.selected = true;
		selectedPersons.add(newPerson);
		((PassengerAdapter) passengersList.getAdapter()).notifyDataSetChanged();
	}

	public static PassengerPickerDialog	newInstance(ArrayList<TrainPerson> persons, String stations) {
		Bundle	args = new Bundle();
		args.putParcelableArrayList("argPersons", persons);
		args.putString("argStations", stations);
		PassengerPickerDialog	f = new PassengerPickerDialog();
		f.setArguments(args);
		return f;
	}

	private final View.OnClickListener cancelClickListener = view -> onCancelClicked(view);

	private final View.OnClickListener continueClickListener = view -> {
		List<TrainPerson>	selected = ((PassengerAdapter) passengersList.getAdapter()).getSelectedPassengers();
		// With no selection the error is shown and the dialog stays open for another try.
		if (selected.size() == 0) {
			showError(getString(R.string.err_select_passenger_profile));
			return;
		}
		// The dialog is dismissed before the listener runs, so the listener sees it already
		// closing.
		dismiss();
		if (selectionListener != null) {
			selectionListener.onPassengersSelected(selected);
		}
	};

	private void populatePassengers() {
		// This runs from a delayed post, so the fragment may have lost its context or view by
		// then; it returns quietly in that case.
		if (getContext() == null || getView() == null) { return; }
		selectedPersons = App.getBoxStore().boxFor(TrainPerson.class).query()
				.order(TrainPersonEntityInfo.lastName).build().find();
		// Each stored profile is compared by id with every passed-in person, and any match sets
		// its selected flag. For example, stored ids {1,2,3} against passed ids {2} marks only
		// profile 2.
		for (TrainPerson selectedPerson : selectedPersons) {
			for (TrainPerson person : persons) {
				if (selectedPerson.id.equals(person.id)) {
					selectedPerson.selected = true;
				}
			}
		}

		passengersList.setAdapter(new PassengerAdapter(getContext(), selectedPersons));
		cancelButton.setOnClickListener(cancelClickListener);
		continueButton.setOnClickListener(continueClickListener);
		CommonButtonLightAccent addBtn = getView().findViewById(R.id.d_passengers_btn_add);
		addBtn.setOnClickListener(view -> onAddPassengerClicked(view));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity is checked first and then the parent fragment; if neither implements
		// the listener, attaching fails with an exception.
		if (context instanceof PassengerSelectionListener) {
			selectionListener = (PassengerSelectionListener) context;
		} else if (getParentFragment() instanceof PassengerSelectionListener) {
			selectionListener = (PassengerSelectionListener) getParentFragment();
		} else {
			throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
					PassengerSelectionListener.class.getSimpleName() + " implementation.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.MainDialog);
		if (getArguments() != null) {
			persons = getArguments().getParcelableArrayList("argPersons");
			stations = getArguments().getString("argStations");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view = inflater.inflate(R.layout.dialog_passengers_ex, null);
		errorView = view.findViewById(R.id.f_common_msg_error);
		messageView = view.findViewById(R.id.f_common_msg_message);
		((TextView) view.findViewById(R.id.d_passengers_stations)).setText(stations);
		passengersList = view.findViewById(R.id.d_passengers_list);
		cancelButton = view.findViewById(R.id.d_passengers_btn_cancel);
		continueButton = view.findViewById(R.id.d_passengers_btn_continue);

		// The list is filled 200 ms after the view is returned instead of during inflation.
		view.postDelayed(() -> populatePassengers(), 200);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		selectionListener = null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
