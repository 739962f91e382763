/*
 * Holds the integer string-resource ids passed to getString and showConfirmation. The first block
 * lists literal ids that AuthFragment uses for its error dialogs, mode prompts, submit captions
 * and resend label. The string7f110037 to string7f110440 block lists further literal ids, and the
 * last block takes its values from the imported R.string fields. A literal that matches no string
 * resource in the built app makes getString throw Resources.NotFoundException, and one that
 * matches a different resource shows that text instead.
 */
package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * The literal fields here are compile-time constants, which the compiler copies into each class
 * that uses them. A changed value therefore takes effect only in callers that are rebuilt against
 * it.
 */
public final class StringIds {

    /**
     * These are the error texts AuthFragment shows. defaultError covers an empty or unrecognised
     * server answer, requestError covers transport failures and failed resends, permissionDenied
     * follows a refused permission, and passwordFormatError and passwordMismatch come from local
     * validation.
     */
    public static final int defaultError = 2131820962;
    public static final int requestError = 2131820968;
    public static final int permissionDenied = 2131820969;
    public static final int passwordFormatError = 2131820972;
    public static final int passwordMismatch = 2131821004;
    /**
     * These texts answer server messages matched in onConfirmResult. confirmationCodeInvalid and
     * codeExpired appear in a dialog, while invalidPassword and passwordAlreadyUsed go to the
     * host's showFieldError for the first password field.
     */
    public static final int confirmationCodeInvalid = 2131821150;
    public static final int invalidPassword = 2131821151;
    public static final int passwordAlreadyUsed = 2131821155;
    public static final int codeExpired = 2131821019;
    
    /**
     * The prompts are selected by mode in onViewStateRestored and formatted with the phone number
     * as their single format argument, so each needs a placeholder for the number to appear.
     */
    public static final int registerPrompt             = 2131821158;
    public static final int restorePrompt             = 2131821160;
    public static final int changePasswordPrompt             = 2131821159;
    /**
     * The submit captions are set by mode right after the prompts: registerButton for REGISTER,
     * restoreButton for RESTORE_ACCOUNT and changePasswordButton for CHANGE_PASSWORD.
     */
    public static final int registerButton = 2131821146;
    public static final int restoreButton = 2131821149;
    public static final int changePasswordButton = 2131821148;

    /**
     * This is the resend caption. ResendTimerTask shows it with the remaining whole seconds in
     * parentheses, such as " (44)", and shows it alone once the countdown ends.
     */
    public static final int resendLabel = 2131821147;

