/*
 * Carries the order number and payment parameters of a Check3Ds0Result forward; the PaymentParams
 * object is shared by reference, not copied.
 */
package com.garratro.billet.commonlib.data;

import androidx.annotation.Keep;

@Keep
public class Confirm3Ds10Request {

    public String ordernumber;
    public Check3Ds0Result.PaymentParams paymentParams;

    public Confirm3Ds10Request(Check3Ds0Result result) {
        this.ordernumber = result.ordernumber;
        this.paymentParams = result.paymentParams;
    }
}
