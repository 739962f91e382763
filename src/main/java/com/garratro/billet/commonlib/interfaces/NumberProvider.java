package com.garratro.billet.commonlib.interfaces;

/**
 * A screen that works on one phone number (SmsPasswordFragment).
 */
public interface NumberProvider {
    String getNumber();
}
