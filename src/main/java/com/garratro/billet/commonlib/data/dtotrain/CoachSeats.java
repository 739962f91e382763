/*
 * Turns one coach's ServicePoint into a Parcelable snapshot. The constructor copies the coach's
 * class, cost and work order, keeps only the places that are seats as TrainSeat objects, and sorts
 * them by seat number. Lookups such as available seat numbers and find-by-number then run over
 * that sorted list. The Parcel constructor and writeToParcel must read and write the fields in the
 * same order.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoachSeats implements Parcelable {
    private final boolean seated;
    private final String pointId;
    private final String pointName;
    private final double cost;
    private final String coachClassId;
    private final String coachClassName;
    private final String workOrderId;
    private final List<TrainSeat> seats;

    public CoachSeats(ServicePoint servicePoint, String language){
        this.seated       = servicePoint.hasSeats();
        // Concatenating with a string turns the id into its text form, so pointId is always a
        // String whatever the id's type.
        this.pointId      = servicePoint.id+"";
        this.pointName    = servicePoint.name;
        this.cost         = servicePoint.cost;
        this.coachClassId = servicePoint.coachClass.id;
        // The class name is resolved once for the given language, so a later language change is
        // not reflected in this object.
        this.coachClassName = servicePoint.coachClass.getLocalizedName(language);
        this.workOrderId = servicePoint.workOrderId;

        this.seats = new ArrayList<>();

        for (Place place : servicePoint.places){
            if (place.isSeat())
                this.seats.add(new TrainSeat(place));
        }

        // Seat numbers are compared as strings, so the order is lexicographic: "10" sorts before
        // "9". Every seat's number must be non-null, or compareTo throws.
        Collections.sort(this.seats, (s1, s2) -> s1.getNumber().compareTo(s2.getNumber()));
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one side must
     * be mirrored in the other.
     */
    protected CoachSeats(Parcel in) {
        seated = in.readByte() != 0;
        pointId = in.readString();
        pointName = in.readString();
        cost = in.readDouble();
        coachClassId = in.readString();
        coachClassName = in.readString();
        workOrderId = in.readString();
        seats = in.createTypedArrayList(TrainSeat.CREATOR);
    }

    public static final Creator<CoachSeats> CREATOR = new Creator<CoachSeats>() {
        @Override
        public CoachSeats createFromParcel(Parcel in) {
            return new CoachSeats(in);
        }

        @Override
        public CoachSeats[] newArray(int size) {
            return new CoachSeats[size];
        }
    };

    /**
     * Returns the numbers in the sorted seat order. The result is empty when the coach is flagged
     * as not seated, even if the seat list has entries.
     */
    public List<String> getAvailableSeatNumbers() {
        List<String> result = new ArrayList<>();

        if (!hasSeats())
            return result;

        for (TrainSeat seat : this.seats) {
            if (seat.isAvailable())
                result.add(seat.getNumber());
        }
        return result;
    }

    public String getCoachClassName() {
        return coachClassName;
    }

    public String getPointName() {
        return pointName;
    }

    /**
     * Linear scan that returns the first seat whose number equals the argument, or null if none
     * matches.
     */
    public TrainSeat findSeat(String number){
        for (TrainSeat seat : seats) {
            if (seat.getNumber().equals(number))
                return seat;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns a new list, so callers cannot reorder or shrink the internal list; the TrainSeat
     * objects themselves are shared.
     */
    public List<TrainSeat> getSeats() {
        return new ArrayList<>(seats);
    }

    public String getWorkOrderId() {
        return workOrderId;
    }

    /**
     * Reflects ServicePoint.hasSeats() at construction time, not whether the seat list is
     * non-empty.
     */
    public boolean hasSeats(){
        return seated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (seated ? 1 : 0));
        dest.writeString(pointId);
        dest.writeString(pointName);
        dest.writeDouble(cost);
        dest.writeString(coachClassId);
        dest.writeString(coachClassName);
        dest.writeString(workOrderId);
        dest.writeTypedList(seats);
    }
}
