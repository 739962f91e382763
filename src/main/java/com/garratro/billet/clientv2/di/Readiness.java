/*
 * Single boolean query reporting whether the implementer is ready.
 */
package com.garratro.billet.clientv2.di;

public interface Readiness {
    boolean isReady();
}
