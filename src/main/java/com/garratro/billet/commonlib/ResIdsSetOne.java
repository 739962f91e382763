package com.garratro.billet.commonlib;

/**
 * Fixed resource ids; each value must match the app's compiled resources.
 */
public final class ResIdsSetOne {

    public static final int first = 2131165587;
    public static final int second = 2131165588;

    /** The text sizes of a field's label and value (dimens pinned at the two ids above). */
    public static final int labelTextSize = first;
    public static final int valueTextSize = second;
}
