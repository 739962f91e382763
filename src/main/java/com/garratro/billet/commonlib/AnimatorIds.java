package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * The PIN keypads' flip (FingerprintPinFragment): SHOW_ANIMATOR runs on the keypad that leaves,
 * HIDE_ANIMATOR on the one that comes.
 */
public final class AnimatorIds {

    public static final int SHOW_ANIMATOR = R.animator.keypad_flip_out;
    public static final int HIDE_ANIMATOR = R.animator.keypad_flip_in;
}
