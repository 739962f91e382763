/*
 * Holds one ordered point of a route's line as a stored entity. fromJson builds it from a server
 * object, compareTo orders points by seqno, and equals and hashCode depend on id alone.
 */
package com.garratro.billet.commonlib.data.dto;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class RoutePoint implements Comparable<RoutePoint> {

    public long id;
    public long routeId;
    public int seqno;
    public double lat, lng;
    public float distanceToNext;
    public long stopServerId;

    public RoutePoint(long id, long routeId, int seqno, double lat, double lng, float distanceToNext, long stopServerId) {
        this.id = id;
        this.routeId = routeId;
        this.seqno = seqno;
        this.lat = lat;
        this.lng = lng;
        this.distanceToNext = distanceToNext;
        this.stopServerId = stopServerId;
    }

    /**
     * Returns null when "latlon" is absent or a required field is missing or has the wrong type.
     * The "x" value becomes lat and "y" becomes lng. distanceToNext and stopServerId start at 0.
     */
    public static RoutePoint fromJson(long routeId, JSONObject dto) {
        JSONObject latlon = dto.optJSONObject("latlon");
        if (latlon == null) return null;
        try {
            return new RoutePoint(Long.parseLong(dto.getString("id")), routeId, dto.getInt("seqno"), latlon.getDouble("x"), latlon.getDouble("y"), 0, 0);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int compareTo(RoutePoint o) {
        // Points with equal seqno compare as 0 even when their ids differ.
        return Integer.compare(seqno, o.seqno);
    }

    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RoutePoint)) return false;
        return ((RoutePoint) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits to match equals: id 4294967301 (2^32+5) gives 5 XOR 1
        // in the low word, which is 4.
        return (int) (id ^ (id >>> 32));
    }

    public LatLng getLatLng() {
        return toLatLng();
    }
}
