/*
 * Holds one purchased ticket as an ObjectBox entity, covering route, price, travel dates,
 * passenger and seat details, a returned flag and departure and arrival delays. compareTo orders
 * tickets by purchase date, newest first. TicketsItemTicketCursor reads the getters when storing
 * one and writes the assigned id back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

import java.util.Date;

@Entity
public class TicketsItemTicket implements Comparable<TicketsItemTicket>  {
    /**
     * Zero on a new object until put replaces it with the id the store returns.
     */
    private long id;

    private String departureName;
    private String destinationName;
    private double amount;
    private String currency;
    private Date departureDate;
    private Date destinationDate;
    private String coachClass;    // класс
    private String trainType;
    private String profile; // профиль
    private String seatClass; // место
    private Date purchaseDate;

    /**
     * Saved by the cursor as 1 or 0.
     */
    private boolean returned;
    private String personNameFull;
    private String personIdAndNumber;
    private String trainNumber;
    private String ticketNumber;
    private String coachNumber;
    private String seatNumber;

    /**
     * Both delays are plain ints stored as-is; this class fixes no unit for them.
     */
    private int departureDelay;
    private int arrivalDelay;

    @Override
    public int compareTo(TicketsItemTicket itemTicket) {
        // A null argument, or one without a purchase date, returns 1 so this ticket sorts after
        // it.
        if(itemTicket == null || itemTicket.getPurchaseDate() == null) return 1;

        // The argument's time comes first, which gives newest-first order: this bought at 2000 ms
        // and the other at 1000 ms gives Long.compare(1000, 2000) = -1, so this ticket comes
        // first.
        return Long.compare(itemTicket.getPurchaseDate().getTime(), this.getPurchaseDate().getTime());
    }

    public double getAmount() {
        return amount;
    }

    public int getArrivalDelay() {
        return arrivalDelay;
    }

    public int getDepartureDelay() {
        return departureDelay;
    }

    public String getCoachClass() {
        return coachClass;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public String getDepartureName() {
        return departureName;
    }

    public String getCoachNumber() {
        return coachNumber;
    }

    public Date getDestinationDate() {
        return destinationDate;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public long getId() {
        return id;
    }

    public String getPersonIdAndNumber() {
        return personIdAndNumber;
    }

    public String getPersonNameFull() {
        return personNameFull;
    }

    public String getProfile() {
        return profile;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public String getSeatClass() {
        return seatClass;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getTrainNumber() {
        return trainNumber;
    }

    public String getTrainType() {
        return trainType;
    }

    public boolean isReturned() {
        return returned;
    }


    public void setId(long id) {
        this.id = id;
    }
}
