package com.garratro.billet.commonlib.model.settings;

import android.widget.ImageView;

/**
 * Puts the configured brand logo into a card view; false when there is none to show.
 */
public interface BrandingLogoProvider {
    boolean loadLogo(ImageView view);
}
