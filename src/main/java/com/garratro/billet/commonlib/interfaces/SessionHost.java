package com.garratro.billet.commonlib.interfaces;

/**
 * Stored credentials and the unlocked session; the host of the PIN screen.
 */
public interface SessionHost extends PinFragmentListener {
    void saveCredentials(String login, String packetPassword);

    void unlockApp();

    void showLogoutDialog();
}
