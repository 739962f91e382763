package com.garratro.billet.commonlib.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Small text helpers of the tag cards.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static void log(String message) {
        ViewUtils.log(message);
    }

    /** The text cut into pieces of size characters; the last may be shorter. Empty for null. */
    public static List<String> splitIntoChunks(String text, int size) {
        List<String> chunks = new ArrayList<>();
        if (text == null) {
            return chunks;
        }
        for (int i = 0; i < text.length(); i += size) {
            chunks.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return chunks;
    }
}
