/*
 * Two callbacks: one clears, the other receives a description string.
 */
package com.garratro.billet.clientv2.di;

public interface TextCallbacks {
    void onClear();

    void onText(String description);
}
