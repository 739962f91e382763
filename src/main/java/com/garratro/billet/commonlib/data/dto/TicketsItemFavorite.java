/*
 * Stores a saved route choice as an ObjectBox entity together with a use counter. compareTo ranks
 * favourites by that counter, and TicketsItemFavoriteCursor reads the getters when storing one.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class TicketsItemFavorite implements Comparable<TicketsItemFavorite>  {
    private long id;

    private String departureName;
    private String destinationName;
    private String coachClass;
    private int useCount;
    private String seatClass;
    private String trainType;
    private String profile;



    @Override
    public int compareTo(TicketsItemFavorite itemFavorite) {
        // A null argument returns 1, placing this favourite after it.
        if(itemFavorite == null) return 1;

        // Ascending by useCount: counts 3 against 5 give Integer.compare(3, 5) = -1, so the
        // less-used favourite sorts first.
        return Integer.compare(this.getUseCount(), itemFavorite.getUseCount());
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

    public String getProfile() {
        return profile;
    }

    public String getSeatClass() {
        return seatClass;
    }


    public String getTrainType() {
        return trainType;
    }


    public int getUseCount() {
        return useCount;
    }


    public void setId(long id) {
        this.id = id;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }
}
