/*
 * Top of the statistics tree parsed by Gson: four totals, pass count and the first-level child
 * nodes.
 */
package com.garratro.billet.clientv2.uzdash;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class Root {
    public BankCard bankCard;
    public ByCash byCash;
    public TransportCard transportCard;
    public Undefined undefined;
    public long passCount;
    public List<EventCountSet> eventCountSet;
}
