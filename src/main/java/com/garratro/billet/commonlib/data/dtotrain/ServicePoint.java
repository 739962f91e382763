/*
 * Models one coach of a train: its places, cost, coach class and work order id, all Parcelable. A
 * seated coach is decided by a chain of checks: ServicePoint.hasSeats defers to
 * CoachClass.hasSeats, which defers to Params.hasSeats, and a null at any level counts as seated.
 * Train uses hasSeats to split coaches into seated and unlimited ones. The place helpers look
 * seats up by number or list the free ones.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class ServicePoint implements Parcelable {
    public Long id;
    public String name;
    public List<Place> places;
    public int cost;
    public CoachClass coachClass;
    public String workOrderId;

    /**
     * No-arg constructor for building an instance directly; every field stays at its default.
     */
    public ServicePoint() {

    }

    protected ServicePoint(final Parcel in) {
        // A null Parcel returns with every field left at its default: null id, null places, zero
        // cost.
        if (in == null) return;
        // Presence byte written by writeToParcel: 0 means id was null; otherwise a long follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        name = in.readString();
        // Rebuilds the list through Place.CREATOR, matching writeTypedList in writeToParcel.
        places = in.createTypedArrayList(Place.CREATOR);
        cost = in.readInt();
        coachClass = in.readParcelable(CoachClass.class.getClassLoader());
        workOrderId = in.readString();
    }

    public static final Creator<ServicePoint> CREATOR = new Creator<ServicePoint>() {
        @Override
        public ServicePoint createFromParcel(final Parcel in) {
            return new ServicePoint(in);
        }

        @Override
        public ServicePoint[] newArray(final int size) {
            return new ServicePoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keeps a place only when available is exactly Boolean.TRUE (null or false are skipped) and
     * isSeat holds, and returns the numbers in list order. Requires places to be non-null.
     */
    public List<String> getAvailableSeatNames() {
        List<String> seats = new ArrayList<>();
        for (Place seat : places) {
            if (Boolean.TRUE.equals(seat.available) && seat.isSeat()) {
                seats.add(seat.number);
            }
        }
        return seats;
    }

    /**
     * Linear search returning the first place whose number equals the argument, or null when none
     * does. Each place's number is the receiver of equals, and a null argument matches nothing.
     */
    public Place getPlace(final String number) {
        Place result = null;
        for (Place place : places) {
            if (place.number.equals(number)) {
                result = place;
                break;
            }
        }
        return result;
    }

    /**
     * A coach with no coach class counts as seated.
     */
    public boolean hasSeats() {
        return coachClass == null || coachClass.hasSeats();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(name);
        dest.writeTypedList(places);
        dest.writeInt(cost);
        dest.writeParcelable(coachClass, flags);
        dest.writeString(workOrderId);
    }

    @Keep
    public static class CoachClass implements Parcelable {
        public String id;
        public String shortName;
        public String name;
        public Params params;
        public Localization localizationMap;

        /**
         * Cache for getLocalizedName. It is not written to the parcel, so it starts empty after
         * unparcelling.
         */
        private String localizedName;

        protected CoachClass(final Parcel in) {
            id = in.readString();
            shortName = in.readString();
            name = in.readString();
            params = in.readParcelable(Params.class.getClassLoader());
            localizationMap = in.readParcelable(Localization.class.getClassLoader());
        }

        public static final Creator<CoachClass> CREATOR = new Creator<CoachClass>() {
            @Override
            public CoachClass createFromParcel(final Parcel in) {
                return new CoachClass(in);
            }

            @Override
            public CoachClass[] newArray(final int size) {
                return new CoachClass[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The first call fixes the result for all later calls, whatever language they pass. For
         * example, a first call with "en" caches name, so a later "ar" call still returns name.
         * The cache is refilled only while the chosen value is null.
         */
        public String getLocalizedName(final String language) {
            if (localizedName == null) {
                String localizedName;
                if ("ar".equals(language) && localizationMap != null && localizationMap.ar != null) {
                    localizedName = localizationMap.ar;
                } else {
                    localizedName = name;
                }
                this.localizedName = localizedName;
            }
            return localizedName;
        }

        public boolean hasSeats() {
            // Missing params counts as seated, as in ServicePoint.hasSeats.
            return params == null || params.hasSeats();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(id);
            dest.writeString(shortName);
            dest.writeString(name);
            dest.writeParcelable(params, flags);
            dest.writeParcelable(localizationMap, flags);
        }

        @Keep
        public static class Params implements Parcelable {
            public String code;
            public String no_seats;

            protected Params(final Parcel in) {
                code = in.readString();
                no_seats = in.readString();
            }

            public static final Creator<Params> CREATOR = new Creator<Params>() {
                @Override
                public Params createFromParcel(final Parcel in) {
                    return new Params(in);
                }

                @Override
                public Params[] newArray(final int size) {
                    return new Params[size];
                }
            };

            public boolean hasSeats() {
                // Only the exact string "true" marks a coach as unseated. Null, "false" or "TRUE"
                // all count as seated.
                return !"true".equals(no_seats);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(final Parcel dest, final int flags) {
                dest.writeString(code);
                dest.writeString(no_seats);
            }
        }
    }
}
