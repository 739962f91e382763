package com.garratro.billet.commonlib;

/**
 * Fixed resource ids; each value must match the app's compiled resources.
 */
public final class ResIdsSetTwo {

    public static final int first = 2131558405;
    public static final int second = 2131558406;

    /** The PIN screen's header menu (pinned at first; second is MenuIds.pin_help). */
    public static final int PIN_MENU = first;
}
