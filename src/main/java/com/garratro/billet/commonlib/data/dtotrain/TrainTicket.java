/*
 * A plain holder for one issued train ticket: times, distance, cost, stations, train, coach, seat,
 * passenger, route and a nested Params group of text values. It has no logic. @Keep stops code
 * shrinking from removing or renaming these fields.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class TrainTicket {

    public String id;
    public String timeStart;
    public String timeFinish;
    public int distance;
    public int duration;
    public double cost;
    public Station from;
    public Station to;
    public Train train;
    public Coach coach;
    public Place seat;
    public TrainPerson person;
    public int act_status;
    public List<Station> route;
    public String className;
    public String createdDate;
    public String qrData;
    public Params params;

    @Keep
    public static class Params {
        public String cost;
        public String shift;
        public String duration;
        public String distance;
        public String qr;
    }
}
