/*
 * Builds the same purchase payload as TrainTicketPayment, but from JourneySteps. Each ticket's
 * seat is resolved through the coach the passenger chose. The constructor builds card details and
 * one ticket per passenger per step, in step order, and sets fixed action type and URLs. The
 * passenger's coach, seat id and work order must be set before construction.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class TrainTicketPaymentEx {

    public Card idtag;
    public TicketOrderRequest ticketOrderRequest;
    public String failUrl;
    /**
     * The fixed action type, the same one TrainTicketPayment uses.
     */
    public String actionType = "TICKET_PURCHASE";
    public String url;

    public TrainTicketPaymentEx(String key, String expiry, String code, String description,
                                List<JourneyStep> steps,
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

        public Person(TrainPerson person) {
            this.id = person.id;
        }
    }

    @Keep
    public static class TicketOrderRequest {
        public List<Ticket> tickets;

        /**
         * Steps are walked in list order and passengers in each step's order, so the tickets come
         * out grouped by step.
         */
        TicketOrderRequest(List<JourneyStep> steps) {
            tickets = new ArrayList<>();

            for (JourneyStep step : steps) {
                for (TrainPerson person : step.persons) {
                    tickets.add(new Ticket(step, person));
                }
            }



        }

        @Keep
        public static class Ticket {
            public String seatId;
            public Person person;
            public String workOrderId;
            public String[] tripPoints; // id всех сегментов пути следования


            Ticket(JourneyStep step, TrainPerson person) {

                // findServicePoint must return a CoachSeats for the passenger's coach; a null
                // result makes the next line throw.
                CoachSeats coachSeats = step.findServicePoint(person.coach);
                // In a seated coach the passenger's chosen seat is sent. Otherwise the first entry
                // of the coach's sorted seat list is used, which needs at least one seat; for
                // numbers "10" and "9" that is "10".
                this.seatId = coachSeats.hasSeats() ? person.seatId : coachSeats.getSeats().get(0).getSeatId();
                this.person = new Person(person);
                this.workOrderId = person.workOrderId;
                // Every ticket of the same step gets that step's station names in tripPoints.
                this.tripPoints = step.getStationNames().toArray(new String[0]);
            }
        }
    }

}
