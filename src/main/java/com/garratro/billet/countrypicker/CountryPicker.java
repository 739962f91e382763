/*
 * Builds a list of countries with their dial codes and offers lookups over it and a dialog to pick
 * one. loadCountries keeps one unmodifiable list in static fields shared by every picker, and
 * rebuilds it when Locale.getDefault() changes. getAllCountries copies that list and sorts the
 * copy by the sortBy set through Builder, and showDialog shows it in a ListView whose optional
 * search field refilters the adapter after each edit. The ISO and phone lookups scan the same
 * cached list, and build is the only shown place that sets a picker's options.
 */
package com.garratro.billet.countrypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.listeners.CountrySelectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import bg.dskmobile.citybydsk.R;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

/**
 * The countries of the world with their dial codes, and a dialog to pick one. The list is the
 * JDK's ISO 3166 countries that have an international calling code in libphonenumber's metadata;
 * names are in the current locale; every flag is one placeholder image.
 */
public class CountryPicker {
    public static final int SORT_BY_NONE = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_ISO = 2;
    public static final int SORT_BY_DIAL_CODE = 3;

    /**
     * Shared cache of every picker's countries; null until the first load.
     */
    private static List<Country> allCountries;
    /**
     * The default locale the cached names were built in, so a changed locale rebuilds the list.
     */
    private static Locale listLocale;

    private final Context context;
    private boolean searchEnabled = true;
    private int sortBy = SORT_BY_NONE;
    private int dialogStyle = 0;
    private CountrySelectListener listener;
    private int themeColor = 0;
    private boolean showDialCode = true;

    public CountryPicker(Context context) {
        // With no context given, the picker falls back to App's context, which loadCountries and
        // PhoneNumberUtil then use.
        this.context = context != null ? context : App.getContext();
    }

    /**
     * Synchronized and static, so two callers can't build the list at the same time and the cache
     * and its locale are written together.
     */
    private static synchronized List<Country> loadCountries(Context context) {
        if (allCountries == null || !Locale.getDefault().equals(listLocale)) {
            PhoneNumberUtil util = PhoneNumberUtil.createInstance(context.getApplicationContext());
            Map<String, Integer> codes = new HashMap<>();
            // Maps each region to its calling code ("BG" to 359). A region listed under more than
            // one code keeps whichever code is put last, and region entries that aren't ISO
            // country codes are never looked up below.
            for (int code : util.getSupportedCallingCodes()) {
                for (String region : util.getRegionCodesForCountryCode(code)) {
                    codes.put(region, code);
                }
            }
            List<Country> countries = new ArrayList<>();
            // Countries without a calling code are left out; the rest keep getISOCountries order,
            // which is what SORT_BY_NONE shows.
            for (String iso : Locale.getISOCountries()) {
                Integer code = codes.get(iso);
                if (code != null) {
                    // The display name is in the default locale, which is why a locale change
                    // forces a rebuild.
                    countries.add(new Country(iso, new Locale("", iso).getDisplayCountry(), "+" + code,
                            R.drawable.flag_placeholder));
                }
            }
            // Unmodifiable so that no caller can change the shared cache; getAllCountries sorts a
            // copy instead.
            allCountries = Collections.unmodifiableList(countries);
            listLocale = Locale.getDefault();
        }
        return allCountries;
    }

    /** All countries, in the order the builder's sortBy chose. */
    public List<Country> getAllCountries() {
        // Copied so that sorting never reorders the shared cache.
        List<Country> countries = new ArrayList<>(loadCountries(context));
        Comparator<Country> order = null;
        if (sortBy == SORT_BY_NAME) {
            order = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        } else if (sortBy == SORT_BY_ISO) {
            order = (a, b) -> a.getCode().compareTo(b.getCode());
        } else if (sortBy == SORT_BY_DIAL_CODE) {
            // Compares the numbers after the "+": 44 comes before 359, while a string compare
            // would put "+359" first because '3' is less than '4'.
            order = (a, b) -> Integer.compare(Integer.parseInt(a.getDialCode().substring(1)),
                    Integer.parseInt(b.getDialCode().substring(1)));
        }
        // Any other sortBy value keeps load order. Collections.sort is stable, so countries
        // sharing a code such as +1 stay in ISO order.
        if (order != null) {
            Collections.sort(countries, order);
        }
        return countries;
    }

