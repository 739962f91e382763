package com.garratro.billet.commonlib.interfaces;

/**
 * Host of FingerprintPinFragment: a PIN was set for the number and password, the stored PIN or a
 * fingerprint unlocked the app, or a menu item asked to log in with the password or to switch user.
 */
public interface PinFragmentListener {
    void onLogin(String number, String password);

    void onFingerprintCancelled();

    void onSwitchUser();

    void openScreen(String login);
}
