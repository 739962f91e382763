/*
 * A stored transaction with links to a route, merchant, bus and clippie, plus a date, a cash flag,
 * an amount and a currency. The constructor builds all four link holders.
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.model.settings.ClientSettings;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.relation.ToOne;

import java.util.Date;

@Entity
public class DummyTransaction {

    transient BoxStore __boxStore;
    public long id;

    public ToOne<DummyRoute> route;
    public ToOne<DummyMerchant> merchant;

    public ToOne<DummyBus> bus;
    public ToOne<DummyClippie> clippie;

    public Date date = null;
    public boolean cash = false;
    public double amount = 0.0;
    /**
     * Field initializers run before the constructor body. Each new instance therefore starts with
     * whatever currency ClientSettings reports at that moment, until it is reassigned.
     */
    public String currency = ClientSettings.getInstance().getCurrency();

    public DummyTransaction() {
        this.route = new ToOne<>(this, DummyTransactionEntityInfo.routeRelation);
        this.merchant = new ToOne<>(this, DummyTransactionEntityInfo.merchantRelation);
        this.bus = new ToOne<>(this, DummyTransactionEntityInfo.busRelation);
        this.clippie = new ToOne<>(this, DummyTransactionEntityInfo.clippieRelation);
    }
}
