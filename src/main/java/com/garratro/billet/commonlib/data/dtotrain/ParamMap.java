/*
 * Holds three optional strings (dir, icon, kind) describing a Place and makes them Parcelable.
 * writeToParcel and the Parcel constructor handle the fields in the same order, and Place.isSeat
 * tests kind against "seat".
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class ParamMap implements Parcelable {
    public String dir;
    public String icon;
    public String kind;

    /**
     * Read order must match writeToParcel (dir, icon, kind), or the values land in the wrong
     * fields.
     */
    protected ParamMap(final Parcel in) {
        dir = in.readString();
        icon = in.readString();
        kind = in.readString();
    }

    public static final Creator<ParamMap> CREATOR = new Creator<ParamMap>() {
        @Override
        public ParamMap createFromParcel(final Parcel in) {
            return new ParamMap(in);
        }

        @Override
        public ParamMap[] newArray(final int size) {
            return new ParamMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(dir);
        dest.writeString(icon);
        dest.writeString(kind);
    }
}
