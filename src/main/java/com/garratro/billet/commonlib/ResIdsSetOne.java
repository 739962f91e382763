package com.garratro.billet.commonlib;

/**
 * Fixed resource ids; each value must match the app's compiled resources.
 */
public final class ResIdsSetOne {

    public static final int first = 2131165587;
    public static final int second = 2131165588;
}
