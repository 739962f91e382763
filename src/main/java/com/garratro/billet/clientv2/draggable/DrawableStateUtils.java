/*
 * Clears a drawable's state set by assigning one shared empty array, ignoring null drawables.
 */
package com.garratro.billet.clientv2.draggable;

import android.graphics.drawable.Drawable;

public class DrawableStateUtils {
    private static final int[] EMPTY_STATE = new int[0];

    public static void resetState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(EMPTY_STATE);
        }
    }
}
