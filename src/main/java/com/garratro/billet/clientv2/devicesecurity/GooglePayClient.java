package com.garratro.billet.clientv2.devicesecurity;

import android.app.Activity;

import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Google Pay for top-ups and fare purchases: builds the payments client and opens the payment
 * sheet for an amount. The outcome reaches the activity's onActivityResult under REQUEST_CODE.
 */
public final class GooglePayClient {

    /** The request code ActivityMain forwards to the current screen. */
    public static final int REQUEST_CODE = 991;

    private GooglePayClient() {
    }

    public static PaymentsClient createPaymentsClient(Activity activity) {
        Wallet.WalletOptions options = new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .build();
        return Wallet.getPaymentsClient(activity, options);
    }

    /**
     * The amount is in major units (e.g. 12.5 leva) and is sent with the currency's own number of
     * fraction digits.
     */
    public static void requestPayment(Activity activity, PaymentsClient client, double amount, CurrencyUnit currency) {
        String price = BigDecimal.valueOf(amount)
                .setScale(currency.getFractionDigits(), RoundingMode.HALF_UP)
                .toPlainString();
        PaymentDataRequest request = PaymentDataRequest.fromJson(buildRequest(price, currency.getCode()).toString());
        AutoResolveHelper.resolveTask(client.loadPaymentData(request), activity, REQUEST_CODE);
    }

    private static JSONObject buildRequest(String price, String currencyCode) {
        try {
            JSONObject card = new JSONObject()
                    .put("type", "CARD")
                    .put("parameters", new JSONObject()
                            .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                            .put("allowedCardNetworks", new JSONArray().put("MASTERCARD").put("VISA")));
            return new JSONObject()
                    .put("apiVersion", 2)
                    .put("apiVersionMinor", 0)
                    .put("allowedPaymentMethods", new JSONArray().put(card))
                    .put("transactionInfo", new JSONObject()
                            .put("totalPrice", price)
                            .put("totalPriceStatus", "FINAL")
                            .put("currencyCode", currencyCode));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
