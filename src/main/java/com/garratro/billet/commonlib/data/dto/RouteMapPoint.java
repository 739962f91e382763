/*
 * Abstract base for a point drawn on a route map. It keeps a latitude, a longitude and a route id,
 * and converts the coordinates to and from a Maps LatLng. Subclasses supply the id and the
 * marker's bitmap, title and snippet.
 */
package com.garratro.billet.commonlib.data.dto;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public abstract class RouteMapPoint {

  private long routeId;

  private double lat;

  private double lng;

  /**
   * Package-private, so only subclasses in this package can call it. routeId stays 0 until
   * setRouteId is called.
   */
  RouteMapPoint(double lat, double lng) {
    this.lat = lat;
    this.lng = lng;
  }

  @Override
  public boolean equals(Object o) {
    // Equality depends only on getId(), so two points with the same id are equal even when their
    // coordinates or subclasses differ.
    return o instanceof RouteMapPoint && getId() == ((RouteMapPoint) o).getId();
  }

  public abstract long getId();

  public abstract void setId(long id);

  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

  public double getLng() {
    return lng;
  }

  public void setLng(double lng) {
    this.lng = lng;
  }

  /**
   * Builds a new LatLng from the current fields on every call.
   */
  public LatLng getPosition() {
    return new LatLng(lat, lng);
  }

  /**
   * Copies both components through the setters. A null position throws NullPointerException.
   */
  public void setPosition(LatLng position) {
    this.setLat(position.latitude);
    this.setLng(position.longitude);
  }

  public long getRouteId() {
    return routeId;
  }

  public void setRouteId(long routeId) {
    this.routeId = routeId;
  }

  public abstract BitmapDescriptor getMarkerBitmap();

  public abstract String getTitle();

  public abstract String getSnippet();
}
