package com.garratro.billet.commonlib.control;

import android.view.View;

/**
 * A screen header whose action button goes back: HeaderActionButton with its action set.
 */
public class HeaderBar extends HeaderActionButton {
    public HeaderBar(View root, String title, Runnable onBack) {
        super(root, title);
        setAction(onBack);
    }
}
