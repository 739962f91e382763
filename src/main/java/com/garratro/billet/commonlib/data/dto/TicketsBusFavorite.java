/*
 * Stores a saved bus route (departure, destination and coach class) together with a count of how
 * often it was used.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class TicketsBusFavorite implements Comparable<TicketsBusFavorite> {
    private long id = 0;
    private String departureName = "";
    private String destinationName = "";
    private String coachClass = "";
    private int useCount = 0;

    @Override
    public int compareTo(TicketsBusFavorite t) {
        return (t == null) ? 1 : Integer.compare(getUseCount(), t.getUseCount());
    }

    public String getCoachClass() {
        return coachClass;
    }

    public String getDepartureName() {
        return departureName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public long getId() {
        return id;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setId(long id) {
        this.id = id;
    }
}
