package com.garratro.billet.commonlib.listeners;

/**
 * Host of AssetPageFragment: the licence pages were accepted. The code is the one the page was
 * created with.
 */
public interface PagesHost {
    void onAccepted(String code);
}
