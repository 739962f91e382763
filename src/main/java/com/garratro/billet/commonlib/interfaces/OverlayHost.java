package com.garratro.billet.commonlib.interfaces;

import com.garratro.billet.commonlib.tip.TipQueue;

/**
 * The activity's tips overlay.
 */
public interface OverlayHost {
    TipQueue getOverlay();
}
