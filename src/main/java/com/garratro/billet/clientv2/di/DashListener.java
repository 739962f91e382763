/*
 * Refresh, delete and edit callbacks keyed by a dash id; DashViewHolder invokes them.
 */
package com.garratro.billet.clientv2.di;

public interface DashListener {
    void onDashRefresh(long dataId);

    void onDashDelete(long dataId);

    void onDashEdit(long dataId);

}
