package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * Drawables of the password field, the vehicle markers of TransportItem and two dialog icons; and
 * those of TransportMarker: vehicle shapes (tinted from their alpha), the same with a heading
 * arrow, and the parts of the vehicle label.
 */
public final class IconRes {

    public static final int passwordVisibleIcon = R.drawable.ic_visibility;
    public static final int passwordHiddenIcon = R.drawable.ic_visibility_off;
    public static final int busIcon = R.drawable.marker_vehicle_default;
    public static final int otherIcon = R.drawable.marker_vehicle_other;
    public static final int ic_logout = R.drawable.ic_exit_black_24;
    public static final int ic_restore = R.drawable.ic_restore;

    public static final int defaultIcon = R.drawable.marker_vehicle_default;
    public static final int tramIcon = R.drawable.marker_vehicle_tram;
    public static final int trolleybusIcon = R.drawable.marker_vehicle_trolleybus;
    public static final int defaultArrowIcon = R.drawable.marker_arrow_default;
    public static final int tramArrowIcon = R.drawable.marker_arrow_tram;
    public static final int trolleybusArrowIcon = R.drawable.marker_arrow_trolleybus;
    public static final int labelArrowIcon = R.drawable.label_arrow;
    public static final int labelPointerIcon = R.drawable.label_pointer;
}
