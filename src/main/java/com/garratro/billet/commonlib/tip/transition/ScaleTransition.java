package com.garratro.billet.commonlib.tip.transition;

import android.view.animation.AccelerateInterpolator;

/**
 * Hide transition of a round target: the cut-out shrinks shut.
 */
public class ScaleTransition extends RevealTransition {
    public ScaleTransition() {
        super(1f, 0f, 250, new AccelerateInterpolator());
    }
}
