/*
 * Describes a route point with names, an optional Localization, numeric type and seqno, an active
 * flag and a params string, and makes it Parcelable. Step keeps a list of these, reads their ids
 * as trip points, and getLocalizedName picks the display name.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Route implements Parcelable {
    public Localization localizationMap;
    public String id;
    public String name;
    public String shortName;
    public int type;
    public int seqno;
    public boolean active;
    public String params;

    protected Route(final Parcel in) {
        localizationMap = in.readParcelable(Localization.class.getClassLoader());
        id = in.readString();
        name = in.readString();
        shortName = in.readString();
        type = in.readInt();
        seqno = in.readInt();
        // The writer stores 1 for true and 0 for false, so any other byte reads as false.
        active = in.readByte() == 1;
        params = in.readString();
    }

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(final Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(final int size) {
            return new Route[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns localizationMap.ar only when language is exactly "ar" and that value is non-null;
     * otherwise it returns name. For example, "ar" with a null localizationMap gives name, and
     * "en" always gives name, because the en field is never consulted. Nothing is cached here,
     * unlike Station and CoachClass.
     */
    public String getLocalizedName(final String language) {
        String result;
        if ("ar".equals(language) && localizationMap != null && localizationMap.ar != null) {
            result = localizationMap.ar;
        } else {
            result = name;
        }
        return result;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field order here defines the parcel layout that the Parcel constructor reads back.
        dest.writeParcelable(localizationMap, flags);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeInt(type);
        dest.writeInt(seqno);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(params);
    }
}
