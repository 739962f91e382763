/*
 * Pairs each commonlib control's int[] attribute set, the array passed to obtainStyledAttributes,
 * with the index constants that read the returned TypedArray. Each index is the attribute's
 * position within its own set, so an index is valid only with the array declared just above it.
 * Several sets share an attribute such as cbText, fieldLabel or fieldMandatory, yet each set gets
 * its own index constants because that attribute can sit at a different position in each set.
 */
package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * The attribute sets of commonlib's controls, for obtainStyledAttributes, and the index of each
 * attribute in its set.
 */
public final class StyleableAttrs {

    public static final int[] CommonButton = R.styleable.CommonButton;
    public static final int CommonButton_enabled = R.styleable.CommonButton_cbEnabled;
    public static final int CommonButton_text = R.styleable.CommonButton_cbText;
    public static final int CommonButton_textSize = R.styleable.CommonButton_cbTextSize;

    /**
     * CommonButtonImage is the largest set here, with twelve attributes: icon, colours, spacing,
     * stroke and a checkable flag on top of the text and text size the plain buttons read.
     */
    public static final int[] CommonButtonImage = R.styleable.CommonButtonImage;
    public static final int CommonButtonImage_checkable = R.styleable.CommonButtonImage_cbCheckable;
    public static final int CommonButtonImage_colorBg = R.styleable.CommonButtonImage_cbColorBg;
    public static final int CommonButtonImage_colorFore = R.styleable.CommonButtonImage_cbColorFore;
    public static final int CommonButtonImage_icon = R.styleable.CommonButtonImage_cbIcon;
    public static final int CommonButtonImage_iconSize = R.styleable.CommonButtonImage_cbIconSize;
    public static final int CommonButtonImage_marginHorizontal = R.styleable.CommonButtonImage_cbMarginHorizontal;
    public static final int CommonButtonImage_marginVertical = R.styleable.CommonButtonImage_cbMarginVertical;
    public static final int CommonButtonImage_padding = R.styleable.CommonButtonImage_cbPadding;
    public static final int CommonButtonImage_strokeWidth = R.styleable.CommonButtonImage_cbStrokeWidth;
    public static final int CommonButtonImage_text = R.styleable.CommonButtonImage_cbText;
    public static final int CommonButtonImage_textMargin = R.styleable.CommonButtonImage_cbTextMargin;
    public static final int CommonButtonImage_textSize = R.styleable.CommonButtonImage_cbTextSize;

    /**
     * CommonButtonLight and CommonButtonLightAccent declare the same two attributes as separate
     * sets, so a button of either kind must use the array and indices of its own set.
     */
    public static final int[] CommonButtonLight = R.styleable.CommonButtonLight;
    public static final int CommonButtonLight_text = R.styleable.CommonButtonLight_cbText;
    public static final int CommonButtonLight_textSize = R.styleable.CommonButtonLight_cbTextSize;

    public static final int[] CommonButtonLightAccent = R.styleable.CommonButtonLightAccent;
    public static final int CommonButtonLightAccent_text = R.styleable.CommonButtonLightAccent_cbText;
    public static final int CommonButtonLightAccent_textSize = R.styleable.CommonButtonLightAccent_cbTextSize;

    /**
     * The field sets from here on read the shared field attributes: fieldLabel in every one of
     * them, and fieldMandatory in all but CommonPassword.
     */
    public static final int[] CommonCountryPicker = R.styleable.CommonCountryPicker;
    public static final int CommonCountryPicker_label = R.styleable.CommonCountryPicker_fieldLabel;
    public static final int CommonCountryPicker_mandatory = R.styleable.CommonCountryPicker_fieldMandatory;

    public static final int[] CommonMaskedNumber = R.styleable.CommonMaskedNumber;
    public static final int CommonMaskedNumber_enabled = R.styleable.CommonMaskedNumber_fieldEnabled;
    public static final int CommonMaskedNumber_label = R.styleable.CommonMaskedNumber_fieldLabel;
    public static final int CommonMaskedNumber_mandatory = R.styleable.CommonMaskedNumber_fieldMandatory;

    /**
     * CommonPassword declares only its label, so a password field read with this set has no
     * mandatory or enabled index to look up.
     */
    public static final int[] CommonPassword = R.styleable.CommonPassword;
    public static final int CommonPassword_label = R.styleable.CommonPassword_fieldLabel;

    /**
     * CommonSpinner and SpinnerField share compact, enabled, label and mandatory, but only
     * SpinnerField adds fieldUnderline, so SpinnerField_underline must not be used with the
     * CommonSpinner array.
     */
    public static final int[] CommonSpinner = R.styleable.CommonSpinner;
    public static final int CommonSpinner_compact = R.styleable.CommonSpinner_fieldCompact;
    public static final int CommonSpinner_enabled = R.styleable.CommonSpinner_fieldEnabled;
    public static final int CommonSpinner_label = R.styleable.CommonSpinner_fieldLabel;
    public static final int CommonSpinner_mandatory = R.styleable.CommonSpinner_fieldMandatory;

    /** inputType: 1 (number) gives a number field, anything else a text field. */
    public static final int[] CommonText = R.styleable.CommonText;
    public static final int CommonText_inputType = R.styleable.CommonText_fieldInputType;
    public static final int CommonText_label = R.styleable.CommonText_fieldLabel;
    public static final int CommonText_mandatory = R.styleable.CommonText_fieldMandatory;

    public static final int[] SpinnerField = R.styleable.SpinnerField;
    public static final int SpinnerField_compact = R.styleable.SpinnerField_fieldCompact;
    public static final int SpinnerField_enabled = R.styleable.SpinnerField_fieldEnabled;
    public static final int SpinnerField_label = R.styleable.SpinnerField_fieldLabel;
    public static final int SpinnerField_mandatory = R.styleable.SpinnerField_fieldMandatory;
    public static final int SpinnerField_underline = R.styleable.SpinnerField_fieldUnderline;

    /** LabeledAutoComplete reads its indices without a prefix. */
    public static final int[] labeledAutoComplete = R.styleable.LabeledAutoComplete;
    /**
     * These three indices belong to the labeledAutoComplete array alone; label and mandatory here
     * are not interchangeable with the other sets' _label and _mandatory constants.
     */
    public static final int completionThreshold = R.styleable.LabeledAutoComplete_fieldCompletionThreshold;
    public static final int label = R.styleable.LabeledAutoComplete_fieldLabel;
    public static final int mandatory = R.styleable.LabeledAutoComplete_fieldMandatory;
}
