/*
 * Lets callers toggle the drawer's enabled state and obtain the ActivityMain instance.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.clientv2.ActivityMain;

public interface MainActivityHolder {

    void setDrawerEnabled(boolean enabled);

    ActivityMain getActivityMain();

}
