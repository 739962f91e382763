/*
 * Maps each layout commonlib needs to a field of the app's generated R.layout, so commonlib code
 * names its layouts through this class and not through that R directly; every field is a bare
 * alias with no other logic, and pointing a screen, dialog or control at a different layout means
 * editing only its line here.
 */
package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * Layouts commonlib inflates.
 */
public final class LayoutIds {

    public static final int FINGERPRINT_PIN = R.layout.fragment_fingerprint_pin;
    public static final int SMS_PASSWORD = R.layout.fragment_sms_password;
    public static final int action = R.layout.fragment_action;
    public static final int activityCrash = R.layout.activity_crash;
    public static final int activity_base = R.layout.activity_base;
    public static final int amountDialog = R.layout.dialog_amount;
    public static final int commonCountryPicker = R.layout.control_country_picker;
    public static final int connectionSettings = R.layout.dialog_connection_settings;
    public static final int fragmentAuth = R.layout.fragment_auth;
    public static final int fragmentPhoneEntry = R.layout.fragment_phone_entry;
    public static final int fragment_asset_page = R.layout.fragment_asset_page;
    public static final int fragment_country_select = R.layout.fragment_country_select;
    public static final int fragment_pin_login = R.layout.fragment_pin_login;
    public static final int labeledEditText = R.layout.control_labeled_edit_text;
    public static final int locale = R.layout.fragment_locale;
    public static final int messageBar = R.layout.control_message_bar;
    public static final int nfcWriteDialog = R.layout.dialog_nfc_write;
    public static final int securityError = R.layout.fragment_security_error;
    public static final int snackbarMessage = R.layout.control_snackbar_message;
    /**
     * Three spinner layouts, one for the open dropdown's rows and two forms of the closed item;
     * which of spinnerItem and spinnerItemCompact a spinner uses is decided by its caller, not
     * here.
     */
    public static final int spinnerDropdownItem = R.layout.item_spinner_dropdown;
    public static final int spinnerItem = R.layout.item_spinner;
    public static final int spinnerItemCompact = R.layout.item_spinner_compact;
    public static final int tipLayout = R.layout.control_tip;
    public static final int tipLayoutAlternate = R.layout.control_tip_alternate;
}
