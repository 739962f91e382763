/*
 * Stand-in for Google Pay's com.google.android.gms.wallet (play-services-wallet), which no registry
 * serves; not the real thing, and no billing: it answers unpaid. Only what the app's Google Pay
 * code calls.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet {

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }

    /** Which Google Pay environment (WalletConstants.ENVIRONMENT_*) the client talks to. */
    public static final class WalletOptions {

        private final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {

            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
