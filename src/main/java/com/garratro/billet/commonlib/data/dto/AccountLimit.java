/*
 * ObjectBox entity holding a limit value for the account whose id is in accountId, plus a notified
 * flag; AccountLimitCursor stores all four fields.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class AccountLimit {

    public long id;
    public long accountId;
    public double limit;
    public boolean notified;

    public AccountLimit(long id, long accountId, double limit, boolean notified) {
        this.id = id;
        this.accountId = accountId;
        this.limit = limit;
        this.notified = notified;
    }
}
