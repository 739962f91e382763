/*
 * Holds a passenger's personal and contact details, stored in ObjectBox and passed between
 * components as a Parcelable. The public seat and price fields, and their seatBack and priceBack
 * counterparts, travel in the parcel after the personal data.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;

@Entity
public class TicketsBusPerson implements Parcelable {
    /**
     * Creates people through the parcel constructor, which reads fields in the order writeToParcel
     * writes them.
     */
    public static final Creator<TicketsBusPerson> CREATOR = new Creator<TicketsBusPerson>() {
        @Override
        public TicketsBusPerson createFromParcel(Parcel in) {
            return new TicketsBusPerson(in);
        }

        @Override
        public TicketsBusPerson[] newArray(int size) {
            return new TicketsBusPerson[size];
        }
    };
    /**
     * These four start as an empty string and 0 and are written to the parcel after ownerPerson.
     */
    public String seat = "";
    public double price = 0;
    public String seatBack = "";
    public double priceBack = 0;
    /**
     * selected is not part of the parcel, so a copy read from one starts as false.
     */
    public boolean selected;
    private long id;
    private String nameFirst;
    private String nameMiddle;
    private String nameLast;
    private String gender;
    private String idType;
    private String idNumber;
    private String phoneMobile;
    private String email;
    private String address;
    private String birthday;
    private boolean ownerPerson;

    public TicketsBusPerson() {
    }

    /**
     * Mirrors writeToParcel field by field. ownerPerson travels as one byte, and any non-zero
     * value reads back as true.
     */
    protected TicketsBusPerson(Parcel in) {
        id = in.readLong();
        nameFirst = in.readString();
        nameMiddle = in.readString();
        nameLast = in.readString();
        gender = in.readString();
        idType = in.readString();
        idNumber = in.readString();
        phoneMobile = in.readString();
        email = in.readString();
        address = in.readString();
        birthday = in.readString();
        ownerPerson = in.readByte() != 0;
        seat = in.readString();
        price = in.readDouble();
        seatBack = in.readString();
        priceBack = in.readDouble();
    }

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getIdType() {
        return idType;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public String getNameLast() {
        return nameLast;
    }

    public String getNameMiddle() {
        return nameMiddle;
    }

    public String getPhoneMobile() {
        return phoneMobile;
    }

    public boolean isOwnerPerson() {
        return ownerPerson;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor exactly, because a Parcel carries no field
        // names. Inserting or moving one write shifts every later read.
        dest.writeLong(id);
        dest.writeString(nameFirst);
        dest.writeString(nameMiddle);
        dest.writeString(nameLast);
        dest.writeString(gender);
        dest.writeString(idType);
        dest.writeString(idNumber);
        dest.writeString(phoneMobile);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(birthday);
        dest.writeByte((byte) (ownerPerson ? 1 : 0));
        dest.writeString(seat);
        dest.writeDouble(price);
        dest.writeString(seatBack);
        dest.writeDouble(priceBack);
    }
}
