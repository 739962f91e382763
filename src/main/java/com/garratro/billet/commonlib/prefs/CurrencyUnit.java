/*
 * Maps a currency code to a unit that knows its number of minor-unit digits, and converts amounts
 * between major and minor units by powers of ten. forCode first asks java.util.Currency, building
 * a new unit on each call for ISO codes. Codes it rejects are checked against six fixed fuel
 * codes, which get two digits and one cached instance each; any other code throws
 * IllegalArgumentException. Display names live apart in a shared map filled by
 * registerDisplayName.
 */
package com.garratro.billet.commonlib.prefs;

import java.util.Currency;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CurrencyUnit {
    /**
     * Only fuel codes are cached here, so repeated lookups of a fuel code such as "DSL" return the
     * same object.
     */
    private static final ConcurrentMap<String, CurrencyUnit> extendedCache =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> displayNames = new ConcurrentHashMap<>();

    private final String code;
    private final int fractionDigits;
    private final boolean extended;

    private CurrencyUnit(int fractionDigits, String code, boolean extended) {
        this.code = code;
        // Currency.getDefaultFractionDigits gives -1 for pseudo-currencies such as XXX; the clamp
        // turns that into 0, so the conversion switches accept it.
        this.fractionDigits = Math.max(fractionDigits, 0);
        this.extended = extended;
    }

    public static synchronized void registerDisplayName(String code, String name) {
        displayNames.put(code, name);
    }

    public static synchronized CurrencyUnit forCode(String code) {
        try {
            Currency currency = Currency.getInstance(code);
            return new CurrencyUnit(
                    currency.getDefaultFractionDigits(),
                    currency.getCurrencyCode(),
                    false);
        } catch (IllegalArgumentException e) {
            // Not an ISO currency: fall back to the supported extended (fuel) codes
            CurrencyUnit unit = extendedCache.get(code);
            if (unit != null) return unit;
            switch (code) {
                case "DSL":
                case "LPG":
                case "92":
                case "95":
                case "95n":
                case "98n":
                    // All fuel codes use two fraction digits, like cents.
                    unit = new CurrencyUnit(2, code, true);
                    extendedCache.put(code, unit);
                    return unit;
                default:
                    throw new IllegalArgumentException("Invalid extended code: " + code);
            }
        }
    }

    public String getDisplayName() {
        String s = displayNames.get(code);
        return s != null ? s : code;
    }
    public int getFractionDigits() {
        return fractionDigits;
    }

    /**
     * Divides by ten to the power of fractionDigits, so with 2 digits 1250 becomes 12.5. Only
     * digit counts above 5 reach the throw, because the constructor already clamps negatives.
     */
    public double toMajorUnits(double amount) {
        int div;
        switch (fractionDigits) {
            case 0: div = 1; break;
            case 1: div = 10; break;
            case 2: div = 100; break;
            case 3: div = 1000; break;
            case 4: div = 10000; break;
            case 5: div = 100000; break;
            default:
                throw new IllegalStateException("Invalid fraction: " + fractionDigits + " for " + code);
        }
        return amount / (double) div;
    }
    /**
     * Inverse of toMajorUnits: with 2 digits 12.5 becomes 1250.0. The result stays a double and is
     * not rounded to a whole number.
     */
    public double toMinorUnits(double amount) {
        switch (fractionDigits) {
            case 0:
                return amount;
            case 1:
                return amount * (double) 10;
            case 2:
                return amount * (double) 100;
            case 3:
                return amount * (double) 1000;
            case 4:
                return amount * (double) 10000;
            case 5:
                return amount * (double) 100000;
            default:
                throw new IllegalStateException("Invalid fraction: " + fractionDigits + " for " + code);
        }
    }

    /**
     * Same lookup as forCode, including the exception for unknown codes.
     */
    public static CurrencyUnit fromCode(String code) {
        return forCode(code);
    }

    /** The ISO code (added for GooglePayClient, which names the currency to Google Pay). */
    public String getCode() {
        return code;
    }
}
