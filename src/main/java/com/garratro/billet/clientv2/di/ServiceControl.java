/*
 * Starts a service by tag string, toggles enablement, reports running state and stops it.
 */
package com.garratro.billet.clientv2.di;

public interface ServiceControl {
    void startService(String tag);

    void setServiceEnabled(boolean enabled);

    boolean isRunning();

    void stop();

}
