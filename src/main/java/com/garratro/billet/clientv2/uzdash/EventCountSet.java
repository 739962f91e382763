/*
 * Tree node parsed by Gson: object identity fields, the same four totals and pass count as Root,
 * and child nodes in eventCountSet.
 */
package com.garratro.billet.clientv2.uzdash;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class EventCountSet {
    public String objectType;
    public long objectId;
    public String objectName;
    public String objectParam;
    public BankCard bankCard;
    public ByCash byCash;
    public TransportCard transportCard;
    public Undefined undefined;
    public long passCount;
    public List<EventCountSet> eventCountSet;
}
