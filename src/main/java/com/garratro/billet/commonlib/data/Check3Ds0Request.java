/*
 * Builds a request object for action type "TOPUP_BY_THREEDS": the constructor wraps the numeric id
 * as a string in a nested tag, stores the amount as a whole-number string, and keeps both return
 * URLs.
 */
package com.garratro.billet.commonlib.data;

import androidx.annotation.Keep;

@Keep
public class Check3Ds0Request {

    @Keep
    public static class Event {
        public String amount;

        Event(double arrivePrice) {
            // The cast drops the fraction toward zero before formatting, so 150.75 becomes "150"
            // and -2.9 becomes "-2"; values beyond int range clamp to Integer.MAX_VALUE or
            // MIN_VALUE.
            this.amount = String.valueOf((int) arrivePrice);
        }
    }

    @Keep
    public static class Idtag {

        @Keep
        public static class Idtag2 {
            public String id;
        }

        public String key = "0";
        public Idtag2 idtag;

        public Idtag(long id) {
            idtag = new Idtag2();
            idtag.id = String.valueOf(id);
        }
    }

    public Event event;
    public Idtag idtag;
    public String actionType = "TOPUP_BY_THREEDS";

    public String url;
    public String failUrl;

    public Check3Ds0Request(String successUrl, String failUrl, long idtag, double amount) {
        this.idtag = new Idtag(idtag);
        event = new Event(amount);
        this.url = successUrl;
        this.failUrl = failUrl;
    }
}
