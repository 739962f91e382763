/*
 * ObjectBox entity holding display settings as strings (diagramType, grouping, aggregation,
 * lastPeriod, axisX, axisY) plus a description and an int order. It is Parcelable for passing
 * between Android components. Equality goes by id, and sorting goes by order.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;

@Entity
public class Dash implements Parcelable, Comparable<Dash> {

    public long id;
    public String description;
    public String diagramType;
    public String grouping;
    public String aggregation;
    public String lastPeriod;
    public String axisX;
    public String axisY;
    public int order;

    public Dash() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, seven strings, then order. The two
     * methods must change together.
     */
    protected Dash(Parcel in) {
        id = in.readLong();
        description = in.readString();
        diagramType = in.readString();
        grouping = in.readString();
        aggregation = in.readString();
        lastPeriod = in.readString();
        axisX = in.readString();
        axisY = in.readString();
        order = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two Dash objects are equal whenever their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Dash && ((Dash) obj).id == this.id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(description);
        dest.writeString(diagramType);
        dest.writeString(grouping);
        dest.writeString(aggregation);
        dest.writeString(lastPeriod);
        dest.writeString(axisX);
        dest.writeString(axisY);
        dest.writeInt(order);
    }

    public static final Creator<Dash> CREATOR = new Creator<Dash>() {
        @Override
        public Dash createFromParcel(Parcel in) {
            return new Dash(in);
        }

        @Override
        public Dash[] newArray(int size) {
            return new Dash[size];
        }
    };

    @Override
    public int compareTo(Dash d) {
        // A null argument sorts after this instance. Integer.compare avoids the overflow a
        // subtraction could give; for example, order 2 against 5 returns a negative value, so the
        // lower order comes first.
        if (d == null) {
            return 1;
        }
        return Integer.compare(order, d.order);
    }
}
