/*
 * Package-private ObjectBox entity for a bank card tied to an account id, holding the strings
 * expiry, panClear, panStarred, name and type. It implements Parcelable so it can be passed
 * between Android components. BankCardCursor reads it through its getters, and setId is the only
 * mutator, used to store the assigned id.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;

@Entity
final class BankCard implements Parcelable {

    private final static String TAG_TYPE_BANK_CARD = "bank_card";

    private long id;
    private long accountId;
    private String expiry;
    private String panClear;
    private String panStarred;
    private String name;
    private String type;

    public BankCard() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, accountId, then the five strings.
     * Changing one order without the other shifts every later field.
     */
    protected BankCard(Parcel in) {
        id = in.readLong();
        accountId = in.readLong();
        expiry = in.readString();
        panClear = in.readString();
        panStarred = in.readString();
        name = in.readString();
        type = in.readString();
    }

    public long getAccountId() {
        return accountId;
    }

    public String getExpiry() {
        return expiry;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPanClear() {
        return panClear;
    }

    public String getPanStarred() {
        return panStarred;
    }

    public String getType() {
        return type;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(accountId);
        dest.writeString(expiry);
        dest.writeString(panClear);
        dest.writeString(panStarred);
        dest.writeString(name);
        dest.writeString(type);
    }

    /**
     * Android uses this to rebuild a BankCard from a parcel through the protected constructor, and
     * to allocate typed arrays.
     */
    public static final Parcelable.Creator<BankCard> CREATOR = new Parcelable.Creator<BankCard>() {
        @Override
        public BankCard createFromParcel(Parcel in) {
            return new BankCard(in);
        }

        @Override
        public BankCard[] newArray(int size) {
            return new BankCard[size];
        }
    };

    public void setId(long id) {
        this.id = id;
    }
}
