package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * Fragment transitions: a push slides the new screen in from the right, a pop slides it back; the
 * reverse set mirrors both.
 */
public final class AnimRes {

    public static final int pushEnter = R.anim.slide_in_right;
    public static final int pushExit = R.anim.slide_out_left;
    public static final int popEnter = R.anim.slide_in_left;
    public static final int popExit = R.anim.slide_out_right;
    public static final int reversePushEnter = R.anim.slide_in_left;
    public static final int reversePushExit = R.anim.slide_out_right;
    public static final int reversePopEnter = R.anim.slide_in_right;
    public static final int reversePopExit = R.anim.slide_out_left;
}
