/*
 * Animates a target's reveal fraction between two values. On each frame it stores the new fraction
 * in the target and invalidates the holder, so the next draw clears the cut-out at that size. The
 * end listener runs once the animator ends.
 */
package com.garratro.billet.commonlib.tip.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

import com.garratro.billet.commonlib.tip.Transition;
import com.garratro.billet.commonlib.tip.target.TipTarget;

/**
 * Opens (or closes) the target's cut-out from one reveal fraction to another, redrawing the
 * overlay on each frame. The builders and ScaleTransition configure it.
 */
class RevealTransition extends Transition {
    private final float from;
    private final float to;
    private final TimeInterpolator interpolator;

    RevealTransition(float from, float to, int duration, TimeInterpolator interpolator) {
        this.from = from;
        this.to = to;
        // Sets the duration field inherited from Transition, so the value each builder passes
        // applies.
        this.duration = duration;
        this.interpolator = interpolator;
    }

    @Override
    public ValueAnimator createAnimatorWithListener(View holder, TipTarget target, EndListener l) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(interpolator);
        // With OvershootInterpolator the value briefly passes 1, so the cut-out grows past its
        // bounds before it settles.
        animator.addUpdateListener(animation -> {
            target.setReveal((float) animation.getAnimatedValue());
            holder.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also reached after cancel, since a cancelled animator still ends.
                if (l != null) {
                    l.onEnd();
                }
            }
        });
        return animator;
    }
}
