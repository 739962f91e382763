package com.garratro.billet.commonlib.interfaces;

/**
 * The activity's status banner and its messages with an optional action.
 */
public interface MessageHost {
    void updateMessage(boolean showMessage, String text);

    void showMessage(String text, Runnable action, String actionLabel);
}
