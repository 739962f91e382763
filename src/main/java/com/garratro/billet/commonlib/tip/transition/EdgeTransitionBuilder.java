package com.garratro.billet.commonlib.tip.transition;

import android.view.animation.DecelerateInterpolator;

import com.garratro.billet.commonlib.tip.Transition;

/**
 * Builds the show transition of a rectangular target: the cut-out opens evenly to its edges.
 */
public class EdgeTransitionBuilder {
    private int duration = 300;

    public EdgeTransitionBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Transition build() {
        return new RevealTransition(0f, 1f, duration, new DecelerateInterpolator());
    }
}
