package com.garratro.billet.commonlib.callback;

/**
 * Host of DelayedActionFragment (the start screen): the actions it runs after its delay.
 */
public interface ActionListener extends LocaleListener {
    void showWelcome();

    void openStartScreenAsync();
}
