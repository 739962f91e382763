/*
 * A train search result that is parcelled between screens. It holds nullable totals and a list of
 * Steps. The from and to station helpers sort steps by sequenceNumber in place before picking the
 * ends, so after either call the list stays sorted. The coach queries look only at the first step.
 * Every helper needs a non-empty steps list, or get(0) throws.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Collections;
import java.util.List;

@Keep
public class TrainResult implements Parcelable {

    /**
     * Placed between station names in getStationsText.
     */
    public static final String STATION_DIVIDER = " >>> ";
    public Long distance;
    public Long duration;
    public Long seatsAvailable;
    public Long startingPrice;
    public List<Step> steps;
    public String timeFinish;
    public String timeStart;

    protected TrainResult(Parcel in) {
        // Each nullable Long is preceded by a presence byte: 0 means null and no value follows;
        // otherwise a long follows. This must mirror writeToParcel.
        if (in.readByte() == 0) {
            distance = null;
        } else {
            distance = in.readLong();
        }
        if (in.readByte() == 0) {
            duration = null;
        } else {
            duration = in.readLong();
        }
        if (in.readByte() == 0) {
            seatsAvailable = null;
        } else {
            seatsAvailable = in.readLong();
        }
        if (in.readByte() == 0) {
            startingPrice = null;
        } else {
            startingPrice = in.readLong();
        }
        steps = in.createTypedArrayList(Step.CREATOR);
        timeFinish = in.readString();
        timeStart = in.readString();
    }

    public static final Creator<TrainResult> CREATOR = new Creator<TrainResult>() {
        @Override
        public TrainResult createFromParcel(Parcel in) {
            return new TrainResult(in);
        }

        @Override
        public TrainResult[] newArray(int size) {
            return new TrainResult[size];
        }
    };

    public Station getFromStation() {
        // Sorts the caller-visible list in place. With sequence numbers 3, 1, 2 the list becomes
        // 1, 2, 3 and the from station of step 1 is returned.
        Collections.sort(steps, (step1, step2) -> Long.compare(step1.sequenceNumber, step2.sequenceNumber));
        return steps.get(0).from;
    }

    public String getStationsText(String language) {

        // getFromStation runs first and sorts steps, so the loop below walks the steps in
        // sequence. Steps A→B and B→C give "A >>> B >>> C".
        StringBuilder sb = new StringBuilder(getFromStation().getLocalizedName(language));

        for (Step step : steps) {
            sb.append(STATION_DIVIDER).append(step.to.getLocalizedName(language));
        }
        return sb.toString();
    }

    public Station getToStation() {
        Collections.sort(steps, (step1, step2) -> Long.compare(step1.sequenceNumber, step2.sequenceNumber));
        // After the same sort, the last step's destination is the end of the trip.
        return steps.get(steps.size() - 1).to;
    }

    public List<ServicePoint> getUnlimitedCoaches() {
        // Here "first" is list position, which matches the lowest sequenceNumber only once a
        // station helper has sorted the list.
        return steps.get(0).getUnlimitedCoaches(); // Только из первой order-points
    }

    public boolean hasSeated() {
        return steps.get(0).hasSeated(); // Только из первой order-points
    }

    public boolean hasUnlimited() {
        return steps.get(0).hasUnlimited(); // Только из первой order-points
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the presence byte before each value, so the Parcel constructor can restore null.
        if (distance == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(distance);
        }
        if (duration == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(duration);
        }
        if (seatsAvailable == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(seatsAvailable);
        }
        if (startingPrice == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(startingPrice);
        }
        dest.writeTypedList(steps);
        dest.writeString(timeFinish);
        dest.writeString(timeStart);
    }
}
