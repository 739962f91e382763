/*
 * Models an account with a balance. AccountCursor stores it in ObjectBox, it travels between
 * Android components as a Parcelable, and it can be read from and written to JSON. fromJson parses
 * a string into a JSONObject, and fromJsonObject maps that object's keys onto the setters; toJson
 * writes a smaller object back. Equality and hashing go by id, while natural ordering goes by
 * name. getFormattedBalance resolves a CurrencyUnit for the currency code on first use and caches
 * it in currencyFormat.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

import io.objectbox.annotation.Entity;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class Account implements Comparable<Account>, Parcelable {

    private long id;
    private String name;
    private boolean valid;
    private boolean current;
    private double balance;
    private String currency;

    /**
     * Filled lazily by getFormattedBalance and not reset by setCurrency; AccountCursor.put does
     * not write it.
     */
    private CurrencyUnit currencyFormat = null;
    public Double limit;

    public Account() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. limit and currencyFormat
     * are not in the parcel, so a rebuilt Account has limit null.
     */
    protected Account(Parcel in) {
        id = in.readLong();
        name = in.readString();
        valid = in.readByte() != 0;
        current = in.readByte() != 0;
        balance = in.readDouble();
        currency = in.readString();
    }

    public static Account fromJson(String json) throws JSONException {
        if (json == null) {
            return null;
        }
        return fromJsonObject(new JSONObject(json));
    }

    /**
     * getString and getDouble throw JSONException when balanceCurrency, balance, name or id is
     * missing. status counts as valid only when it equals 1. id is a decimal string parsed with
     * Long.parseLong, which throws NumberFormatException for any other text.
     */
    public static Account fromJsonObject(JSONObject obj) throws JSONException {
        final Account acc = new Account();
        acc.setCurrency(obj.getString("balanceCurrency"));
        acc.setValid(obj.optInt("status", 0) == 1);
        acc.setCurrent(obj.optBoolean("current", false));
        acc.setBalance(obj.getDouble("balance"));
        acc.setName(obj.getString("name"));
        acc.setId(Long.parseLong(obj.getString("id")));
        return acc;
    }

    public void setValid(boolean status) {
        this.valid = status;
    }

    public String toJson() throws JSONException {
        final JSONObject ret = new JSONObject();
        ret.put("current", current);
        ret.put("name", name);
        ret.put("status", valid ? 1 : 0);
        return ret.toString();
    }

    /**
     * Requires a non-null currency on this account, since equals is called on it. For example, a
     * balance of 50.0 EUR covers 50.0 EUR but not 50.01 EUR or 50.0 USD.
     */
    public boolean hasBalanceInCurrency(double amount, String currency) {
        return this.balance >= amount && this.currency.equals(currency);
    }

    @Override
    public int compareTo(Account another) {
        // Null names sort first, and two null names compare equal. Otherwise String.compareTo
        // orders by UTF-16 code units, so "Zeta" comes before "alpha".
        if (another.getName() == null && this.getName() == null) {
            return 0;
        }
        if (another.getName() == null) {
            return 1;
        }
        if (this.getName() == null) {
            return -1;
        }
        return this.getName().compareTo(another.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Account && ((Account) obj).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int, consistent with equals on id. For example, id
        // 4294967297 XORed with its high half (1) gives 4294967296, which truncates to 0.
        return (int) (id ^ (id >>> 32));
    }

    public double getBalance() {
        return balance;
    }

    public String getFormattedBalance(){
        if (this.currencyFormat == null) {
            this.currencyFormat = CurrencyUnit.forCode(currency);
        }
        return DateFormatUtils.formatAmount(balance, currencyFormat.getFractionDigits(), currencyFormat.getDisplayName());
    }

    public String getCurrency() {
        return currency;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCurrent() {
        return current;
    }

    public boolean isValid() {
        return valid;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeByte((byte) (current ? 1 : 0));
        dest.writeDouble(balance);
        dest.writeString(currency);
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean canPay(double amount, String currency) {
        return hasBalanceInCurrency(amount, currency);
    }
}
