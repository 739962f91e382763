/*
 * Paid count, paid sum and not-paid count filled by Gson; @Keep preserves the field names.
 */
package com.garratro.billet.clientv2.uzdash;

import androidx.annotation.Keep;

@Keep
public class Undefined {
    public long paidCount;
    public long paidSum;
    public long notPaidCount;
}
