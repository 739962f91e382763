/*
 * Fades a tip's content from its present alpha to fully transparent, speeding up toward the end;
 * starting from getAlpha avoids a jump when a show fade is cut short.
 */
package com.garratro.billet.commonlib.tip.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Fades the content out.
 */
public class HideAnimation extends TipAnimation {
    @Override
    public Animator createAnimator(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator());
        return animator;
    }
}
