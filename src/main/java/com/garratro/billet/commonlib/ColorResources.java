package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * Colour resources of commonlib's controls. The theme colours the app uses at run time come from
 * the settings; primaryDark and previewAccent are for the layout preview.
 */
public final class ColorResources {

    public static final int controlTint = R.color.colorControlDecorActive;
    public static final int fieldLabel = R.color.colorControlDecorActive;
    public static final int defaultColor = R.color.colorControlDecorActive;
    public static final int focusedColor = R.color.colorControlContentActive;
    public static final int unfocusedTextColor = R.color.fieldTextUnfocused;
    public static final int unfocusedLabelColor = R.color.fieldLabelUnfocused;
    public static final int defaultText = R.color.colorControlContentActive;
    public static final int highlight = R.color.colorPrimary;
    public static final int previewAccent = R.color.colorAccent;
    public static final int primaryDark = R.color.colorPrimaryDark;
}
