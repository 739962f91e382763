package com.garratro.billet.commonlib.interfaces;

import com.garratro.billet.commonlib.AuthFragment;

/**
 * A screen that confirms a phone number with an SMS code (AuthFragment): its mode and number.
 */
public interface AuthHost {
    AuthFragment.VerificationMode getMode();

    String getPhone();
}
