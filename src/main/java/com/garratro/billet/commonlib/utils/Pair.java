package com.garratro.billet.commonlib.utils;

/**
 * Two values kept together: androidx's Pair, with the {@code of} factory some callers use.
 */
public class Pair<F, S> extends androidx.core.util.Pair<F, S> {
    public Pair(F first, S second) {
        super(first, second);
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }
}
