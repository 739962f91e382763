/*
 * Lazily created, process-wide holder of the last parsed Root. UzcardDashFragment uses it to
 * redraw the dashboard from the cached data instead of reloading when its view is created again.
 */
package com.garratro.billet.clientv2.uzdash;

import java.util.List;

public class DashboardStore {
    private static DashboardStore instance = null;

    private Root root;
    List<EventCountSet> eventCountSets;

    public static DashboardStore getInstance() {
        if (instance == null) {
            instance = new DashboardStore();
        }

        return instance;
    }

    public Root getRoot() {
        return root;
    }

    public void setRoot(Root root) {
        this.root = root;
    }
}
