package com.garratro.billet.commonlib.listeners;

/**
 * Host of CountrySelectFragment: the country (and city) chosen there is stored; go on.
 */
public interface CountryHost {
    void onCountryConfirmed(String countryName);
}
