/*
 * An immutable seat copied from a Place: availability, cost, top-left drawing position, id and
 * number. It is Parcelable so it can travel inside CoachSeats.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

public class TrainSeat implements Parcelable {
    private final boolean available;
    private final double cost;
    private final double topLeftX;
    private final double topLeftY;
    private final String seatId;
    private final String number;

    public TrainSeat(Place place) {
        // Boolean.TRUE.equals treats a null availability as unavailable, where unboxing it would
        // throw.
        this.available = Boolean.TRUE.equals(place.available);
        this.cost = place.cost;
        // place.topLeft must be non-null, or this line throws.
        this.topLeftX = place.topLeft.x;
        this.topLeftY = place.topLeft.y;
        this.seatId = place.id;
        this.number = place.number;
    }

    protected TrainSeat(Parcel in) {
        // Reads the fields in the same order writeToParcel writes them.
        available = in.readByte() != 0;
        cost = in.readDouble();
        topLeftX = in.readDouble();
        topLeftY = in.readDouble();
        seatId = in.readString();
        number = in.readString();
    }

    public static final Creator<TrainSeat> CREATOR = new Creator<TrainSeat>() {
        @Override
        public TrainSeat createFromParcel(Parcel in) {
            return new TrainSeat(in);
        }

        @Override
        public TrainSeat[] newArray(int size) {
            return new TrainSeat[size];
        }
    };

    public double getCost() {
        return cost;
    }

    public String getSeatId() {
        return seatId;
    }

    public String getNumber() {
        return number;
    }

    public double getTopLeftX() {
        return topLeftX;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getTopLeftY() {
        return topLeftY;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor's read order.
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeDouble(cost);
        dest.writeDouble(topLeftX);
        dest.writeDouble(topLeftY);
        dest.writeString(seatId);
        dest.writeString(number);
    }
}
