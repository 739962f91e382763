package com.garratro.billet.clientv2;

import android.os.Bundle;

import com.garratro.billet.clientv2.di.ActionCallback;
import com.garratro.billet.commonlib.BaseFragment;

/**
 * The first screen MainFragment shows on a fresh start. It has no view of its own: once resumed it
 * asks its host, MainFragment as the ActionCallback, to open the first drawer entry's screen.
 */
public class HomeFragment extends BaseFragment {

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getParentFragment() instanceof ActionCallback) {
            ((ActionCallback) getParentFragment()).onActionTriggered();
        }
    }
}
