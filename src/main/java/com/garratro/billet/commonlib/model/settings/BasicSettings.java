/*
 * Holds one level of app configuration parsed from JSON by Gson, where a null field means this
 * level does not set that value. A general settings object is layered with a more specific one
 * through overrideBy, which copies across only the non-null values, so the later layer wins field
 * by field. Entries in countries and cities are parsed as this same type. Boxed Boolean, Double
 * and Integer fields keep "unset" separate from false or zero.
 */
package com.garratro.billet.commonlib.model.settings;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;

@Keep
class BasicSettings {
    /**
     * Volatile makes each single field write visible across threads; it does not make a group of
     * writes, such as one overrideBy call, appear as one step.
     */
    volatile String stationPrefix = null;
    volatile String topupCode = null;
    volatile String cityServerId = null;
    String isoCode = null;
    volatile String nameLocal = null;
    volatile String nameEng = null;

    volatile String hostUrl = null;
    volatile String hostAuthKey = null;

    String bannerLocal = null;
    String bannerEng = null;

    String supportEmail = null;

    Boolean allowAlphaLogin = null;

    String licenseAssets = null;

    volatile String appSignature = null;

    Boolean requireBankCard = null;
    Boolean require3DS = null;
    Boolean allowNfcPay = null;
    Boolean allowQrPay = null;
    Boolean allowBeacons = null;
    Boolean allowVirtualCard = null;
    Boolean allowInstantNfc = null;
    Boolean extendedEvents = null;

    Boolean allowAutoPassword = null;

    /**
     * overrideBy copies this array reference rather than cloning it, so both settings objects then
     * share the same array.
     */
    volatile String[] qrPrefixes = null;

    Boolean allowDeleteBank = null;
    Boolean allowDeleteTransport = null;
    Boolean allowDeleteVirtual = null;

    Boolean allowQrScan = null;
    Boolean allowTagQrScan = null;
    Boolean allowFundsTransfer = null;

    Boolean hideAddTransport = null;
    Boolean hideAddBank = null;
    Boolean hideTripChart = null;
    Boolean hideRegister = null;

    Boolean allowPathFind = null;
    Boolean allowFiscalReceipt = null;
    Boolean allowQrReceipt = null;

    Double  locationLat = null;
    Double  locationLng = null;

    volatile String transportTypes = null;

    String transportCardMaskNumber = null;
    String transportCardMaskCode = null;
    String transportCardMaskChar = null;

    String logoBrandingResource = null;
    String tagBrandingResource = null;
    String headerLogoBrandingResource = null;
    String drawerLogoBrandingResource = null;

    String colorPrimaryDark = null;
    String colorAccent = null;

    String routeColors = null;

    volatile String menuContent = null;

    /**
     * Nested entries are parsed as full BasicSettings objects, so each country or city can carry
     * any of the fields above.
     */
    volatile BasicSettings[] countries = null;
    volatile BasicSettings[] cities = null;

    /**
     * Keys missing from the JSON leave their fields at the null initial values, and overrideBy
     * relies on that to tell unset from set. Gson returns null for null input, so callers should
     * expect a null result.
     */
    static BasicSettings create(String content) {
        return new Gson().fromJson(content, BasicSettings.class);
    }

    /**
     * If either name is null or empty, the result is the empty string. Equal names give one copy:
     * "Riga" and "Riga" give "Riga". Otherwise the English name comes first: "Munich" and
     * "Muenchen" give "Munich / Muenchen".
     */
    String getSelectionName() {
        if (TextUtils.isEmpty(nameLocal) || TextUtils.isEmpty(nameEng)) {
            return "";
        }

        if (nameEng.equals(nameLocal)) {
            return nameEng;
        } else {
            return nameEng + " / " + nameLocal;
        }
    }

