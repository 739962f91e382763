/*
 * Holds one train leg of a Journey, built from a Step for a given locale. It carries times, order
 * number, train name, end stations, intermediate route stops and the coach service points with
 * their seats. Journey sorts legs by getSequenceNumber and filters them by the coach class names
 * from getServicePoints, and the seat helpers narrow those points further. persons is the only
 * mutable state, filled by Journey.assignPersons. Reading from a parcel must follow writeToParcel
 * field for field.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garratro.billet.commonlib.utils.DateFormatUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JourneyStep implements Parcelable {

    private final Date departureTime;
    private final Date arrivalTime;
    private final int sequenceNumber;
    private final List<CoachSeats> servicePoints;
    private final StationRef fromStation;
    private final StationRef toStation;
    private final long startingPrice;
    private final List<RouteInfo> stations;
    private final String trainName;
    private final int duration;

    /**
     * The Step constructor leaves this null until it is assigned; a null list is parcelled as -1
     * and comes back null.
     */
    public List<TrainPerson> persons;

    protected JourneyStep(Parcel in) {
        long tmpDepartureTime = in.readLong();
        // Zero stands for a missing date, matching writeToParcel.
        departureTime = tmpDepartureTime == 0 ? null : new Date(tmpDepartureTime);
        long tmpArrivalTime = in.readLong();
        arrivalTime = tmpArrivalTime != 0 ? new Date(tmpArrivalTime) : null;
        sequenceNumber = in.readInt();
        servicePoints = in.createTypedArrayList(CoachSeats.CREATOR);
        startingPrice = in.readLong();
        fromStation = in.readParcelable(StationRef.class.getClassLoader());
        toStation = in.readParcelable(StationRef.class.getClassLoader());
        trainName = in.readString();
        stations = in.createTypedArrayList(RouteInfo.CREATOR);
        persons = in.createTypedArrayList(TrainPerson.CREATOR);
        duration = in.readInt();
    }

    /**
     * Any date the parser rejects aborts the whole step with ParseException. servicePoints keeps
     * the order of step.train.servicePoints.
     */
    public JourneyStep(Step step, String locale) throws ParseException {
        this.servicePoints = new ArrayList<>();
        for (ServicePoint point : step.train.servicePoints){
            this.servicePoints.add(new CoachSeats(point, locale));
        }
        this.sequenceNumber = step.sequenceNumber.intValue();
        this.departureTime = DateFormatUtils.parseDate(step.fromDate);
        this.arrivalTime = DateFormatUtils.parseDate(step.finishDate);
        this.startingPrice = step.startingPrice;
        this.fromStation = new StationRef(locale, step.from);
        this.toStation = new StationRef(locale, step.to);
        this.trainName = step.train.name;
        this.stations = step.getStepStations(locale);
        this.duration = step.duration;
    }

    /**
     * A linear scan that returns the first point whose name equals pointName, or null if none
     * does; a point with a null name makes equals throw.
     */
    public CoachSeats findServicePoint(String pointName){
        for (CoachSeats point : servicePoints){
            if (point.getPointName().equals(pointName)){
                return point;
            }
        }
        return null;
    }

    /**
     * Collects distinct coach class names, not point ids. TextUtils.isEmpty drops null and empty
     * names and the HashSet removes repeats, so points of classes A, A and B give {A, B}.
     */
    public Set<String> getPointIds(){
        Set<String> pointNames = new HashSet<>();
        for (CoachSeats servicePoint : servicePoints){
            if (!TextUtils.isEmpty(servicePoint.getCoachClassName())) pointNames.add(servicePoint.getCoachClassName());
        }
        return pointNames;
    }

    /**
     * A copy of the list; the CoachSeats inside are the same objects.
     */
    public List<CoachSeats> getServicePoints() {
        return new ArrayList<>(servicePoints);
    }

    public int getDuration() {
        return duration;
    }

    public static final Creator<JourneyStep> CREATOR = new Creator<JourneyStep>() {
        @Override
        public JourneyStep createFromParcel(Parcel in) {
            return new JourneyStep(in);
        }

        @Override
        public JourneyStep[] newArray(int size) {
            return new JourneyStep[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public StationRef getFromStation() {
        return fromStation;
    }

    /**
     * Keeps servicePoints order and only points with seats; hasBoardingPoint answers the same
     * question without building a list and stops at the first hit.
     */
    public List<CoachSeats> getBoardingPoints() {
        List<CoachSeats> list = new ArrayList<>();
        for (CoachSeats cs : servicePoints) {
            if (cs.hasSeats()) list.add(cs);
        }
        return list;
    }


    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    /**
     * Unlike getServicePoints, this returns the stored list itself, so changes made by callers
     * reach this step.
     */
    public List<RouteInfo> getStations() {
        return stations;
    }

    public List<String> getStationNames() {
        List<String> list = new ArrayList<>();
        // Uses each stop's routeId, not its localized name.
        for (RouteInfo station : stations) list.add(station.routeId);
        return list;
    }

    public StationRef getToStation() {
        return toStation;
    }

    public String getTrainName() {
        return trainName;
    }

    public boolean hasBoardingPoint() {
        for (CoachSeats servicePoint : servicePoints) {
            if (servicePoint.hasSeats()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(departureTime != null ? departureTime.getTime() : 0);
        dest.writeLong(arrivalTime != null ? arrivalTime.getTime() : 0);
        dest.writeInt(sequenceNumber);
        dest.writeTypedList(servicePoints);
        dest.writeLong(startingPrice);
        dest.writeParcelable(fromStation, flags);
        dest.writeParcelable(toStation, flags);
        dest.writeString(trainName);
        dest.writeTypedList(stations);
        // Written after stations and before duration, the same slot the parcel constructor reads
        // persons from.
        dest.writeTypedList(persons);
        dest.writeInt(duration);
    }

    /**
     * Aliases for the time and station getters, with identical results.
     */
    public Date getDepartureDate() {
        return getDepartureTime();
    }

    public Date getDestinationDate() {
        return getArrivalTime();
    }

    public StationRef getDepartureStation() {
        return getFromStation();
    }

    public StationRef getDestinationStation() {
        return getToStation();
    }
}
