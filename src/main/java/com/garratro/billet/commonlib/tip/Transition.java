package com.garratro.billet.commonlib.tip;

import android.animation.ValueAnimator;
import android.view.View;

import com.garratro.billet.commonlib.tip.target.TipTarget;

public abstract class Transition {

    /**
     * NONE is null, so a null transition means no transition wherever callers compare with NONE.
     */
    public static final Transition NONE = null;
    public static final EndListener NO_LISTENER = null;
    protected int duration;
    protected long startDelay;

    public Transition() {
        // Duration in milliseconds. startDelay defaults to 0.
        duration = 300;
    }

    /**
     * Creates the {@code ValueAnimator} for the transition to be performed.
     *
     * @param holder the tooltip container view
     * @param target the anchor's target
     * @return the value animator for this transition
     */
    public ValueAnimator createAnimator(View holder, TipTarget target) {

        // The animator is created with no end listener.
        return createAnimatorWithListener(holder, target, NO_LISTENER);
    }

    public abstract ValueAnimator createAnimatorWithListener(
            View holder, TipTarget target, EndListener l);


    /**
     * Listens for events on a {@code Transition} animation.
     */
    public interface EndListener {

        /**
         * Called when the animation ends
         */
        void onEnd();
    }

}
