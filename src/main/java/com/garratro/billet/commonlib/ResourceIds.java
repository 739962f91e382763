package com.garratro.billet.commonlib;

public final class ResourceIds {

    public static final int resourceId;

    static {
        // Assigned in a static block, so callers read this field at run time rather than inlining
        // a constant.
        resourceId = 2131886331;
    }

    /** The dialog theme of AmountInputDialog and ConnectionSettingsDialog. */
    public static final int dialogTheme = resourceId;
}
