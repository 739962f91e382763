package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * Dimension resources commonlib reads by name.
 */
public final class DimenIds {

    /** Label text size of SpinnerField: the same size as the other fields' labels. */
    public static final int fieldLabelTextSize = R.dimen.labelTextSize;
}
