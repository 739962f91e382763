package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * Menu resources commonlib inflates into a header's popup menu.
 */
public final class MenuIds {

    /** The PIN login header menu: its one item opens the PIN helper. */
    public static final int pin_help = R.menu.pin_help;
}
