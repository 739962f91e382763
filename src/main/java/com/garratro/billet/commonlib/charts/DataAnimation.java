/*
 * Runs one 0-to-1 ValueAnimator per chart. Each frame's fraction goes to the chart's
 * animationDataUpdate, and the end callback calls animationDataFinished. The last animator started
 * for each chart is kept in a shared map, so the next start for that chart stops it first.
 */
package com.garratro.billet.commonlib.charts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import java.util.Map;
import java.util.WeakHashMap;

import lecho.lib.hellocharts.view.AbstractChartView;

/**
 * A chart's data animation (values moving to their targets) with a chosen interpolator, which
 * hellocharts' own startDataAnimation does not take.
 */
public final class DataAnimation {

    /**
     * Holds the animator last started for each chart, so the next start can find it and stop it.
     */
    private static final Map<AbstractChartView, ValueAnimator> RUNNING = new WeakHashMap<>();

    private DataAnimation() {
    }

    public static void start(final AbstractChartView chart, long duration, TimeInterpolator interpolator) {
        chart.cancelDataAnimation();
        ValueAnimator previous = RUNNING.remove(chart);
        if (previous != null) {
            // The listeners are removed before cancel because cancel also runs onAnimationEnd,
            // which would call animationDataFinished for the superseded run.
            previous.removeAllListeners();
            previous.removeAllUpdateListeners();
            previous.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(animation -> chart.animationDataUpdate((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The entry is removed only when it is still this animator; an entry a newer run
                // put in its place stays.
                if (RUNNING.get(chart) == animation) {
                    RUNNING.remove(chart);
                }
                chart.animationDataFinished();
            }
        });
        RUNNING.put(chart, animator);
        animator.start();
    }
}
