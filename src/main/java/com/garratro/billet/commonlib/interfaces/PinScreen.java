package com.garratro.billet.commonlib.interfaces;

import com.garratro.billet.commonlib.PinLoginFragment;

/**
 * The password login screen (PinLoginFragment): its mode and number.
 */
public interface PinScreen {
    PinLoginFragment.LoginMode getMode();

    String getPhone();
}
