/*
 * Lets the user pick an app language from a spinner and applies it. onCreateView fills the spinner
 * from DateFormatUtils and selects the stored "locale" preference. The apply button compares the
 * chosen code with that preference. If they match, it asks the LocaleListener host to move on to
 * country selection; otherwise it stores the new code and a switch flag and restarts the activity.
 * Each lifecycle callback writes its name to the info log.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.garratro.billet.commonlib.callback.LocaleListener;
import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.control.HeaderActionButton;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class LocaleFragment extends BaseFragment {
    /**
     * Set in onAttach and cleared in onDetach, so the unchanged-locale path does nothing after
     * detach.
     */
    private LocaleListener listener;

    // Controls
    private SpinnerString localeSpinner;

    // Listeners
    private void onApplyClicked(View view) {
        // The spinner holds display items; toLocaleCode maps the selected item to the code kept in
        // preferences, and toLocaleItem maps a code back when the view is built.
        String localeCode = DateFormatUtils.toLocaleCode(localeSpinner.getItem());

        // we have not changed the locale
        if (SecurePreferences.getString2("locale").equals(localeCode)) {
            if (listener != null) {
                listener.chooseCountry();
            }

        }
        else {
            // change locale
            SecurePreferences.putString2("locale", localeCode);
            // Both preferences are written before the restart call below.
            SecurePreferences.putBoolean2("localeSwitchFlag", true);

            // The activity must be a BaseActivity, or the cast throws ClassCastException; with no
            // attached activity, the new locale is saved but nothing restarts.
            if (getActivity() != null) {
                (((BaseActivity) getActivity())).restartActivity(getActivity());
            }
        }

    }
    private final View.OnClickListener applyClickListener = (View view) -> {
        onApplyClicked(view);
    };

    // Construction
    public static LocaleFragment newInstance() {
        LocaleFragment res = new LocaleFragment();

        Bundle args = new Bundle();

        // The Bundle stays empty because this screen takes no arguments.
        res.setArguments(args);

        return res;
    }

    // LIFECYCLE
    @Override
    public void onAttach(@NonNull Context context) {
        ViewUtils.logInfo("ON ATTACH");
        super.onAttach(context);
        Object listener = context;

        // Requires a LocaleListener host in addition to the BaseFragmentListener that
        // super.onAttach demands.
        if (!(context instanceof LocaleListener)) {
            if (!(getParentFragment() instanceof LocaleListener)) {
                throw new RuntimeException(getClass().getSimpleName() +
                        " can be attached only to " +
                        LocaleListener.class.getSimpleName() +
                        " implementation.");
            }
            listener = getParentFragment();
        }
        this.listener = (LocaleListener)listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewUtils.logInfo("ON CREATE");
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewUtils.logInfo("ON CREATE VIEW");
        View res = inflater.inflate(LayoutIds.locale, container, false);

        HeaderActionButton actionButton = new HeaderActionButton(
                res.findViewById(ViewIds.actionScreenHeader), getString(StringIds.commonHeaderLanguage));

        CommonButton applyButton = res.findViewById(ViewIds.localeApply);
        applyButton.setOnClickListener(applyClickListener);

        localeSpinner = res.findViewById(ViewIds.localeSpinner);

        List<String> list = Arrays.asList(DateFormatUtils.getLocaleItems());
        localeSpinner.setValues(list);

        String value = DateFormatUtils.toLocaleItem(SecurePreferences.getString2("locale"));
        // If the stored code has no matching item, toLocaleItem's null result leaves the spinner's
        // selection untouched.
        if (value != null) {
            localeSpinner.select(value);
        }

        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtils.logInfo("ON DESTROY");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewUtils.logInfo("ON DESTROY VIEW");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtils.logInfo("ON DETACH");
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.logInfo("ON RESUME");
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewUtils.logInfo("ON START");
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtils.logInfo("ON STOP");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
