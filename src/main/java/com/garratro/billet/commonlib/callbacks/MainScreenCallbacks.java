package com.garratro.billet.commonlib.callbacks;

/**
 * Marks the activity that hosts the main screen. Its callers need no member of it.
 */
public interface MainScreenCallbacks {
}
