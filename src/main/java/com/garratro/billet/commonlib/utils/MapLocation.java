/*
 * Keeps a map centre and zoom that can be changed later, and writes them to a Parcel as latitude,
 * longitude and zoom, which the Parcel constructor reads back in that same order.
 */
package com.garratro.billet.commonlib.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A map camera position (centre and zoom) that survives in a saved-state Bundle.
 */
public class MapLocation implements Parcelable {
    private LatLng location;
    private float zoom;

    public MapLocation(LatLng location, float zoom) {
        this.location = location;
        this.zoom = zoom;
    }

    protected MapLocation(Parcel in) {
        // The reads must follow writeToParcel's order (latitude, longitude, then zoom); swapping
        // them would restore the wrong position without any error.
        location = new LatLng(in.readDouble(), in.readDouble());
        zoom = in.readFloat();
    }

    public LatLng getLocation() {
        return location;
    }

    public float getZoom() {
        return zoom;
    }

    public void setLocationAndZoom(LatLng location, float zoom) {
        this.location = location;
        this.zoom = zoom;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // location must not be null here, or reading its latitude throws.
        dest.writeDouble(location.latitude);
        dest.writeDouble(location.longitude);
        dest.writeFloat(zoom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MapLocation> CREATOR = new Creator<MapLocation>() {
        @Override
        public MapLocation createFromParcel(Parcel in) {
            return new MapLocation(in);
        }

        @Override
        public MapLocation[] newArray(int size) {
            return new MapLocation[size];
        }
    };
}
