/*
 * Station with an id, a name and an optional Localization, whose getLocalizedName chooses and
 * caches a display name. Unlike the other localized types it is not Parcelable.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

@Keep
public class Station {
    public String id;
    public String name;
    public Localization localizationMap;
    private String localizedName;

    /**
     * Same rule as Route, but the first result is cached. A later call with another language
     * returns the cached name unless that name was null.
     */
    public String getLocalizedName(final String language) {
        if (localizedName == null) {
            String localizedName;
            if ("ar".equals(language) && localizationMap != null && localizationMap.ar != null) {
                localizedName = localizationMap.ar;
            } else {
                localizedName = name;
            }
            this.localizedName = localizedName;
        }
        return localizedName;
    }
}
