/*
 * Stand-in for Google Pay's com.google.android.gms.wallet (play-services-wallet), which no registry
 * serves; not the real thing, and no billing: it answers unpaid. Only what the app's Google Pay
 * code calls.
 */
package com.google.android.gms.wallet;

/** A completed payment (loadPaymentData's result); the app reads nothing from it. */
public final class PaymentData {

    PaymentData() {
    }
}
