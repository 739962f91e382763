package com.garratro.billet.countrypicker.listeners;

import com.garratro.billet.countrypicker.Country;

/**
 * Receives the country picked in the country dialog.
 */
public interface CountrySelectListener {
    void onSelect(Country country);
}