    /** The country with that ISO 3166 code ("BG"), or null. */
    public Country getCountryByIso(String iso) {
        // Linear scan; the case is ignored, so "bg" finds "BG", and a null iso matches nothing and
        // gives null.
        for (Country country : loadCountries(context)) {
            if (country.getCode().equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }

    public Country findByIsoCode(String iso) {
        return getCountryByIso(iso);
    }

    public Country getCountryByCode(String iso) {
        return getCountryByIso(iso);
    }

    /**
     * The country of an international number given as digits ("359881234567"): the main country
     * of the longest calling code the number starts with; null when none matches.
     */
    public Country getCountryByPhone(String phone) {
        String digits = ViewUtils.extractDigits(phone);
        PhoneNumberUtil util = PhoneNumberUtil.createInstance(context.getApplicationContext());
        // Tries prefixes of three, two, then one digit, so the longest calling code wins. For
        // "359881234567", 359 gives BG before 35 or 3 are tried. With no digits the loop doesn't
        // run and null is returned.
        for (int length = Math.min(3, digits.length()); length > 0; length--) {
            String region = util.getRegionCodeForCountryCode(Integer.parseInt(digits.substring(0, length)));
            // libphonenumber gives "ZZ" for an unknown code and its non-geographic region for
            // codes like 800; both are skipped so a shorter prefix is tried.
            if (!PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region) && !"ZZ".equals(region)) {
                // A region missing from the cached list also falls through to the next shorter
                // prefix.
                Country country = getCountryByIso(region);
                if (country != null) {
                    return country;
                }
            }
        }
        return null;
    }

    /**
     * Opens the picker dialog; a tap on a country closes it and hands the country to the
     * listener.
     */
    public AlertDialog showDialog(Activity activity) {
        // An Activity is preferred as the dialog's context; the picker's own context is the
        // fallback.
        Context dialogContext = activity != null ? activity : context;
        List<Country> countries = getAllCountries();
        // Labels are built once and keyed by Country (equal by code), so the rows and the search
        // match the same text.
        Map<Country, String> labels = new HashMap<>();
        for (Country country : countries) {
            labels.put(country, showDialCode ? country.getName() + " (" + country.getDialCode() + ")" : country.getName());
        }

        LinearLayout content = new LinearLayout(dialogContext);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = ViewUtils.dpToPx(dialogContext, 16);
        content.setPadding(padding, padding / 2, padding, 0);

        ListView list = new ListView(dialogContext);
        // The adapter holds its own copy because the search clears and refills it, while countries
        // stays the full list to filter from. Resource id 0 is never inflated, since getView
        // builds each row itself.
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(dialogContext, 0, new ArrayList<>(countries)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is; its flag must stay the first child and its name
                // the second, since both are read back with getChildAt.
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = new LinearLayout(getContext());
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(0, padding / 2, 0, padding / 2);
                    ImageView flag = new ImageView(getContext());
                    row.addView(flag, new LinearLayout.LayoutParams(ViewUtils.dpToPx(getContext(), 24),
                            ViewUtils.dpToPx(getContext(), 16)));
                    TextView name = new TextView(getContext());
                    name.setPadding(padding, 0, 0, 0);
                    name.setTextSize(16);
                    row.addView(name);
                }
                Country country = getItem(position);
                ((ImageView) row.getChildAt(0)).setImageResource(country.getFlag());
                ((TextView) row.getChildAt(1)).setText(labels.get(country));
                return row;
            }
        };
        list.setAdapter(adapter);

        if (searchEnabled) {
            EditText search = new EditText(dialogContext);
            search.setSingleLine(true);
            search.setHint(android.R.string.search_go);
            if (themeColor != 0) {
                search.setBackgroundTintList(ColorStateList.valueOf(themeColor));
            }
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A blank query matches every label through contains, so clearing the field
                    // brings back the full list.
                    String query = s.toString().trim().toLowerCase(Locale.getDefault());
                    adapter.clear();
                    for (Country country : countries) {
                        // Matches part of the shown label, so "359" finds Bulgaria while dial
                        // codes are shown, or the exact ISO code, so "bg" does too.
                        if (labels.get(country).toLowerCase(Locale.getDefault()).contains(query)
                                || country.getCode().equalsIgnoreCase(query)) {
                            adapter.add(country);
                        }
                    }
                }
            });
            content.addView(search);
        }
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A dialogStyle of 0 uses the default theme.
        AlertDialog dialog = (dialogStyle != 0 ? new AlertDialog.Builder(dialogContext, dialogStyle)
                : new AlertDialog.Builder(dialogContext))
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Set after create because the lambda needs the dialog. The item is read from the adapter,
        // so a position in a filtered list gives the country on screen; the dialog closes before
        // the listener runs.
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onSelect(adapter.getItem(position));
            }
        });
        dialog.show();
        // Colored only after show, because AlertDialog has no buttons before it is shown.
        if (themeColor != 0) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(themeColor);
        }
        return dialog;
    }

    /**
     * Builds a CountryPicker; each setter is there under both names its callers use.
     */
    public static class Builder {
        /**
         * Defaults match the picker's own, so an unset option behaves as on a picker built without
         * the builder.
         */
        private Context context;
        private boolean searchEnabled = true;
        private int sortBy = SORT_BY_NONE;
        private int dialogStyle = 0;
        private CountrySelectListener listener;
        private int themeColor = 0;
        private boolean showDialCode = true;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder withContext(Context context) {
            return with(context);
        }

        public Builder setSearchEnabled(boolean searchEnabled) {
            this.searchEnabled = searchEnabled;
            return this;
        }

        /** One of the SORT_BY constants. */
        public Builder sortBy(int sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder setSortBy(int sortBy) {
            return sortBy(sortBy);
        }

        /** The dialog's theme: a theme resource, or one of AlertDialog's THEME_ constants. */
        public Builder setDialogStyle(int dialogStyle) {
            this.dialogStyle = dialogStyle;
            return this;
        }

        public Builder setListener(CountrySelectListener listener) {
            this.listener = listener;
            return this;
        }

        /** The colour of the search field's line and of the dialog's button. */
        public Builder setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        /** Whether the dialog's rows show the dial code after the name. */
        public Builder setShowDialCode(boolean showDialCode) {
            this.showDialCode = showDialCode;
            return this;
        }

        /**
         * Copies each option into a new picker; later changes to the builder don't touch pickers
         * already built.
         */
        public CountryPicker build() {
            CountryPicker picker = new CountryPicker(context);
            picker.searchEnabled = searchEnabled;
            picker.sortBy = sortBy;
            picker.dialogStyle = dialogStyle;
            picker.listener = listener;
            picker.themeColor = themeColor;
            picker.showDialCode = showDialCode;
            return picker;
        }
    }

    /** The builder under the other name its callers use. */
    public static class CountryPickerBuilder extends Builder {
    }
}
