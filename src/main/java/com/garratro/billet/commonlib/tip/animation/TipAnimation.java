package com.garratro.billet.commonlib.tip.animation;

import android.animation.Animator;
import android.view.View;

/**
 * How a tip's content appears or goes. NONE is null, so a null animation means none wherever
 * callers compare with NONE.
 */
public abstract class TipAnimation {
    public static final TipAnimation NONE = null;

    protected long duration = 250;

    public abstract Animator createAnimator(View view);
}
