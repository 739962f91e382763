/*
 * Models one position in a coach, with its availability, cost, number, ParamMap and TopLeft, and
 * makes it Parcelable. The nullable Boolean and Double are each encoded with a leading byte so
 * that null survives a parcel round trip. isSeat uses the params kind, and ServicePoint filters
 * places with it.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Place implements Parcelable {
    public Boolean available;
    public Double cost;
    public String createdDate;
    public String id;
    public String number;
    public ParamMap params;
    public TopLeft topLeft;

    protected Place(final Parcel in) {
        // Tri-state byte written by writeToParcel: 0 means null, 1 means true, 2 means false. For
        // example, a read value of 2 sets available to false.
        byte tmpAvailable = in.readByte();
        available = tmpAvailable == 0 ? null : tmpAvailable == 1;
        // Presence byte: 0 means cost was null and no double follows; otherwise a double follows.
        if (in.readByte() == 0) {
            cost = null;
        } else {
            cost = in.readDouble();
        }
        createdDate = in.readString();
        id = in.readString();
        number = in.readString();
        params = in.readParcelable(ParamMap.class.getClassLoader());
        topLeft = in.readParcelable(TopLeft.class.getClassLoader());
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(final Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(final int size) {
            return new Place[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * False when params is null; "seat".equals also gives false when kind is null.
     */
    public boolean isSeat() {
        return params != null && "seat".equals(params.kind);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Nested conditional gives null → 0, true → 1, false → 2.
        dest.writeByte((byte)(available == null ? 0 : available ? 1 : 2));
        if (cost == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(cost);
        }
        dest.writeString(createdDate);
        dest.writeString(id);
        dest.writeString(number);
        dest.writeParcelable(params, flags);
        dest.writeParcelable(topLeft, flags);
    }
}