    /**
     * These literal ids are kept under their given names in ascending order. Unlike the R.string
     * block below, their values are fixed in this source and do not follow the generated resource
     * table.
     */
    public static final int string7f110037 = 2131820599;
    public static final int string7f110038 = 2131820600;
    public static final int string7f110039 = 2131820601;
    public static final int string7f11003d = 2131820605;
    public static final int string7f11003f = 2131820607;
    public static final int string7f110040 = 2131820608;
    public static final int string7f110041 = 2131820609;
    public static final int string7f110042 = 2131820610;
    public static final int string7f110054 = 2131820628;
    public static final int string7f110055 = 2131820629;
    public static final int string7f110057 = 2131820631;
    public static final int string7f110058 = 2131820632;
    public static final int string7f1100bd = 2131820733;
    public static final int string7f1100be = 2131820734;
    public static final int string7f1100bf = 2131820735;
    public static final int string7f1100c0 = 2131820736;
    public static final int string7f1100c1 = 2131820737;
    public static final int string7f1100c2 = 2131820738;
    public static final int string7f1100c3 = 2131820739;
    public static final int string7f1100c4 = 2131820740;
    public static final int string7f1100c5 = 2131820741;
    public static final int string7f11017d = 2131820925;
    public static final int string7f11018a = 2131820938;
    public static final int string7f110192 = 2131820946;
    public static final int string7f1101a0 = 2131820960;
    public static final int string7f1101a1 = 2131820961;
    public static final int string7f1101b0 = 2131820976;
    public static final int string7f1101c4 = 2131820996;
    public static final int string7f1101c5 = 2131820997;
    public static final int string7f1101c7 = 2131820999;
    public static final int string7f1101d6 = 2131821014;
    public static final int string7f1101d9 = 2131821017;
    public static final int string7f1101da = 2131821018;
    public static final int string7f1101e2 = 2131821026;
    public static final int string7f1101e3 = 2131821027;
    public static final int string7f1101e4 = 2131821028;
    public static final int string7f1101e5 = 2131821029;
    public static final int string7f1101e6 = 2131821030;
    public static final int string7f1101e7 = 2131821031;
    public static final int string7f1101e8 = 2131821032;
    public static final int string7f1101e9 = 2131821033;
    public static final int string7f1101ea = 2131821034;
    public static final int string7f1101eb = 2131821035;
    public static final int string7f1101ec = 2131821036;
    public static final int string7f1101ed = 2131821037;
    public static final int string7f1101ee = 2131821038;
    public static final int string7f1101ef = 2131821039;
    public static final int string7f1101f0 = 2131821040;
    public static final int string7f1101f1 = 2131821041;
    public static final int string7f1101f2 = 2131821042;
    public static final int string7f1101f3 = 2131821043;
    public static final int string7f1101f4 = 2131821044;
    public static final int string7f1101f5 = 2131821045;
    public static final int string7f1101f6 = 2131821046;
    public static final int string7f1101f7 = 2131821047;
    public static final int string7f1101f8 = 2131821048;
    public static final int string7f1101f9 = 2131821049;
    public static final int string7f1101fa = 2131821050;
    public static final int string7f1101fb = 2131821051;
    public static final int string7f1101fc = 2131821052;
    public static final int string7f1101fd = 2131821053;
    public static final int string7f1101fe = 2131821054;
    public static final int string7f1101ff = 2131821055;
    public static final int string7f11021f = 2131821087;
    public static final int string7f110223 = 2131821091;
    public static final int string7f110224 = 2131821092;
    public static final int string7f110225 = 2131821093;
    public static final int string7f110226 = 2131821094;
    public static final int string7f110253 = 2131821139;
    public static final int string7f110255 = 2131821141;
    public static final int string7f110257 = 2131821143;
    public static final int string7f110261 = 2131821153;
    public static final int string7f1102f9 = 2131821305;
    public static final int string7f1102fa = 2131821306;
    public static final int string7f1102fb = 2131821307;
    public static final int string7f1102fc = 2131821308;
    public static final int string7f1102fd = 2131821309;
    public static final int string7f1102fe = 2131821310;
    public static final int string7f110301 = 2131821313;
    public static final int string7f110302 = 2131821314;
    public static final int string7f110326 = 2131821350;
    public static final int string7f110327 = 2131821351;
    public static final int string7f110345 = 2131821381;
    public static final int string7f110346 = 2131821382;
    public static final int string7f110347 = 2131821383;
    public static final int string7f110382 = 2131821442;
    public static final int string7f110385 = 2131821445;
    public static final int string7f1103b5 = 2131821493;
    public static final int string7f1103b6 = 2131821494;
    public static final int string7f1103f7 = 2131821559;
    public static final int string7f11041c = 2131821596;
    public static final int string7f110426 = 2131821606;
    public static final int string7f110427 = 2131821607;
    public static final int string7f11042f = 2131821615;
    public static final int string7f110440 = 2131821632;

