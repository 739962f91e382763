/*
 * Holds one purchased bus ticket as stored in ObjectBox. It covers route names and dates, amount
 * with currency, coach and seat details, passenger, delays and a returned flag. Only the id can be
 * set from outside, and compareTo sorts tickets with the newest purchase first.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

import java.util.Date;

@Entity
public class TicketsBusTicket implements Comparable<TicketsBusTicket> {
    private long id;
    private String departureName;
    private String destinationName;
    private double amount;
    private String currency;
    private Date departureDate;
    private Date destinationDate;
    private String coachClass;
    private String seatClass;
    private Date purchaseDate;
    private boolean returned;
    private String personNameFull;
    private String personIdAndNumber;
    private String ticketNumber;
    private String busNumber;
    private String seatNumber;
    private int departureDelay;
    private int arrivalDelay;

    @Override
    public int compareTo(TicketsBusTicket t) {
        return (t == null || t.getPurchaseDate() == null) ? 1 : Long.compare(t.getPurchaseDate().getTime(), getPurchaseDate().getTime());
    }

    public double getAmount() {
        return amount;
    }

    public int getArrivalDelay() {
        return arrivalDelay;
    }

    public String getBusNumber() {
        return busNumber;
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

    public int getDepartureDelay() {
        return departureDelay;
    }

    public String getDepartureName() {
        return departureName;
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

    public boolean isReturned() {
        return returned;
    }

    /**
     * TicketsBusTicketCursor.put calls this to store the id returned by the final write.
     */
    public void setId(long id) {
        this.id = id;
    }
}
