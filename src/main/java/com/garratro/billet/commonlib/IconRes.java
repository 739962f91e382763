package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * Drawables of the password field, the vehicle markers of TransportItem and two dialog icons.
 */
public final class IconRes {

    public static final int passwordVisibleIcon = R.drawable.ic_visibility;
    public static final int passwordHiddenIcon = R.drawable.ic_visibility_off;
    public static final int busIcon = R.drawable.marker_vehicle_default;
    public static final int otherIcon = R.drawable.marker_vehicle_other;
    public static final int ic_logout = R.drawable.ic_exit_black_24;
    public static final int ic_restore = R.drawable.ic_restore;
}
