/*
 * Plain data holder for an order number, a URL, string payment parameters and an isParsed flag
 * that starts false.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
public class Check3dsResponse {
    public String ordernumber;
    public String url;
    public Map<String, String> paymentParams;
    public boolean isParsed = false;
}
