/*
 * Fades the holder view from its current alpha to 0 over the set duration, after the start delay,
 * then tells the end listener; the cut-out's reveal is left as it is.
 */
package com.garratro.billet.commonlib.tip.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import com.garratro.billet.commonlib.tip.Transition;
import com.garratro.billet.commonlib.tip.target.TipTarget;

/**
 * Hide transition of a rectangular target: the whole overlay fades out.
 */
public class FadeTransition extends Transition {
    @Override
    public ValueAnimator createAnimatorWithListener(View holder, TipTarget target, EndListener l) {
        ValueAnimator animator = ValueAnimator.ofFloat(holder.getAlpha(), 0f);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        // setAlpha makes the view redraw itself, so no invalidate is needed here.
        animator.addUpdateListener(animation -> holder.setAlpha((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs when the animator is cancelled, so the listener runs
                // then too; it may be null.
                if (l != null) {
                    l.onEnd();
                }
            }
        });
        return animator;
    }
}
