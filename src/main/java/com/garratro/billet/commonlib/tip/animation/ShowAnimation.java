/*
 * Brings a tip's content in by fading alpha from 0 to 1 while moving it up from 16 dp below to its
 * laid-out place, slowing at the end.
 */
package com.garratro.billet.commonlib.tip.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Fades the content in while it slides the last few dp into place.
 */
public class ShowAnimation extends TipAnimation {
    @Override
    public Animator createAnimator(View view) {
        // Converts dp to pixels: at density 2.0 the content starts 32 px lower.
        float shift = 16 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, shift, 0f));
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }
}
