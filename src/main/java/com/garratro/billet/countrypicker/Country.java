package com.garratro.billet.countrypicker;

import androidx.annotation.NonNull;

/**
 * A country: ISO 3166 code, display name, international dial code ("+359") and flag image.
 * Two countries are equal when their codes are.
 */
public class Country {
    private final String code;
    private final String name;
    private final String dialCode;
    private final int flag;

    public Country(String code, String name, String dialCode, int flag) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public int getFlag() {
        return flag;
    }

    public int getFlagResId() {
        return flag;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Country && code.equals(((Country) other).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    /** What a plain list shows: the dial code and the name. */
    @NonNull
    @Override
    public String toString() {
        return dialCode + " " + name;
    }
}
