/*
 * Builds the request body for buying train tickets. The constructor assembles the whole tree at
 * once: card details in idtag, and one ticket for each passenger of each Step, in step order. It
 * also sets fail and return URLs and a fixed action type. Each ticket reads the seat and work
 * order from the passenger's transient booking fields, so those must be set before this object is
 * built.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class TrainTicketPayment {

    public Card idtag;
    public TicketOrderRequest ticketOrderRequest;
    public String failUrl;
    /**
     * Every request carries this action type unless a caller overwrites the public field.
     */
    public String actionType = "TICKET_PURCHASE";
    public String url;

    public TrainTicketPayment(String key, String expiry, String code, String description,
                              List<Step> steps,
                              String failUrl,
                              String url) {

        this.idtag = new Card(key, expiry, code, description);
        this.ticketOrderRequest = new TicketOrderRequest(steps);
        this.failUrl = failUrl;
        this.url = url;
    }

    @Keep
    public static class Card {
        public String key;
        public String expiry;
        public String code;
        public String description;

        public Card(String key, String expiry, String code, String description) {
            this.key = key;
            this.expiry = expiry;
            this.code = code;
            this.description = description;
        }
    }

    @Keep
    public static class Person {
        public String id;

        /**
         * Only the passenger's id goes into the request, not the name or contact data.
         */
        public Person(TrainPerson person) {
            this.id = person.id;
        }
    }

    @Keep
    public static class TicketOrderRequest {
        public List<TrainTicketPayment.TicketOrderRequest.Ticket> tickets;

        /**
         * Two steps with three passengers each yield six tickets, grouped by step. A step whose
         * persons list is null makes the loop throw.
         */
        TicketOrderRequest(List<Step> steps) {
            tickets = new ArrayList<>();

            for (Step step : steps) {
                for (TrainPerson person : step.persons) {
                    tickets.add(new Ticket(step, person));
                }
            }
        }

        @Keep
        public static class Ticket {
            public String seatId;
            public TrainTicketPayment.Person person;
            public String workOrderId;
            public String[] tripPoints; // id всех сегментов пути следования


            Ticket(Step step, TrainPerson person) {
                // seatId and workOrderId come from transient fields that are not stored in the
                // database, so they must be filled during booking.
                this.seatId = person.seatId;
                this.person = new TrainTicketPayment.Person(person);
                this.workOrderId = person.workOrderId;
                // Every ticket of one step gets the same trip-point array taken from that step.
                this.tripPoints = step.getTripPoints().toArray(new String[0]);
            }
        }
    }

}