    /**
     * Copies each non-null field of by onto this object and leaves the rest unchanged, so a null
     * in by never clears a value, and by itself must not be null. isoCode, nameLocal, nameEng,
     * countries and cities are not copied, so this object's identity and nested lists stay as they
     * were. A new field needs its own branch here to take part in layering.
     */
    void overrideBy(BasicSettings by){
        if (by.stationPrefix != null) {
            stationPrefix = by.stationPrefix;
        }
        if (by.topupCode != null) {
            topupCode = by.topupCode;
        }
        if (by.cityServerId != null) {
            cityServerId = by.cityServerId;
        }
        if (by.hostUrl != null) {
            hostUrl = by.hostUrl;
        }
        if (by.hostAuthKey != null) {
            hostAuthKey = by.hostAuthKey;
        }
        if (by.bannerLocal != null) {
            bannerLocal = by.bannerLocal;
        }
        if (by.bannerEng != null) {
            bannerEng = by.bannerEng;
        }
        if (by.supportEmail != null) {
            supportEmail = by.supportEmail;
        }
        if (by.allowAlphaLogin != null) {
            allowAlphaLogin = by.allowAlphaLogin;
        }
        if (by.licenseAssets != null) {
            licenseAssets = by.licenseAssets;
        }
        if (by.appSignature != null) {
            appSignature = by.appSignature;
        }
        if (by.requireBankCard != null) {
            requireBankCard = by.requireBankCard;
        }
        if (by.require3DS != null) {
            require3DS = by.require3DS;
        }
        if (by.allowNfcPay != null) {
            allowNfcPay = by.allowNfcPay;
        }
        if (by.allowQrPay != null) {
            allowQrPay = by.allowQrPay;
        }
        if (by.allowBeacons != null) {
            allowBeacons = by.allowBeacons;
        }
        if (by.allowVirtualCard != null) {
            allowVirtualCard = by.allowVirtualCard;
        }
        if (by.allowInstantNfc != null) {
            allowInstantNfc = by.allowInstantNfc;
        }
        if (by.extendedEvents != null) {
            extendedEvents = by.extendedEvents;
        }

        if (by.allowAutoPassword != null) {
            allowAutoPassword = by.allowAutoPassword;
        }

        if (by.qrPrefixes != null) {
            qrPrefixes = by.qrPrefixes;
        }

        if (by.allowDeleteBank != null) {
            allowDeleteBank = by.allowDeleteBank;
        }
        if (by.allowDeleteTransport != null) {
            allowDeleteTransport = by.allowDeleteTransport;
        }
        if (by.allowDeleteVirtual != null) {
            allowDeleteVirtual = by.allowDeleteVirtual;
        }

        if (by.allowQrScan != null) {
            allowQrScan = by.allowQrScan;
        }
        if (by.allowTagQrScan != null) {
            allowTagQrScan = by.allowTagQrScan;
        }

        if (by.allowFundsTransfer != null) {
            allowFundsTransfer = by.allowFundsTransfer;
        }

        if (by.hideAddTransport != null) {
            hideAddTransport = by.hideAddTransport;
        }
        if (by.hideAddBank != null) {
            hideAddBank = by.hideAddBank;
        }
        if (by.hideTripChart != null) {
            hideTripChart = by.hideTripChart;
        }
        if (by.hideRegister != null) {
            hideRegister = by.hideRegister;
        }

        if (by.allowPathFind != null) {
            allowPathFind = by.allowPathFind;
        }

        if (by.allowFiscalReceipt != null) {
            allowFiscalReceipt = by.allowFiscalReceipt;
        }

        if (by.allowQrReceipt != null) {
            allowQrReceipt = by.allowQrReceipt;
        }

        // Latitude and longitude are copied independently, so a layer that sets only one of them
        // keeps the other from this object.
        if (by.locationLat != null) {
            locationLat = by.locationLat;
        }
        if (by.locationLng != null) {
            locationLng = by.locationLng;
        }

        if (by.transportTypes != null) {
            transportTypes = by.transportTypes;
        }

        if (by.transportCardMaskNumber != null) {
            transportCardMaskNumber = by.transportCardMaskNumber;
        }
        if (by.transportCardMaskCode != null) {
            transportCardMaskCode = by.transportCardMaskCode;
        }
        if (by.transportCardMaskChar != null) {
            transportCardMaskChar = by.transportCardMaskChar;
        }

        if (by.logoBrandingResource != null) {
            logoBrandingResource = by.logoBrandingResource;
        }
        if (by.headerLogoBrandingResource != null) {
            headerLogoBrandingResource = by.headerLogoBrandingResource;
        }
        if (by.drawerLogoBrandingResource != null) {
            drawerLogoBrandingResource = by.drawerLogoBrandingResource;
        }
        if (by.tagBrandingResource != null) {
            tagBrandingResource = by.tagBrandingResource;
        }

        if (by.colorPrimaryDark != null) {
            colorPrimaryDark = by.colorPrimaryDark;
        }
        if (by.colorAccent != null) {
            colorAccent = by.colorAccent;
        }

        if (by.routeColors != null) {
            routeColors = by.routeColors;
        }

        if (by.menuContent != null) {
            menuContent = by.menuContent;
        }
        // busIconStyle is declared after this method; declaration order matters neither for this
        // copy nor for Gson.
        if (by.busIconStyle != null) {
            busIconStyle = by.busIconStyle;
        }
    }

    // Added for ClientSettings.getBusIconStyle (the map screen reads it): the vehicle icon style.
    Integer busIconStyle = null;
}
