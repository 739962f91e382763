package com.garratro.billet.commonlib.callback;

import com.garratro.billet.commonlib.network.ApiException;
import com.garratro.billet.commonlib.tip.TipQueue;

/**
 * What every screen asks of its host, the activity or a parent fragment: API errors, the status
 * banner, a message with an optional action, and the tips overlay. BaseFragment finds its host by
 * this type and forwards the calls to it; every host contract of the screens extends it.
 */
public interface BaseFragmentListener {
    void onApiError(ApiException e);

    /**
     * Shows the status banner with the text, or hides it when show is false.
     */
    void setLockState(boolean show, String status);

    /**
     * Shows the message; with an action and its label, the message offers that action.
     */
    void confirmOperation(String message, Runnable action, String actionLabel);

    TipQueue getTipQueue();

    /**
     * The name the screens and dialogs call confirmOperation by.
     */
    default void showConfirmation(String message, Runnable action, String actionLabel) {
        confirmOperation(message, action, actionLabel);
    }
}
