package com.garratro.billet.clientv2.map;

import android.content.Intent;

/**
 * Carries a request code together with its result intent as one value.
 */
public class ActivityResult {

    private Intent intent;
    private int requestCode;

    public ActivityResult(int requestCode, Intent intent) {
        this.requestCode = requestCode;
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
