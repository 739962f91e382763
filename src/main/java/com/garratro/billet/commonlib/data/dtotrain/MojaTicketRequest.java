/*
 * Builds a request body that holds exactly one ticket, built from a Journey and a fare kind. The
 * outer constructor wraps a single Ticket in a new list. The Ticket constructor reads the seat id,
 * work order id and station names only from the journey's first step. EmptyPerson declares no
 * members, so the person field carries no data.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class MojaTicketRequest {
    public List<Ticket> tickets;

    public MojaTicketRequest(Journey journey, final String fareKind) {
        tickets = new ArrayList<>();
        tickets.add(new Ticket(journey, fareKind));
    }

    @Keep
    public static class Ticket {
        /**
         * EmptyPerson has no fields, so this is always a memberless placeholder object.
         */
        public EmptyPerson person = new EmptyPerson();
        public String fareKind;
        public String seatId;
        public String workOrderId;
        public List<String> tripPoints;

        /**
         * Uses only the first step, its first service point that has seats and that point's first
         * seat. Any further entries are ignored.
         */
        public Ticket(Journey journey, final String fareKind) {
            // Starts from the first service point so that, if no point has seats, point stays that
            // first entry.
            CoachSeats point = journey.getSteps().get(0).getServicePoints().get(0);
            for (CoachSeats candidate : journey.getSteps().get(0).getServicePoints()) {
                if (!candidate.getSeats().isEmpty()) {
                    point = candidate;
                    break;
                }
            }
            seatId = point.getSeats().get(0).getSeatId();
            this.fareKind = fareKind;
            workOrderId = point.getWorkOrderId();
            // The station names also come from step 0, so a multi-step journey contributes only
            // its first leg.
            tripPoints = journey.getSteps().get(0).getStationNames();
        }
    }

    @Keep
    public static class EmptyPerson {

    }
}
