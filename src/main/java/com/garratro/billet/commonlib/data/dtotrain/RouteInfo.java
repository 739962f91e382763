/*
 * Carries one stop on a leg's route: its id, the name resolved for a locale at construction, and a
 * short name. The locale is therefore not needed again after parcelling. Fields are public and can
 * be changed freely.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteInfo implements Parcelable {

    public String routeId;
    public String localizedName;
    public String shortName;

    protected RouteInfo(Parcel in) {
        routeId = in.readString();
        localizedName = in.readString();
        shortName = in.readString();
    }

    public RouteInfo(Route route, String locale) {
        routeId = route.id;
        localizedName = route.getLocalizedName(locale);
        shortName = route.shortName;
    }

    public static final Creator<RouteInfo> CREATOR = new Creator<RouteInfo>() {
        @Override
        public RouteInfo createFromParcel(Parcel in) {
            return new RouteInfo(in);
        }

        @Override
        public RouteInfo[] newArray(int size) {
            return new RouteInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor: id, localized name, short name.
        dest.writeString(routeId);
        dest.writeString(localizedName);
        dest.writeString(shortName);
    }
}
