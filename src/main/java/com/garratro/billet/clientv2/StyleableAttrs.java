package com.garratro.billet.clientv2;

import bg.dskmobile.citybydsk.R;

/**
 * The attribute sets of two clientv2 controls, for obtainStyledAttributes. Both controls read their
 * attributes by position (see attrs.xml).
 */
public final class StyleableAttrs {

    /** 0 label, 1 label colour, 2 label text size, 3 content text size. */
    public static final int[] LabeledTextView = R.styleable.LabeledTextView;
    /** 0 point type: 0 a stop, 1 the start point, 2 the end point. */
    public static final int[] PathStopEdit = R.styleable.PathStopEdit;
}
