package com.garratro.billet.commonlib.interfaces;

import com.garratro.billet.commonlib.PhoneEntryFragment;

/**
 * The phone entry screen: which mode it was opened in.
 */
public interface ModeHost {
    PhoneEntryFragment.Mode getMode();
}
