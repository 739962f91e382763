package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * Top-left corner of a place on the coach plan. Parcel order is x, then y, each as a presence
 * byte followed by the value when present.
 */
@Keep
public class TopLeft implements Parcelable {
    public Double x;
    public Double y;

    protected TopLeft(final Parcel in) {
        x = in.readByte() == 0 ? null : in.readDouble();
        y = in.readByte() == 0 ? null : in.readDouble();
    }

    public static final Creator<TopLeft> CREATOR = new Creator<TopLeft>() {
        @Override
        public TopLeft createFromParcel(final Parcel in) {
            return new TopLeft(in);
        }

        @Override
        public TopLeft[] newArray(final int size) {
            return new TopLeft[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        writeDouble(dest, x);
        writeDouble(dest, y);
    }

    private static void writeDouble(final Parcel dest, final Double value) {
        dest.writeByte((byte) (value == null ? 0 : 1));
        if (value != null) {
            dest.writeDouble(value);
        }
    }
}
