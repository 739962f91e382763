/*
 * Builds the seat map for one coach from a service point's places. It keeps only places that are
 * seats and turns each into a Seat with scaled grid coordinates. When the layout is wider than
 * tall, it rotates it so it runs vertically. It records the drawing extent in maxX and maxY, and
 * findSeat looks up seats by number. A null point or context leaves no seats, a placeholder name
 * and a zero extent.
 */
package com.garratro.billet.clientv2.map;

import android.content.Context;

import com.garratro.billet.commonlib.data.dtotrain.Place;
import com.garratro.billet.commonlib.data.dtotrain.ServicePoint;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.LinkedList;
import java.util.List;

public class CoachLayout {

    public String name;
    public final String orderId;
    public final List<Seat> seats;
    public int maxX;
    public int maxY;

    public CoachLayout(ServicePoint point, Context context) {
        seats = new LinkedList<>();
        orderId = point == null ? "" : point.workOrderId;
        if (point == null || context == null) {
            name = "coach number";
            return;
        }
        else {
            name = point.name;
        }

        // One cell is 64 dp in pixels; it serves as each seat's width and height and as the
        // padding added to the extent.
        int size = 64;
        int cellSize = ViewUtils.dpToPx(context, size);
        maxX = 0;
        maxY = 0;
        // The first pass finds the largest top-left grid coordinates among seats, which decide the
        // rotation and the extent.
        for (Place place : point.places) {
            if (place.isSeat()) {
                if (maxX < place.topLeft.x.intValue()) {
                    maxX = place.topLeft.x.intValue();
                }
                if (maxY < place.topLeft.y.intValue()) {
                    maxY = place.topLeft.y.intValue();
                }
            }
        }
        // Wide coaches are rotated so that they are laid out vertically
        boolean flip = maxX > maxY;
        for (Place place: point.places) {
            if (place.isSeat()) {
                Seat rawObj = new Seat(place, cellSize, cellSize);
                if (flip) {
                    // Rotation mirrors the old y axis into x: with maxX=10 and maxY=3, a place at
                    // (2,1) becomes (3-1, 2) = (2, 2).
                    rawObj.x = maxY - place.topLeft.y.intValue();
                    rawObj.y = place.topLeft.x.intValue();
                }
                else {
                    rawObj.x = place.topLeft.x.intValue();
                    rawObj.y = place.topLeft.y.intValue();
                }
                // Only grid coordinates are scaled by 4, and the compound assignment casts the
                // float product back to int.
                rawObj.x *= (float) 4;
                rawObj.y *= (float) 4;
                seats.add(rawObj);
            }
        }

        // The extents are swapped so they follow the rotated axes.
        if (flip) {
            int mx = maxX;
            maxX = maxY;
            maxY = mx;
        }
        maxX *= (float) 4;
        maxY *= (float) 4;
        // One cell is added so the last seat fits: a grid maxX of 3 becomes 12 plus cellSize.
        maxX += cellSize;
        maxY += cellSize;
    }

    /**
     * This is a linear scan; it returns the first seat whose number matches, or null when none
     * does.
     */
    public Seat findSeat(String code) {
        for (Seat seat : seats) {
            if (seat.number.equals(code)) {
                return seat;
            }
        }
        return null;
    }
}
