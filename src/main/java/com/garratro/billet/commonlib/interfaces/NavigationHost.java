package com.garratro.billet.commonlib.interfaces;

import com.garratro.billet.commonlib.callback.ActionListener;
import com.garratro.billet.commonlib.listeners.CountryHost;
import com.garratro.billet.commonlib.listeners.PagesHost;

/**
 * The sign-up and sign-in screens' way through the activity: language, country, licence pages,
 * phone number, SMS code, password and PIN. It is the host of the start, language, country and
 * licence screens.
 */
public interface NavigationHost extends ActionListener, CountryHost, PagesHost {
    void checkNumber(String number);

    void acceptLicense(String number);

    void openPasswordChange(String phoneNumber);

    void openAuthScreen(String phoneNumber, String password);

    void resetPin(String phoneNumber);

    void promptRestore(String phoneNumber);
}
