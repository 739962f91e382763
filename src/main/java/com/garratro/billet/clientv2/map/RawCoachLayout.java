/*
 * Builds a coach seat map from CoachSeats the same way as the place-based layout. The difference
 * is that every TrainSeat is included without a seat check, and its coordinates are truncated to
 * int. The seats are rotated when the layout is wider than tall and then scaled by 4. maxX and
 * maxY end as the scaled extent plus one cell. A null coachSeats or context yields a placeholder
 * name and no seats.
 */
package com.garratro.billet.clientv2.map;

import android.content.Context;

import com.garratro.billet.commonlib.data.dtotrain.CoachSeats;
import com.garratro.billet.commonlib.data.dtotrain.TrainSeat;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.LinkedList;
import java.util.List;

public class RawCoachLayout {
    public final String orderId;
    public String name;
    public final List<RawSeat> seats;
    public int maxX;
    public int maxY;

    @SuppressWarnings("MagicNumber")
    public RawCoachLayout(CoachSeats coachSeats, Context context) {
        seats = new LinkedList<>();
        orderId = coachSeats == null ? "" : coachSeats.getWorkOrderId();
        if (coachSeats == null || context == null) {
            name = "coach number";
            return;
        }
        else {
            name = coachSeats.getPointName();
        }

        int size = 64;
        // The 64 dp cell in pixels is each seat's size and also the padding on the extent.
        int cellSize = ViewUtils.dpToPx(context, size);
        maxX = 0;
        maxY = 0;
        for (TrainSeat seat : coachSeats.getSeats()) {
            // The check uses the raw coordinate but stores it truncated: with maxX=2 and x=2.7,
            // the test passes and maxX stays (int)2.7 = 2.
            if (maxX < seat.getTopLeftX()) {
                maxX = (int) seat.getTopLeftX();
            }
            if (maxY < seat.getTopLeftY()) {
                maxY = (int) seat.getTopLeftY();
            }
        }
        // Wide coaches are rotated so that they are laid out vertically
        boolean flip = maxX > maxY;
        for (TrainSeat seat: coachSeats.getSeats()) {
            RawSeat rawObj = new RawSeat(seat, cellSize, cellSize);
            if (flip) {
                // Rotation mirrors y into x: with maxY=3, a seat at (8,1) becomes (2,8).
                rawObj.x = maxY - (int) seat.getTopLeftY();
                rawObj.y = (int) seat.getTopLeftX();
            }
            else {
                rawObj.x = (int) seat.getTopLeftX();
                rawObj.y = (int) seat.getTopLeftY();
            }
            // Scaling happens after rotation and affects positions only, not the pixel cell size.
            rawObj.x *= (float) 4;
            rawObj.y *= (float) 4;
            seats.add(rawObj);
        }

        // The extents are swapped to match the rotated axes before being scaled and padded.
        if (flip) {
            int mx = maxX;
            maxX = maxY;
            maxY = mx;
        }
        maxX *= (float) 4;
        maxY *= (float) 4;
        maxX += cellSize;
        maxY += cellSize;
    }

    /**
     * Returns the first seat with a matching number, or null.
     */
    public RawSeat findSeat(String code) {
        for (RawSeat seat : seats) {
            if (seat.number.equals(code)) {
                return seat;
            }
        }
        return null;
    }
}
