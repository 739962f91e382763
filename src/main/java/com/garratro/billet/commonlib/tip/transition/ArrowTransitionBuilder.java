package com.garratro.billet.commonlib.tip.transition;

import android.view.animation.OvershootInterpolator;

import com.garratro.billet.commonlib.tip.Transition;

/**
 * Builds the show transition of a round target: the cut-out springs open, overshooting a little.
 */
public class ArrowTransitionBuilder {
    private int duration = 400;

    public ArrowTransitionBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Transition build() {
        return new RevealTransition(0f, 1f, duration, new OvershootInterpolator());
    }
}
