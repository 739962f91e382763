/*
 * Carries a payment message string resource id and a three-state success flag (true, false, or
 * null for an intermediate state) from HceStateReceiver to the UI, either as an EventBus event or
 * as a Parcelable intent extra.
 */
package com.garratro.billet.clientv2.service;

import android.os.Parcel;
import android.os.Parcelable;

public class NfcPaymentResult implements Parcelable
{
    private int messageResId;

    private Boolean success;

    public static final Creator<NfcPaymentResult> CREATOR = new Creator<NfcPaymentResult>()
    {
        @Override
        public NfcPaymentResult createFromParcel(Parcel in)
        {
            return new NfcPaymentResult(in);
        }

        @Override
        public NfcPaymentResult[] newArray(int size)
        {
            return new NfcPaymentResult[size];
        }
    };

    public NfcPaymentResult(int resId, Boolean activate)
    {
        this.messageResId = resId;
        this.success = activate;
    }

    /**
     * Reads in the same order that writeToParcel writes, int then byte. Byte 0 gives null, 1 gives
     * true, and any other value gives false.
     */
    public NfcPaymentResult(Parcel in)
    {
        messageResId = in.readInt();
        byte value = in.readByte();
        success = value == 0 ? null : value == 1;
    }

    public int getMessageResId()
    {
        return messageResId;
    }

    public Boolean getSuccess()
    {
        return success;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(messageResId);
        // 0 — null, 1 — true, 2 — false
        parcel.writeByte((byte) (success == null ? 0 : success ? 1 : 2));
    }
}
