/*
 * Holds one train journey as an ObjectBox entity that can also be passed between Android
 * components as a Parcelable. The Parcel constructor must read fields in the same order
 * writeToParcel writes them, with each Date carried as epoch milliseconds and 0 standing for null.
 * compareTo orders journeys by departure date. TicketsItemTravelCursor reads the getters when
 * storing one and writes the assigned id back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;

import java.util.Date;

@Entity
public class TicketsItemTravel implements Comparable<TicketsItemTravel>, Parcelable {
    /**
     * Starts at 0 and is overwritten with the id returned from the cursor's put.
     */
    private long id = 0;

    private String departureName;
    private String destinationName;
    private double amount;
    private String currency;
    private Date departureDate;
    private String trainType;
    private Date destinationDate;
    private String coachClass;    // класс
    private String profile; // профиль
    private String seatClass; // место
    private String trainNumber; // номер поезда
    /**
     * Read through getDepartureDateOnly, stored under the departureDateOnly property and carried
     * last in the Parcel.
     */
    private Date depatureDateOnly;

    @Override
    public int compareTo(TicketsItemTravel itemTravel) {
        // A null argument, or one without a departure date, returns 1 even when this journey has
        // no date either, so the argument sorts first.
        if (itemTravel == null || itemTravel.getDepartureDate() == null) {
            return 1;
        }
        // This undated journey sorts before a dated argument.
        if (this.getDepartureDate() == null) {
            return -1;
        }

        // Ascending by departure time: 1000 ms against 2000 ms gives Long.compare(1000, 2000) =
        // -1, so the earlier journey comes first.
        return Long.compare(this.getDepartureDate().getTime(), itemTravel.getDepartureDate().getTime());
    }

    public double getAmount() {
        return amount;
    }

    public String getCoachClass() {
        return coachClass;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public String getDepartureName() {
        return departureName;
    }

    public Date getDepartureDateOnly() {
        return depatureDateOnly;
    }

    public Date getDestinationDate() {
        return destinationDate;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public long getId() {
        return id;
    }

    public String getProfile() {
        return profile;
    }

    public String getSeatClass() {
        return seatClass;
    }

    public String getTrainNumber() {
        return trainNumber;
    }

    public String getTrainType() {
        return trainType;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Android uses this to rebuild journeys from a Parcel; newArray returns an array of nulls of
     * the given size.
     */
    public static final Creator<TicketsItemTravel> CREATOR = new Creator<TicketsItemTravel>() {
        @Override
        public TicketsItemTravel createFromParcel(Parcel in) {
            return new TicketsItemTravel(in);
        }

        @Override
        public TicketsItemTravel[] newArray(int size) {
            return new TicketsItemTravel[size];
        }
    };

    /**
     * Leaves id at 0, amount at 0.0 and every reference null.
     */
    public TicketsItemTravel() {

    }

    /**
     * Parcel values carry no names, so each read here must match the write at the same position;
     * moving one read shifts all later values into the wrong fields.
     */
    protected TicketsItemTravel(Parcel in) {
        this.id = in.readLong();
        this.departureName = in.readString();
        this.destinationName = in.readString();
        this.amount = in.readDouble();
        this.currency = in.readString();
        this.coachClass = in.readString();
        this.trainType = in.readString();
        this.profile = in.readString();
        this.seatClass = in.readString();
        // Reading 0 gives null, so a Date at exactly epoch millisecond 0 also comes back as null.
        long dateTimeMillis = in.readLong();
        this.departureDate = dateTimeMillis == 0 ? null : new Date(dateTimeMillis);
        dateTimeMillis = in.readLong();
        this.destinationDate = dateTimeMillis == 0 ? null : new Date(dateTimeMillis);
        this.trainNumber = in.readString();
        dateTimeMillis = in.readLong();
        this.depatureDateOnly = dateTimeMillis == 0 ? null : new Date(dateTimeMillis);
    }

    /**
     * Order must match the Parcel constructor: trainType, profile and seatClass sit between
     * coachClass and the dates, then trainNumber, and the date-only value comes last. Dates go as epoch milliseconds, with 0
     * for null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id travels too, so a copy rebuilt from the Parcel still refers to the same stored
        // record, or keeps 0 if it was never put.
        dest.writeLong(this.id);
        dest.writeString(this.departureName);
        dest.writeString(this.destinationName);
        dest.writeDouble(this.amount);
        dest.writeString(this.currency);
        dest.writeString(this.coachClass);
        dest.writeString(this.trainType);
        dest.writeString(this.profile);
        dest.writeString(this.seatClass);
        dest.writeLong(departureDate == null ? 0 : departureDate.getTime());
        dest.writeLong(destinationDate == null ? 0 : destinationDate.getTime());
        dest.writeString(this.trainNumber);
        dest.writeLong(depatureDateOnly == null ? 0 : depatureDateOnly.getTime());
    }
}
