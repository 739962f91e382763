package com.garratro.billet.commonlib.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A stack that keeps at most its capacity of items: a push onto a full stack drops the oldest.
 */
public class BoundedStack<T> {
    private final int capacity;
    private final Deque<T> items = new ArrayDeque<>();

    public BoundedStack(int capacity) {
        this.capacity = capacity;
    }

    public void push(T item) {
        items.push(item);
        if (items.size() > capacity) {
            items.removeLast();
        }
    }

    /** The newest item, removed; null when empty. */
    public T pop() {
        return items.pollFirst();
    }

    /** The newest item; null when empty. */
    public T peek() {
        return items.peekFirst();
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }
}
