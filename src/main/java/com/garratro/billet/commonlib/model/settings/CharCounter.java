/*
 * Counts how often a single-character symbol occurs in two texts, and keeps each text with its
 * count for reading through the getters.
 */
package com.garratro.billet.commonlib.model.settings;

import android.text.TextUtils;

public class CharCounter {
    private String symbol = null;

    private String firstText = null;
    private int firstCount = 0;

    private String secondText = null;
    private int secondCount = 0;

    static CharCounter create(String firstText, String secondText, String symbol) {
        CharCounter counter = new CharCounter();

        // A null, empty or multi-character symbol gives a counter whose symbol and texts are null
        // and whose counts are both zero.
        if (TextUtils.isEmpty(symbol) || symbol.length() != 1) {
            return counter;
        }
        counter.symbol = symbol;

        // counts are the number of occurrences of the symbol in each text
        if (!TextUtils.isEmpty(firstText)) {
            counter.firstText = firstText;
            // Removing every occurrence and comparing lengths gives the count: for "##-##" and "#"
            // that is 5 minus 1, so 4. An empty text stays null with a count of 0.
            counter.firstCount = firstText.length() - firstText.replace(symbol, "").length();
        }
        if (!TextUtils.isEmpty(secondText)) {
            counter.secondText = secondText;
            counter.secondCount = secondText.length() - secondText.replace(symbol, "").length();
        }

        return counter;
    }


    public int getSecondCount() {
        return secondCount;
    }

    public String getSecondText() {
        return secondText;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getFirstCount() {
        return firstCount;
    }

    public String getFirstText() {
        return firstText;
    }
}
