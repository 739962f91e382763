/*
 * Immutable reference to a station that keeps its id and the name resolved for the locale at
 * construction. JourneyStep holds one for each end of a leg, and Journey exposes the first and
 * last of these.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

public class StationRef implements Parcelable {

    private final String localizedName;
    private final String stationId;

    protected StationRef(Parcel in) {
        localizedName = in.readString();
        stationId = in.readString();
    }

    public StationRef(String locale, Station station) {
        localizedName = station.getLocalizedName(locale);
        stationId = station.id;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public static final Creator<StationRef> CREATOR = new Creator<StationRef>() {
        @Override
        public StationRef createFromParcel(Parcel in) {
            return new StationRef(in);
        }

        @Override
        public StationRef[] newArray(int size) {
            return new StationRef[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, name then id, must match the parcel constructor.
        dest.writeString(localizedName);
        dest.writeString(stationId);
    }

    /**
     * Alias of getLocalizedName; no getter exposes stationId.
     */
    public String getName() {
        return getLocalizedName();
    }
}
