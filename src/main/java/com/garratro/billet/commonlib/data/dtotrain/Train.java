/*
 * Holds a train's identity and its list of service points (coaches), and makes it Parcelable. Its
 * queries all scan servicePoints using ServicePoint.hasSeats to tell seated coaches from unlimited
 * ones, and Step forwards its coach questions here. type is not written to the parcel, so it is
 * null after unparcelling.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Train implements Parcelable {
    public String type;
    public String id;
    public String name;
    public List<ServicePoint> servicePoints;

    protected Train(final Parcel in) {
        // id is stored as a presence byte followed by the string only when non-null.
        id = in.readByte() == 0 ? null : in.readString();
        name = in.readString();
        servicePoints = in.createTypedArrayList(ServicePoint.CREATOR);
    }

    public static final Creator<Train> CREATOR = new Creator<Train>() {
        @Override
        public Train createFromParcel(final Parcel in) {
            return new Train(in);
        }

        @Override
        public Train[] newArray(final int size) {
            return new Train[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns a new list of the coaches where hasSeats is true, in their original order.
     */
    public List<ServicePoint> getSeatedCoaches() {
        List<ServicePoint> servicePoints = new ArrayList<>();
        for (ServicePoint point : this.servicePoints) {
            if (point.hasSeats()) {
                servicePoints.add(point);
            }
        }
        return servicePoints;
    }

    /**
     * Returns the first coach whose name equals the argument, or null if none does. Each coach's
     * name is the receiver of equals.
     */
    public ServicePoint getServicePoint(final String name) {
        for (ServicePoint point : servicePoints) {
            if (point.name.equals(name)) {
                return point;
            }
        }
        return null;
    }

    /**
     * A coach counts only if it has no seats and at least one place. For example, an unseated
     * coach with an empty places list is left out here, even though hasUnlimited would still
     * return true for it.
     */
    public List<ServicePoint> getUnlimitedCoaches() {
        List<ServicePoint> servicePoints = new ArrayList<>();
        for (ServicePoint servicePoint : this.servicePoints) {
            if (!servicePoint.hasSeats() && servicePoint.places.size() > 0) {
                servicePoints.add(servicePoint);
            }
        }
        return servicePoints;
    }

    /**
     * Stops at the first seated coach. An empty coach list gives false.
     */
    public boolean hasSeated() {
        for (ServicePoint point : servicePoints) {
            if (point.hasSeats()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike getUnlimitedCoaches, this ignores whether the coach has places, so it can return true
     * while that list is empty.
     */
    public boolean hasUnlimited() {
        for (ServicePoint point : servicePoints) {
            if (!point.hasSeats()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(id);
        }
        dest.writeString(name);
        dest.writeTypedList(servicePoints);
    }
}
