/*
 * Defines a single no-argument callback for reporting that an action happened.
 */
package com.garratro.billet.clientv2.di;

public interface ActionCallback {

    void onActionTriggered();
}
