package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * Stop markers (the same art as the route planner's stop markers) and the icons of a stop's
 * info label.
 */
public final class MapIcons {

    public static final int markerDefault = R.mipmap.marker_stop_normal;
    public static final int markerPathStart = R.mipmap.marker_stop_a;
    public static final int markerPathEnd = R.mipmap.marker_stop_b;
    public static final int markerSelected = R.mipmap.marker_stop_selected;
    public static final int timeIcon = R.drawable.ic_time_24;
    public static final int pointerIcon = R.drawable.label_pointer;
}
