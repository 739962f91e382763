/*
 * Start by key, enable flag, stop and running check, mirroring ServiceControl under other names.
 */
package com.garratro.billet.clientv2.di;

public interface ServiceController {
    void startService(String key);

    void setServiceEnabled(boolean value);

    void stopService();

    boolean isRunning();


}
