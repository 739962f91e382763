/*
 * Lets the user pick a country and, where the client settings list cities for it, a city, then
 * stores the choice and tells a CountryHost. Shortly after the view is created it tries to
 * preselect the country from the network or SIM country code. Every selection, manual or detected,
 * goes through onCountrySelected, which refills the city spinner. The next button saves the
 * country code and chosen city, then posts the host notification to the main thread.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.control.CommonCountryPicker;
import com.garratro.billet.commonlib.control.HeaderActionButton;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.listeners.CountryHost;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.Country;
import com.garratro.billet.countrypicker.CountryPicker;

import java.util.Collections;
import java.util.List;

public class CountrySelectFragment extends BaseFragment {

	/**
	 * Null until a country is chosen; onNextClick refuses to proceed while it is null.
	 */
	private Country selectedCountry = null;

	/**
	 * Still false while the detected country itself is being applied, so preselection never
	 * auto-advances; only later picks of a country without cities do.
	 */
	private boolean detected = false;

	private CountryHost host;

	private CommonCountryPicker countryPicker;
	private SpinnerString spinner;
	private CommonButton nextButton;

	private final CommonCountryPicker.OnSelectListener selectListener = this::onCountrySelected;
	private final View.OnClickListener clickListener = this::onNextClick;

	public CountrySelectFragment() {
		// Required empty public constructor
	}

	/**
	 * @return A new instance of fragment CountrySelectFragment.
	 */
	public static CountrySelectFragment newInstance() {
		Bundle args = new Bundle();
		CountrySelectFragment fragment = new CountrySelectFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The network country code is tried first and the SIM code only if the network code is not two
	 * characters long, e.g. an empty network code with a SIM code of 'de' selects DE. The early
	 * return skips detection when the delayed call runs after the fragment has lost its context.
	 */
	private void detectCountry() {
		if (getContext() == null) {
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String countryCodeValue = telephonyManager.getNetworkCountryIso();
		if (countryCodeValue != null && countryCodeValue.length() == 2) {
			this.selectCountry(countryCodeValue);
		} else {
			countryCodeValue = telephonyManager.getSimCountryIso();
			if (countryCodeValue != null && countryCodeValue.length() == 2) {
				this.selectCountry(countryCodeValue);
			}
		}
		// from now on a country without cities moves on automatically
		detected = true;
	}

	private void selectCountry(String rawValue) {
		// Codes are upper-cased before lookup, and an unknown code leaves the picker and state
		// untouched. The listener is then called directly so the city list and selectedCountry
		// follow the picker.
		Country country = new CountryPicker(getContext()).findByIsoCode(rawValue.toUpperCase());
		if (country != null) {
			countryPicker.setCountry(country);
			selectListener.onSelect(country);
		}
	}

	private void clickNextButton() {
		if (nextButton != null) {
			nextButton.performClick();
		}
	}

	private void onCountrySelected(Country country) {
		selectedCountry = country;
		List<String> cities = ClientSettings.getInstance().getCityNames(country.getCode());
		// A null city list means the country has no cities, so the spinner is hidden and left with
		// a single empty value rather than the previous country's cities.
		if (cities != null) {
			spinner.setValues(cities);
			ViewUtils.setVisibility(spinner, View.VISIBLE);
		} else {
			spinner.setValues (Collections.singletonList(""));
			ViewUtils.setVisibility(spinner, View.INVISIBLE);
			if (detected) {
				// Posted rather than clicked inline, so the click runs after the current selection
				// callback has finished.
				ViewUtils.postOnMainThread(() -> clickNextButton());
			}
		}
	}

	private void notifyHost() {
		if (host != null) {
			// Reports the country name, not its code; onNextClick has already stored the code and
			// the city.
			host.onCountryConfirmed(selectedCountry.getName());
		}
	}

	private void onNextClick(View view) {
		if (selectedCountry == null) {
			countryPicker.showError();
			return;
		}
		// The city is saved synchronously before the host is notified, so ClientSettings already
		// holds it when onCountryConfirmed runs.
		ClientSettings.getInstance().selectCity(selectedCountry.getCode(), spinner.getItem());
		ViewUtils.postOnMainThread(() -> notifyHost());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Object parent;
		if (context instanceof CountryHost) {
			parent = context;
		} else if (getParentFragment() instanceof CountryHost) {
			parent = getParentFragment();
		} else {
			throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
					+ CountryHost.class.getSimpleName() + " implementation.");
		}
		this.host = (CountryHost) parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(LayoutIds.fragment_country_select, container, false);
		HeaderActionButton headerActionButton = new HeaderActionButton(result.findViewById(ViewIds.header), getString(StringIds.country_select_title));
		countryPicker = result.findViewById(ViewIds.country_picker);
		countryPicker.setOnSelectListener(selectListener);
		spinner = result.findViewById(ViewIds.city_spinner);
		spinner.setLabel(StringIds.city_label);
		// detect the country once the view is laid out
		spinner.postDelayed(() -> detectCountry(), 400);
		nextButton = result.findViewById(ViewIds.next_button);
		nextButton.setOnClickListener(clickListener);
		return result;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a notification posted before detach is dropped by notifyHost instead of
		// reaching a stale host.
		host = null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
