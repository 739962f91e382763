/*
 * Loads a JSON configuration from a raw resource into a tree of BasicSettings objects (base,
 * countries, cities) and serves the values that apply to the chosen location through a lazily
 * created singleton. setContext must run before the first getInstance call. selectCity merges the
 * base, country and city levels with overrideBy into activeSettings, stores the choice in
 * SharedPreferences and derives the currency. The restore methods replay a stored choice only when
 * SecurePreferences yields a non-empty packet password. Host URL and auth key can be replaced by
 * override values kept in SecurePreferences.
 */
package com.garratro.billet.commonlib.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.Triple;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class ClientSettings {
    /**
     * Created by the first getInstance call and reused from then on.
     */
    private static ClientSettings instance;
    /**
     * Read by getContext for preferences and for reading the config; WeakReference.get returns
     * null once the context has been collected.
     */
    private static WeakReference<Context> contextRef;

    private SharedPreferences preferences = null;
    private BasicSettings settings = null;
    /**
     * Effective settings read by every feature getter: the base object until selectCity replaces
     * it with a fresh object merged from base, country and city.
     */
    private BasicSettings activeSettings;

    /**
     * Maps a country ISO code to the sorted selection names of its complete cities. A country
     * without a complete city gets no entry, and the map stays null if no country has one.
     */
    private HashMap<String,List<String>> citiesByCountry=null;

    private boolean countrySelected = false;
    private String currencyCode = null;

    /**
     * Filled on the first getTransportTypes call and not cleared by selectCity, so the types found
     * at that first call stay in use.
     */
    private String[] transportTypes = null;

    /**
     * The config is parsed eagerly here, and an empty config makes parseSettings throw, so a bad
     * resource fails the first getInstance call.
     */
    private ClientSettings() {
        if (contextRef == null)
            throw new RuntimeException(ClientSettings.class.getName() + " must be initialized with init()");
        parseSettings(loadConfigJson());
        activeSettings = settings;
    }

    private SharedPreferences getPreferences() {
        if (preferences == null)
            preferences = getContext().getSharedPreferences("client_settings", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Positions matter: isBusType reads index 0, isTrolleybusType index 1 and isTramType index 2.
     * For example "a;b" has two parts and falls back to the defaults, and "a;;c" fails on its
     * empty part. String.split drops trailing empty strings, so "a;b;c;" gives three parts and is
     * accepted.
     */
    private synchronized String[] getTransportTypes() {

        if (transportTypes != null)
            return transportTypes;

        final String[] defaultTransport = new String[]{"bus", "trolleybus", "tram"};
        if (TextUtils.isEmpty(activeSettings.transportTypes)) {
            transportTypes = defaultTransport;
            return transportTypes;
        }

        try {
            String[] types = activeSettings.transportTypes.split(";");
            if (types.length < 3) {
                throw new Exception();
            }
            for (String t : types) {
                if (TextUtils.isEmpty(t)) {
                    throw new Exception();
                }
            }
            transportTypes = types;
        } catch (Exception e) {
            transportTypes = defaultTransport;
        }

        return transportTypes;
    }

    public static void setContext(WeakReference<Context> contextRef) {
        ClientSettings.contextRef = contextRef;
    }

    /**
     * Builds the settings tree, then keeps only complete cities in citiesByCountry. As a side
     * effect, isCityComplete writes the merged coordinates back onto each city object.
     */
    private void parseSettings(String config) {
        if (TextUtils.isEmpty(config))
            throw new RuntimeException("Empty json string.");

        settings = BasicSettings.create(config);

        for (BasicSettings c : settings.countries) {
            List<String> cities = new ArrayList<>();

            if (c.cities != null)
                for (BasicSettings city : c.cities) {
                    if (isCityComplete(settings, c, city)) {
                        cities.add(city.getSelectionName());
                    }
                }


            // Sorting happens before the size check, so getCityNames sees names in sorted order
            // and its first-element check applies to the smallest name.
            Collections.sort(cities);
            if (cities.size() > 0) {
                if (citiesByCountry == null)
                    citiesByCountry = new HashMap<>();
                citiesByCountry.put(c.isoCode, cities);
            }
        }
    }

    private Context getContext() {
        return contextRef.get();
    }

    /**
     * Applies overrideBy in the order base, country, city, the same order selectCity uses. Host
     * URL, auth key and coordinates are checked on the merged object, so they need not be set on
     * the city itself. Both names are checked on the city alone.
     */
    private boolean isCityComplete(BasicSettings base, BasicSettings country, BasicSettings city) {
        BasicSettings merge = new BasicSettings();
        merge.overrideBy(base);
        merge.overrideBy(country);
        merge.overrideBy(city);
        // The merged coordinates are stored on the city, so a later merge in selectCity picks them
        // up at the city level.
        city.locationLat = merge.locationLat;
        city.locationLng = merge.locationLng;

        return !TextUtils.isEmpty(city.nameLocal) &&
                !TextUtils.isEmpty(city.nameEng) &&
                !TextUtils.isEmpty(merge.hostUrl) &&
                !TextUtils.isEmpty(merge.hostAuthKey) &&
                merge.locationLat != null &&
                merge.locationLng != null;
    }

    private String loadConfigJson() {
        // The resource is found by name at runtime with App's context, while reading uses the weak
        // context. getIdentifier returns 0 when no such raw resource exists.
        int configRes = App.getContext().getResources().getIdentifier("config_clientv2_dsk", "raw", App.getContext().getPackageName());
        return ViewUtils.readRawText(getContext(), configRes);
    }

    /**
     * The first call parses the whole config and throws if setContext has not run yet.
     */
    public static ClientSettings getInstance() {
        if (instance == null) {
            instance = new ClientSettings();
        }
        return instance;
    }

    public String getHashSymbol() {
        return "#";
    }

    public String[] getQrPrefixes() {
        return activeSettings.qrPrefixes;
    }

    /**
     * Parses a semicolon list such as "#ff0000;#00ff00" into two colours. One malformed entry
     * discards the whole list, and the result is then just the accent colour, the same as for an
     * empty value.
     */
    public int[] getRouteColors() {
        String encodedColors = activeSettings.routeColors;
        if (TextUtils.isEmpty(encodedColors)) {
            return new int[] {
                getAccentColor()
            };
        }
        String[] colorStrings = encodedColors.split(";");
        int[] colors = new int[colorStrings.length];
        try {
            for (int i = 0; i < colorStrings.length; i++) {
                colors[i] = Color.parseColor(colorStrings[i]);
            }
        } catch (Exception e) {
            return new int[] {
                getAccentColor()
            };
        }
        return colors;
    }

    public String getStationPrefix() {
        return activeSettings.stationPrefix;
    }

    public String getSupportEmail() {
        return activeSettings.supportEmail;
    }

    public ResourceImage getTagBranding() {
        return ResourceImage.create(activeSettings.tagBrandingResource);
    }

    public String getTopupCode() {
        return activeSettings.topupCode;
    }

    /**
     * Every nullable Boolean flag in this class is read the same way: a flag missing from the
     * config (null) counts as false.
     */
    public boolean isAlphaLoginAllowed() {
        return activeSettings.allowAlphaLogin != null && activeSettings.allowAlphaLogin;
    }

    public boolean isAutoPasswordAllowed() {
        return activeSettings.allowAutoPassword != null && activeSettings.allowAutoPassword;
    }

    public boolean isBeaconsAllowed() {
        return activeSettings.allowBeacons != null && activeSettings.allowBeacons;
    }

    public boolean isDeleteBankAllowed() {
        return activeSettings.allowDeleteBank != null && activeSettings.allowDeleteBank;
    }

    public boolean isDeleteTransportAllowed() {
        return activeSettings.allowDeleteTransport != null && activeSettings.allowDeleteTransport;
    }

    public boolean isDeleteVirtualAllowed() {
        return activeSettings.allowDeleteVirtual != null && activeSettings.allowDeleteVirtual;
    }

    public boolean isFiscalReceiptAllowed() {
        return activeSettings.allowFiscalReceipt != null && activeSettings.allowFiscalReceipt;
    }

    public boolean isFundsTransferAllowed() {
        return activeSettings.allowFundsTransfer != null && activeSettings.allowFundsTransfer;
    }

    public boolean isInstantNfcAllowed() {
        return activeSettings.allowInstantNfc != null && activeSettings.allowInstantNfc;
    }

    public boolean isNfcPayAllowed() {
        return activeSettings.allowNfcPay != null && activeSettings.allowNfcPay;
    }

    public boolean isPathFindAllowed() {
        return activeSettings.allowPathFind != null && activeSettings.allowPathFind;
    }

    public boolean isQrPayAllowed() {
        return activeSettings.allowQrPay != null && activeSettings.allowQrPay;
    }

    public boolean isQrReceiptAllowed() {
        return activeSettings.allowQrReceipt != null && activeSettings.allowQrReceipt;
    }

    public boolean isQrScanAllowed() {
        return activeSettings.allowQrScan != null && activeSettings.allowQrScan;
    }

    public boolean isTagQrScanAllowed() {
        return activeSettings.allowTagQrScan != null && activeSettings.allowTagQrScan;
    }

    public boolean isVirtualCardAllowed() {
        return activeSettings.allowVirtualCard != null && activeSettings.allowVirtualCard;
    }

    public boolean isCountrySelected() {
        return countrySelected;
    }

    /**
     * Counts all configured cities, complete or not, and always reads the base tree rather than
     * the current selection.
     */
    public boolean isSingleCityConfig() {
        return settings.countries != null && settings.countries.length == 1
                && settings.countries[0].cities != null && settings.countries[0].cities.length == 1;
    }

    public boolean isExtendedEvents() {
        return activeSettings.extendedEvents != null && activeSettings.extendedEvents;
    }

    /**
     * Blanks the stored keys instead of removing them, and getSelectedLocation maps blanks back to
     * null. activeSettings, countrySelected and the currency keep their current values.
     */
    public void clearSelection() {
        getPreferences().edit().putString("selectedCity", "").apply();
        getPreferences().edit().putString("selectedCountryCode", "").apply();
        getPreferences().edit().putString("selectedCityName", "").apply();
    }

    public boolean isAddBankHidden() {
        return activeSettings.hideAddBank != null && activeSettings.hideAddBank;
    }

    public boolean isAddTransportHidden() {
        return activeSettings.hideAddTransport != null && activeSettings.hideAddTransport;
    }

    public String getAppSignature() {
        return activeSettings.appSignature == null ? "" : activeSettings.appSignature;
    }

    public boolean isRegisterHidden() {
        return activeSettings.hideRegister != null && activeSettings.hideRegister;
    }

    public String getBannerEng() {
        return activeSettings.bannerEng;
    }

    public boolean isTripChartHidden() {
        return activeSettings.hideTripChart != null && activeSettings.hideTripChart;
    }

    public String getBannerLocal() {
        return activeSettings.bannerLocal;
    }

    public boolean isThreeDsRequired() {
        return activeSettings.require3DS != null && activeSettings.require3DS;
    }

    /**
     * The mask is built from the three mask values of the active settings, so it follows the
     * selected city.
     */
    public CharCounter getTransportCardMask() {
        return CharCounter.create(
                activeSettings.transportCardMaskNumber,
                activeSettings.transportCardMaskCode,
                activeSettings.transportCardMaskChar
        );
    }

    public boolean isBankCardRequired() {
        return activeSettings.requireBankCard != null && activeSettings.requireBankCard;
    }

    /**
     * Returns null rather than an empty list when the country has no complete cities or when its
     * first sorted name is empty.
     */
    public List<String> getCityNames(String countryIsoCode) {
        if (citiesByCountry == null)
            return null;
        List<String> cityList = citiesByCountry.get(countryIsoCode);
        return (cityList == null
                || cityList.size() == 0
                || TextUtils.isEmpty(cityList.get(0)))
                ? null
                : cityList;
    }

    public boolean isBusType(String type) {
        return getTransportTypes()[0].equals(type);
    }

    /**
     * Searches every configured city, complete or not, and returns the English name of the first
     * one whose selection name matches. It returns null when none matches.
     */
    public String getCityEnglishName(String selectionName) {
        for (BasicSettings c : settings.countries) {
            if (c.cities != null)
                for (BasicSettings city : c.cities) {
                    if (city.getSelectionName().equals(selectionName))
                        return city.nameEng;
                }
        }
        return null;
    }

    public boolean isTramType(String type) {
        return getTransportTypes()[2].equals(type);
    }

    public String getCityServerId() {
        return activeSettings.cityServerId;
    }

    public boolean isTrolleybusType(String type) {
        return getTransportTypes()[1].equals(type);
    }

    /**
     * Color.parseColor throws on a null or malformed value, and any such value yields the fixed
     * fallback colour instead.
     */
    public int getAccentColor() {
        try {
            return Color.parseColor(activeSettings.colorAccent);
        } catch (Exception e) {
            return Color.parseColor("#a0a0a0");
        }
    }

    public int getPrimaryDarkColor() {
        try {
            return Color.parseColor(activeSettings.colorPrimaryDark);
        } catch (Exception e) {
            return Color.parseColor("#808080");
        }
    }

    /**
     * fileRef is a drawable resource name looked up in the view's own package. The view is left
     * untouched when the name is empty, the lookup or load throws, or no drawable is returned.
     */
    public void setBrandingImage(ImageView ivLogo, String fileRef) {
        if (TextUtils.isEmpty(fileRef))
            return;
        Drawable icon = null;
        try {
            int resourceId = ivLogo.getContext().getResources().getIdentifier(fileRef, "drawable", ivLogo.getContext().getPackageName());
            icon = ViewUtils.loadDrawable(ivLogo.getContext(), resourceId);
        } catch (Exception e) {
            ViewUtils.logError(e);
            return;
        }
        if (icon == null)
            return;
        ivLogo.setImageDrawable(icon);
        ivLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Persists the choice first, then rebuilds activeSettings. countryIsoCode must be non-null
     * because equals is called on it. A null or unknown cityName matches no city, so only base and
     * country are merged. An unknown country leaves just the base.
     */
    public void selectCity(String countryIsoCode, String cityName) {
        getPreferences().edit().putString("selectedCountryCode", countryIsoCode).apply();
        getPreferences().edit().putString("selectedCityName", cityName == null ? "" : cityName).apply();

        BasicSettings sCountry = null;
        BasicSettings sCity = null;
        if (settings.countries != null) {
            for (BasicSettings c : settings.countries) {
                if (countryIsoCode.equals(c.isoCode)) {
                    sCountry = c;
                    if ((sCountry != null) && (sCountry.cities != null)) {
                        for (BasicSettings city : sCountry.cities) {
                            if (city.getSelectionName().equals(cityName)) {
                                sCity = city;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // A new object is merged each time, so values from an earlier selection cannot carry over
        // into this one.
        activeSettings = new BasicSettings();

        activeSettings.overrideBy(settings);
        if (sCountry != null) {
            activeSettings.overrideBy(sCountry);
            if (sCity != null) {
                activeSettings.overrideBy(sCity);
            }
        }

        // The locale carries only a region, so for example region "DE" yields "EUR".
        // Currency.getInstance throws IllegalArgumentException for an unsupported country code; by
        // then the preferences and activeSettings are already updated, but countrySelected stays
        // unchanged.
        currencyCode = Currency.getInstance(new Locale("", countryIsoCode)).getCurrencyCode();
        countrySelected = true;
    }

    /**
     * Empty stored strings become null in the pair, so callers only need to test for null.
     */
    public Pair<String, String> getSelectedLocation() {
        String iso = getPreferences().getString("selectedCountryCode", "");
        String cityName = getPreferences().getString("selectedCityName", "");
        return Pair.create(
                TextUtils.isEmpty(iso) ? null : iso,
                TextUtils.isEmpty(cityName) ? null : cityName
        );
    }

    /**
     * Restores the choice only when a non-empty packet password can be read and a country code is
     * stored. A failure to read the password is logged and treated as no password. A null stored
     * city name selects the country alone.
     */
    public boolean restoreCountrySelection() {
        String pass = null;
        try {
            pass = SecurePreferences.getInstance().getPacketPassword();
        } catch (Exception e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
        }
        if (!TextUtils.isEmpty(pass)
                && !TextUtils.isEmpty(getSelectedLocation().first)
                ) {
            selectCity(getSelectedLocation().first, getSelectedLocation().second);
            return true;
        } else {
            return false;
        }
    }

    public String getCurrency() {
        return currencyCode;
    }

    /**
     * Looks up the stored selection name across all countries and selects the first matching city
     * together with its country's code. It needs the same non-empty password as
     * restoreCountrySelection.
     */
    public boolean restoreCitySelection() {
        String selectedCity = getPreferences().getString("selectedCity", "");
        String pass = null;
        try {
            pass = SecurePreferences.getInstance().getPacketPassword();
        } catch (Exception e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
        }
        if (!TextUtils.isEmpty(selectedCity) && !TextUtils.isEmpty(pass)) {
            for (BasicSettings c : settings.countries) {
                if (c.cities == null)
                    continue;
                for (BasicSettings city : c.cities) {
                    if (city.getSelectionName().equals(selectedCity)) {
                        selectCity(c.isoCode, city.getSelectionName());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public String getDrawerLogo() {
        return activeSettings == null ? null : activeSettings.drawerLogoBrandingResource;
    }

    /**
     * Selects the only configured city even if isCityComplete rejected it, because
     * isSingleCityConfig counts all cities.
     */
    public boolean autoSelectSingleCity() {
        if (isSingleCityConfig()) {
            selectCity(settings.countries[0].isoCode, settings.countries[0].cities[0].getSelectionName());
            return true;
        } else {
            return false;
        }
    }

    public String getHeaderLogo() {
        return activeSettings == null ? null : activeSettings.headerLogoBrandingResource;
    }

    /**
     * When the override is enabled, client and secret are joined by a colon and Base64-encoded
     * without line breaks. For example, "id:pw" becomes "aWQ6cHc=". Otherwise the key comes from
     * the active settings.
     */
    public String getHostAuthKey() {
        return SecurePreferences.getBoolean2("overrideHostEnable")
                ? Base64.encodeToString(
                (SecurePreferences.getString2("overrideHostClient") + ":" +
                        SecurePreferences.getString2("overrideHostSecret")).getBytes(Charset.defaultCharset()),
                        Base64.NO_WRAP
                )

                : activeSettings.hostAuthKey;
    }

    /**
     * Uses the same override flag as getHostAuthKey, so URL and credentials switch together.
     */
    public String getHostUrl() {
        return SecurePreferences.getBoolean2("overrideHostEnable")
                ? SecurePreferences.getString2("overrideHostUrl")
                : activeSettings.hostUrl;
    }

    /**
     * Complete cities always have both coordinates, because isCityComplete copied them onto the
     * city.
     */
    public LatLng getLocation() {
        return new LatLng(
                activeSettings.locationLat,
                activeSettings.locationLng
        );
    }

    /**
     * Parses "a,en,b;c,ru,d" into the triples (a,en,b) and (c,ru,d). Each entry needs at least
     * three non-empty comma fields with a two-letter second field; extra fields are ignored. A bad
     * entry, a short entry or a null value throws, and the whole list is then replaced by an empty
     * one.
     */
    public List<Triple<String,String,String>> getLicenseAssets() {
        List<Triple<String,String,String>> out = new LinkedList<>();
        try {
            String assets[] = activeSettings.licenseAssets.split(";");
            for (String asset: assets) {
                String fields[] = asset.split(",");
                for (String field: fields) {
                    if (TextUtils.isEmpty(field)) {
                        throw new Exception("Empty param in triple: " + asset);
                    }
                }
                if (fields[1].length() != 2) {
                    throw new Exception("Invalid language code: " + fields[1]);
                }
                out.add(Triple.create(fields[0], fields[1], fields[2]));
            }
        } catch (Exception e) {
            ViewUtils.logError(e);
            out = new LinkedList<>();
        }
        return out;
    }

    public String getLogo() {
        return activeSettings == null ? null : activeSettings.logoBrandingResource;
    }

    public String getMenuContent() {
        return activeSettings == null ? null : activeSettings.menuContent;
    }

    /**
     * Fixed placeholder of four groups of four characters, independent of the transport card mask
     * settings.
     */
    public String getCardMaskPlaceholder() {
        return "#### #### #### ####";
    }

    /**
     * Follows the override flag through getHostUrl, so it is not always the configured URL.
     */
    public String getBaseUrl() {
        return getHostUrl();
    }

    /** The app's SMS-retriever signature, which the server puts in its SMS codes. */
    public String getAppId() {
        return getAppSignature();
    }

    /** The licence pages; non-empty when there is a licence to accept. */
    public List<Triple<String, String, String>> getCountryList() {
        return getLicenseAssets();
    }

    /** With a single city the country screen is skipped, so back leads to the language screen. */
    public boolean isLanguageSelectionEnabled() {
        return isSingleCityConfig();
    }

    public boolean isNavigationEnabled() {
        return isPathFindAllowed();
    }

    public boolean isTransferEnabled() {
        return isFundsTransferAllowed();
    }

    public LatLng getDefaultLocation() {
        return getLocation();
    }

    public ResourceImage getResourceImage() {
        return getTagBranding();
    }

    public boolean isTram(String type) {
        return isTramType(type);
    }

    public boolean isTrolley(String type) {
        return isTrolleybusType(type);
    }

    /**
     * Shares the accent colour, including its fallback when the configured value cannot be parsed.
     */
    public int getMandatoryColor() {
        return getAccentColor();
    }

    // Added for MapFragment: the configured vehicle icon style, 0 when the config gives none.
    public int getBusIconStyle() {
        // A missing value in the active settings maps to 0; any other value is returned unchanged.
        return activeSettings.busIconStyle == null ? 0 : activeSettings.busIconStyle;
    }
}
