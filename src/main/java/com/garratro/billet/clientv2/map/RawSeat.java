/*
 * Holds one seat taken from a TrainSeat: its grid position truncated to int, its pixel size, an
 * unavailable flag and its cost. The containing layout overwrites x and y, and contains and
 * getBounds work on those values.
 */
package com.garratro.billet.clientv2.map;

import android.graphics.Rect;

import com.garratro.billet.commonlib.data.dtotrain.TrainSeat;

/**
 * Seat
 */
public class RawSeat {
    public String number;
    public String id;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean unavailable;
    public double cost;

    public RawSeat(TrainSeat rawSeat, int width, int height) {
        number = rawSeat.getNumber();
        id = rawSeat.getSeatId();
        this.x = (int) rawSeat.getTopLeftX();
        this.y = (int) rawSeat.getTopLeftY();
        this.width = width;
        this.height = height;
        // The seat is marked unavailable exactly when the TrainSeat reports that it is not
        // available.
        unavailable = !rawSeat.isAvailable();
        cost = rawSeat.getCost();
    }

    /**
     * All edges are inclusive: with x=0 and width=10, both 0 and 10 hit, so two seats sharing an
     * edge both match there.
     */
    public boolean contains(int x, int y) {
        return x >= this.x && x <= this.x + width &&
                y >= this.y && y <= this.y + height;
    }

    public Rect getBounds() {
        return new Rect(x, y, x + width, y + height);
    }
}
