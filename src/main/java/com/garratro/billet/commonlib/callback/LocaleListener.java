package com.garratro.billet.commonlib.callback;

/**
 * Host of LocaleFragment: the language is kept, go on to the country.
 */
public interface LocaleListener {
    void chooseCountry();
}
