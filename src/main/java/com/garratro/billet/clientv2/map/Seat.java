/*
 * Holds one seat taken from a place: its grid position as int, its pixel size, an unavailable flag
 * and its cost. contains and getBounds use the x and y that the coach layout later overwrites.
 */
package com.garratro.billet.clientv2.map;

import android.graphics.Rect;

import com.garratro.billet.commonlib.data.dtotrain.Place;

public class Seat {
    public String number;
    public String id;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean unavailable;
    public double cost;

    public Seat(Place place, int width, int height) {
        number = place.number;
        id = place.id;
        this.x = place.topLeft.x.intValue();
        this.y = place.topLeft.y.intValue();
        this.width = width;
        this.height = height;
        // A null available flag counts as unavailable, because only Boolean.TRUE marks a free
        // seat.
        unavailable = !Boolean.TRUE.equals(place.available);
        cost = place.cost;
    }

    /**
     * All edges are inclusive, so with x=0 and width=10 the point x=10 is still inside.
     */
    public boolean contains(int x, int y) {
        return x >= this.x && x <= this.x + width &&
                y >= this.y && y <= this.y + height;
    }

    public Rect getBounds() {
        return new Rect(x, y, x + width, y + height);
    }
}
