/*
 * Single boolean query, isActive, for callers needing an activity check.
 */
package com.garratro.billet.clientv2.di;

public interface RunningCheckable {
    boolean isActive();
}
