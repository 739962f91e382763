/*
 * Stand-in for Google Pay's com.google.android.gms.wallet (play-services-wallet), which no registry
 * serves; not the real thing, and no billing: it answers unpaid. Only what the app's Google Pay
 * code calls.
 */
package com.google.android.gms.wallet;

/** What to pay (amount, currency, accepted cards), as the Google Pay request JSON. */
public final class PaymentDataRequest {

    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
