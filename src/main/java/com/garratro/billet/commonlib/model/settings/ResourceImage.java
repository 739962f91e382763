/*
 * Wraps a drawable resource named by a string. The drawable is resolved from the view's app
 * package the first time it is loaded, and the same Drawable is then reused for every later view.
 * loadLogo exposes this as a BrandingLogoProvider.
 */
package com.garratro.billet.commonlib.model.settings;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garratro.billet.commonlib.utils.ViewUtils;

public class ResourceImage implements BrandingLogoProvider {
    private String resourceName;

    private Drawable drawable = null;
    private boolean loaded = false;

    /**
     * Returns null for a null or empty name, so callers must check the result before use.
     */
    static ResourceImage create(String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            return null;
        }

        ResourceImage ri = new ResourceImage();
        ri.resourceName = resourceName;
        return ri;
    }

    public boolean loadInto(ImageView view) {
        // the drawable is looked up only once
        if (drawable == null && !loaded) {
            // Set before the lookup so that a failed or throwing lookup is not retried; later
            // calls then return false straight away.
            loaded = true;

            try {
                int id = view.getContext().getResources()
                        .getIdentifier(resourceName, "drawable",
                                view.getContext().getPackageName());

                drawable = ViewUtils.getDrawable(view.getContext(), id);
                if (drawable == null) {
                    return false;
                }
            }
            catch (Exception ex) {
                ViewUtils.logException(ex);

                return false;
            }
        }

        if (drawable == null) {
            return false;
        }

        view.setImageDrawable(drawable);
        return true;
    }

    @Override
    public boolean loadLogo(ImageView view) {
        return loadInto(view);
    }
}
