/*
 * Callbacks keyed by account id for edit, delete and transfer, plus onName taking a string.
 */
package com.garratro.billet.clientv2.di;

public interface AccountMenuListener {
    void onEdit(long accountId);

    void onDelete(long accountId);

    void onName(String sender);
    void onTransfer(long accountId);
}
