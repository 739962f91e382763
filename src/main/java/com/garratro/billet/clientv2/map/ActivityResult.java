package com.garratro.billet.clientv2.map;

import android.content.Intent;

/**
 * Carries a result code together with its result intent as one value.
 */
public class ActivityResult {

    private Intent intent;
    private int resultCode;

    public ActivityResult(int resultCode, Intent intent) {
        this.resultCode = resultCode;
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getResultCode() {
        return resultCode;
    }
}
