/*
 * Dialog that lets the user pick a country and then one of that country's cities, and reports both
 * to the host through OnLocationChosenListener. The country preset from ClientSettings is applied
 * 400 ms after the view is built. Each country choice, preset or manual, refills the city spinner
 * from ClientSettings. Save reports the pair only once a country is set, deferring the report and
 * dismissing at once; Cancel just dismisses.
 */
package com.garratro.billet.clientv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import androidx.core.util.Pair;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonCountryPicker;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.Country;
import com.garratro.billet.countrypicker.CountryPicker;

import java.util.Collections;
import java.util.List;

public class LocationPickerFragment extends AppCompatDialogFragment
{
    interface OnLocationChosenListener {
        void onLocationChosen(String countryCode, String cityName);
    }

    private OnLocationChosenListener listener;
    private CommonCountryPicker countryPicker;
    /**
     * Stays null until a country is chosen, and save does not proceed while it is null.
     */
    private Country selectedCountry = null;
    private SpinnerString citySpinner;
    private CommonButtonLight saveButton;

    public static LocationPickerFragment newInstance() {
        Bundle args = new Bundle();
        LocationPickerFragment fragment = new LocationPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public LocationPickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.dialog_location, null);

        countryPicker = fragmentView.findViewById(R.id.d_location_country);
        // countrySelectListener is a field set at construction, so it already exists here even
        // though it is declared further down.
        countryPicker.setOnSelectListener(countrySelectListener);
        citySpinner = fragmentView.findViewById(R.id.d_location_city);
        // The preset is applied 400 ms after the views exist.
        citySpinner.postDelayed(() -> selectDefaultCountry(), 400);

        saveButton = fragmentView.findViewById(R.id.d_location_save);
        saveButton.setOnClickListener(saveClickListener);

        CommonButtonLightAccent cancelButton = fragmentView.findViewById(R.id.d_location_cancel);
        cancelButton.setOnClickListener(view -> onCancelClicked(view));

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if( context instanceof OnLocationChosenListener) {
            listener = (OnLocationChosenListener) context;
        }
        else if( getParentFragment() instanceof OnLocationChosenListener) {
            listener = (OnLocationChosenListener) getParentFragment();
        }
        else {
            throw new RuntimeException( getClass().getSimpleName() + " can be attached only to " + OnLocationChosenListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void selectDefaultCountry() {
        Pair<String, String> defaultLocation = ClientSettings.getInstance().getSelectedLocation();
        String countryCode = defaultLocation.first;
        CountryPicker listPicker = new CountryPicker(getContext());
        // The stored code is upper-cased before the lookup, so "fr" and "FR" find the same entry;
        // an unknown code leaves the picker empty.
        Country country = listPicker.getCountryByCode(countryCode.toUpperCase());

        if( country != null ) {
            countryPicker.setCountry(country);
            // The select listener is called directly, so selectedCountry and the city spinner are
            // filled for the preset just as for a manual choice.
            countrySelectListener.onSelect(country);
        }
    }

    private void submitSelection() {
        if( listener != null ) {
            // Reads listener, selectedCountry and the spinner only when the deferred call runs,
            // after dismiss was requested; onDetach sets listener to null, and in that case
            // nothing is reported.
            String city = citySpinner.getItem();
            listener.onLocationChosen(selectedCountry.getCode(), city);
        }
    }

    private void onCancelClicked(View view) {
        this.dismiss();
    }

    private final View.OnClickListener saveClickListener = view -> {
        if( selectedCountry == null ) {
            // With no country chosen, the picker only refreshes its colors and the dialog stays
            // open.
            countryPicker.updateColors();
            return;
        }

        // The report is queued through runDeferred, while the dialog is dismissed right away.
        ViewUtils.runDeferred(() -> submitSelection());

        this.dismiss();
    };

    private final CommonCountryPicker.OnSelectListener countrySelectListener = country -> onCountrySelected(country);
    private void onCountrySelected(Country country) {
        this.selectedCountry = country;

        List<String> cities = ClientSettings.getInstance().getCityNames(country.getCode());
        if( cities != null ) {
            citySpinner.setValues(cities);
            ViewUtils.setVisibility(citySpinner, View.VISIBLE);
        }
        else {
            // A country without a city list gets one empty entry and an invisible spinner that
            // still keeps its space, so the saved city is then an empty string.
            citySpinner.setValues(Collections.singletonList(""));
            ViewUtils.setVisibility(citySpinner, View.INVISIBLE);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
