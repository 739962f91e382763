package com.garratro.billet.commonlib.tip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides definitions for how {@code Tip} tooltip
 * content is defined and created.
 */
public abstract class TipContent {

    /**
     * Called each time the {@code Tip} layout is laid out.
     */
    public void refresh() {
        // no-op
    }

    /**
     * Creates the view for the content of the {@code Tip} tooltip.
     *
     * @param context context to provide resources and utilities
     * @param owner   the {@code Tip} showing the content
     * @param parent  the {@code ViewGroup} that will host the content
     * @return the {@code View} instance created
     */
    public abstract View createView(Context context, Tip owner,
                                    ViewGroup parent);

}
