/*
 * Declares one callback, onBackRequested, for a back request.
 */
package com.garratro.billet.clientv2.di;

public interface RefreshListener {
    void onBackRequested();
}