    /**
     * The strings commonlib reads by name. public.xml pins all but appName at the ids of the
     * string7fXXXXXX constants above.
     */
    public static final int appName = R.string.app_name;
    /**
     * Each field from here on copies the R.string field of the same name, so a renamed or removed
     * string resource causes a compile error here rather than a failure at runtime.
     */
    public static final int ERROR_NETWORK = R.string.ERROR_NETWORK;
    public static final int ERROR_PERMISSION = R.string.ERROR_PERMISSION;
    public static final int ERROR_SMS = R.string.ERROR_SMS;
    public static final int ERROR_UNKNOWN = R.string.ERROR_UNKNOWN;
    /**
     * The names keep each resource's own spelling and case, including upper-case keys such as
     * PIN_MISMATCH, because each one is matched to R.string by name.
     */
    public static final int PIN_LABEL_CONFIRM = R.string.PIN_LABEL_CONFIRM;
    public static final int PIN_LABEL_ENTER = R.string.PIN_LABEL_ENTER;
    public static final int PIN_LABEL_SET = R.string.PIN_LABEL_SET;
    public static final int PIN_MISMATCH = R.string.PIN_MISMATCH;
    public static final int SMS_HINT = R.string.SMS_HINT;
    public static final int TIP_FINGERPRINT = R.string.TIP_FINGERPRINT;
    public static final int WRONG_PIN = R.string.WRONG_PIN;
    public static final int accept_required = R.string.accept_required;
    public static final int actionAuthorization = R.string.actionAuthorization;
    public static final int actionAuthorizationDesc = R.string.actionAuthorizationDesc;
    public static final int actionCredit = R.string.actionCredit;
    public static final int actionDebit = R.string.actionDebit;
    public static final int actionReauth = R.string.actionReauth;
    public static final int actionReversal = R.string.actionReversal;
    public static final int actionReversalDesc = R.string.actionReversalDesc;
    public static final int actionTap = R.string.actionTap;
    public static final int actionUnknown = R.string.actionUnknown;
    public static final int asset_page_title = R.string.asset_page_title;
    public static final int biometricNotSupported = R.string.biometricNotSupported;
    public static final int city_label = R.string.city_label;
    public static final int commonHeaderLanguage = R.string.commonHeaderLanguage;
    public static final int country_select_title = R.string.country_select_title;
    public static final int crashReportChooserTitle = R.string.crashReportChooserTitle;
    public static final int crashReportText = R.string.crashReportText;
    /**
     * Each credit and debit type has a title constant and a separate Desc constant, and every one
     * of them must exist in R.string for this class to compile.
     */
    public static final int creditType3 = R.string.creditType3;
    public static final int creditType3Desc = R.string.creditType3Desc;
    public static final int creditType41 = R.string.creditType41;
    public static final int creditType41Desc = R.string.creditType41Desc;
    public static final int creditType42 = R.string.creditType42;
    public static final int creditType42Desc = R.string.creditType42Desc;
    public static final int creditType43 = R.string.creditType43;
    public static final int creditType43Desc = R.string.creditType43Desc;
    public static final int creditType44 = R.string.creditType44;
    public static final int creditType44Desc = R.string.creditType44Desc;
    public static final int debitType1 = R.string.debitType1;
    public static final int debitType1Desc = R.string.debitType1Desc;
    public static final int debitType2 = R.string.debitType2;
    public static final int debitType2Desc = R.string.debitType2Desc;
    public static final int debitType3 = R.string.debitType3;
    public static final int debitType30Desc = R.string.debitType30Desc;
    public static final int debitType3Desc = R.string.debitType3Desc;
    public static final int debitType51 = R.string.debitType51;
    public static final int debitType51Desc = R.string.debitType51Desc;
    public static final int debitType52 = R.string.debitType52;
    public static final int debitType52Desc = R.string.debitType52Desc;
    public static final int debitType53 = R.string.debitType53;
    public static final int debitType53Desc = R.string.debitType53Desc;
    public static final int debitType54 = R.string.debitType54;
    public static final int debitType54Desc = R.string.debitType54Desc;
    public static final int debitType6 = R.string.debitType6;
    public static final int debitType6Desc = R.string.debitType6Desc;
    public static final int default_locale = R.string.default_locale;
    public static final int dialog_title = R.string.dialog_title;
    public static final int errorGeneric = R.string.errorGeneric;
    public static final int fareForDays = R.string.fareForDays;
    public static final int fareForMonth = R.string.fareForMonth;
    public static final int fareForNextYear = R.string.fareForNextYear;
    public static final int fareForYear = R.string.fareForYear;
    public static final int fareUnitsForDays = R.string.fareUnitsForDays;
    public static final int fareUnitsForMonth = R.string.fareUnitsForMonth;
    public static final int fareUnitsForNextYear = R.string.fareUnitsForNextYear;
    public static final int fareUnitsForYear = R.string.fareUnitsForYear;
    public static final int invalidPhone = R.string.invalidPhone;
    public static final int invalid_credentials_error = R.string.invalid_credentials_error;
    public static final int login = R.string.login;
    public static final int login_error = R.string.login_error;
    public static final int logout_message = R.string.logout_message;
    public static final int menuConnectionSettings = R.string.menuConnectionSettings;
    public static final int menuNameLogin = R.string.menuNameLogin;
    public static final int menuPhoneLogin = R.string.menuPhoneLogin;
    public static final int noTransport = R.string.noTransport;
    public static final int phoneCodeLabel = R.string.phoneCodeLabel;
    public static final int pin_helper_tip = R.string.pin_helper_tip;
    public static final int pin_login_title = R.string.pin_login_title;
    public static final int press_back_again = R.string.press_back_again;
    public static final int registrationFailed = R.string.registrationFailed;
    public static final int registrationUnavailable = R.string.registrationUnavailable;
    public static final int reset_pin = R.string.reset_pin;
    public static final int restore_account = R.string.restore_account;
    public static final int restore_account_message = R.string.restore_account_message;
    /**
     * These security error texts, like the rest of this block, resolve through R.string and carry
     * no literal id, so their values change with the generated table.
     */
    public static final int securityErrorNoCertificate = R.string.securityErrorNoCertificate;
    public static final int securityErrorNoTls = R.string.securityErrorNoTls;
    public static final int statusClosed = R.string.statusClosed;
    public static final int statusOpen = R.string.statusOpen;
    public static final int timeFormat = R.string.timeFormat;
    /**
     * New entries in this block follow the same pattern: a field named after its R.string key and
     * holding that key's value.
     */
    public static final int titleChangePassword = R.string.titleChangePassword;
    public static final int titleLogin = R.string.titleLogin;
    public static final int travelTimeFormat = R.string.travelTimeFormat;
    public static final int unknownRoute = R.string.unknownRoute;
    public static final int userNotFound = R.string.userNotFound;
    public static final int wrongNumberFormat = R.string.wrongNumberFormat;
}
