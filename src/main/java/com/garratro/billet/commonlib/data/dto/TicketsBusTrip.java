/*
 * Holds one bus trip as an ObjectBox entity that can also be passed between Android components as
 * a Parcelable. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order, with each Date carried as epoch milliseconds and 0 standing for null. compareTo orders
 * trips by departure date. TicketsBusTripCursor reads the getters when storing a trip and writes
 * the assigned id back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;

import java.util.Date;

@Entity
public class TicketsBusTrip implements Comparable<TicketsBusTrip>, Parcelable {
    /**
     * Starts at 0 and is replaced by the id returned from the cursor's put, which passes this
     * value as the key and then calls setId.
     */
    private long id = 0;
    
    private String departureName;
    private String destinationName;
    private double amount;
    private String currency;
    private Date departureDate;
    private Date destinationDate;
    private String coachClass;    // класс
    private String seatClass; // место
    private String busNumber;
    private Date departureDateOnly;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel values carry no names,
     * so reordering either side shifts every later value into the wrong field.
     */
    protected TicketsBusTrip(Parcel in) {
        this.id = in.readLong();
        this.departureName = in.readString();
        this.destinationName = in.readString();
        this.amount = in.readDouble();
        this.currency = in.readString();
        this.coachClass = in.readString();
        this.seatClass = in.readString();
        // A 0 read here means the date was null when written, so a Date holding exactly epoch
        // millisecond 0 also comes back as null.
        long dateTimeMillis = in.readLong();
        this.departureDate = dateTimeMillis == 0 ? null : new Date(dateTimeMillis);
        dateTimeMillis = in.readLong();
        this.destinationDate = dateTimeMillis == 0 ? null : new Date(dateTimeMillis);
        this.busNumber = in.readString();
        dateTimeMillis = in.readLong();
        this.departureDateOnly = dateTimeMillis == 0 ? null : new Date(dateTimeMillis);
    }

    /**
     * Lets Android rebuild trips from a Parcel; newArray only allocates an array of nulls of the
     * requested size.
     */
    public static final Creator<TicketsBusTrip> CREATOR = new Creator<TicketsBusTrip>() {
        @Override
        public TicketsBusTrip createFromParcel(Parcel in) {
            return new TicketsBusTrip(in);
        }

        @Override
        public TicketsBusTrip[] newArray(int size) {
            return new TicketsBusTrip[size];
        }
    };

    /**
     * Leaves every field at its default: id 0, amount 0.0 and all references null.
     */
    public TicketsBusTrip() {

    }

    /**
     * Ascending by departure date, with trips that have no departure date first. A null argument
     * returns 1 so this trip sorts after it.
     */
    @Override
    public int compareTo(TicketsBusTrip trip) {
        if (trip == null) {
            return 1;
        }
        // Two trips without a departure date compare as equal (0); otherwise this dated trip sorts
        // after the undated argument.
        if (trip.getDepartureDate() == null) {
            return this.getDepartureDate() == null ? 0 : 1;
        }
        // This undated trip sorts before a dated argument.
        if (this.getDepartureDate() == null) {
            return -1;
        }

        // Example: departures at 1000 ms and 2000 ms give Long.compare(1000, 2000) = -1, so this
        // trip comes first; Long.compare avoids the overflow that subtracting the millis into an
        // int could cause.
        return Long.compare(this.getDepartureDate().getTime(), trip.getDepartureDate().getTime());
    }

    public double getAmount() {
        return amount;
    }

    public String getBusNumber() {
        return busNumber;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getCoachClass() {
        return coachClass;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public Date getDepartureDateOnly() {
        return departureDateOnly;
    }

    public String getDepartureName() {
        return departureName;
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

    public String getSeatClass() {
        return seatClass;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Writes in the order the Parcel constructor reads: id, the two names, amount, currency,
     * coachClass, seatClass, the two dates, busNumber, then departureDateOnly. Each Date goes as
     * epoch milliseconds, or 0 when null, and flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.departureName);
        dest.writeString(this.destinationName);
        dest.writeDouble(this.amount);
        dest.writeString(this.currency);
        dest.writeString(this.coachClass);
        dest.writeString(this.seatClass);
        dest.writeLong(departureDate == null ? 0 : departureDate.getTime());
        dest.writeLong(destinationDate == null ? 0 : destinationDate.getTime());
        dest.writeString(this.busNumber);
        dest.writeLong(departureDateOnly == null ? 0 : departureDateOnly.getTime());
    }
}
