/*
 * One leg of a trip: dates, route points, the Train with its coaches, offsets, duration, price and
 * passengers, all Parcelable except the from and to stations. The nullable Longs use a presence
 * byte before the value, and the read and write orders must mirror each other field by field. The
 * helper methods turn routes into RouteInfo objects or id lists and pass coach questions straight
 * to train.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Step implements Parcelable {
    public String finishDate;
    public String fromDate;
    public List<Route> route;
    public Long sequenceNumber;
    public Long totalDistance;
    public Train train;
    public String workOrderId;
    public int totalOffsetStart;
    public int totalOffsetFinish;
    public int duration;
    public long startingPrice;
    public List<TrainPerson> persons;
    public boolean isBack;
    /**
     * from and to are neither written nor read by the parcel code, so a Step rebuilt from a Parcel
     * has both null.
     */
    public Station from;
    public Station to;

    protected Step(final Parcel in) {
        finishDate = in.readString();
        fromDate = in.readString();
        route = in.createTypedArrayList(Route.CREATOR);
        // Each nullable Long is preceded by a byte: 0 means null, anything else means a long
        // follows.
        if (in.readByte() == 0) {
            sequenceNumber = null;
        } else {
            sequenceNumber = in.readLong();
        }
        if (in.readByte() == 0) {
            totalDistance = null;
        } else {
            totalDistance = in.readLong();
        }
        train = in.readParcelable(Train.class.getClassLoader());
        workOrderId = in.readString();
        totalOffsetStart = in.readInt();
        totalOffsetFinish = in.readInt();
        duration = in.readInt();
        startingPrice = in.readLong();
        persons = in.createTypedArrayList(TrainPerson.CREATOR);
        // Matches the 1/0 byte written for isBack; any other byte reads as false.
        isBack = in.readByte() == 1;
    }

    public static final Creator<Step> CREATOR = new Creator<Step>() {
        @Override
        public Step createFromParcel(final Parcel in) {
            return new Step(in);
        }

        @Override
        public Step[] newArray(final int size) {
            return new Step[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds one RouteInfo per route entry in list order, passing the language along. Requires
     * route to be non-null.
     */
    public List<RouteInfo> getStepStations(final String language) {
        List<RouteInfo> result = new ArrayList<>();
        for (Route r : route) {
            result.add(new RouteInfo(r, language));
        }
        return result;
    }

    /**
     * Collects the Route ids in route order, for example routes with ids A, B, C give [A, B, C].
     */
    public List<String> getTripPoints() {
        List<String> tripPoints = new ArrayList<>();
        for (Route r : route) {
            tripPoints.add(r.id);
        }
        return tripPoints;
    }

    /**
     * These three methods delegate to train and require it to be non-null.
     */
    public List<ServicePoint> getUnlimitedCoaches() {
        return train.getUnlimitedCoaches();
    }

    public boolean hasSeated() {
        return train.hasSeated();
    }

    public boolean hasUnlimited() {
        return train.hasUnlimited();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(finishDate);
        dest.writeString(fromDate);
        dest.writeTypedList(route);
        if (sequenceNumber == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(sequenceNumber);
        }
        if (totalDistance == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(totalDistance);
        }
        dest.writeParcelable(train, flags);
        dest.writeString(workOrderId);
        dest.writeInt(totalOffsetStart);
        dest.writeInt(totalOffsetFinish);
        dest.writeInt(duration);
        dest.writeLong(startingPrice);
        dest.writeTypedList(persons);
        dest.writeByte((byte) (isBack ? 1 : 0));
    }
}
