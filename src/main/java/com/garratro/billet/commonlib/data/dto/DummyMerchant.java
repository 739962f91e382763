/*
 * A stored merchant that holds only an id and a name, with no relations.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class DummyMerchant {
    public long id;
    public String name;

    public DummyMerchant() {
        this(null);
    }

    public DummyMerchant(String name) {
        this.name = name;
    }
}
