package com.garratro.billet.commonlib.card.model;

/**
 * What an EMV payment card gives without a PIN: number, expiry and the holder's name.
 */
public class CardInfo {

    /**
     * Track 1 or 2 equivalent data of the card.
     */
    public static class TrackData {
        private String holderName;

        public String getHolderName() {
            return holderName;
        }

        public void setHolderName(String holderName) {
            this.holderName = holderName;
        }
    }

    private final TrackData trackData = new TrackData();
    private String pan;
    private String expiryDate;
    private String cardholderName;
    private String firstName;
    private String lastName;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * As "MM/YY".
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * The name as the card gives it when it is not split into first and last name.
     */
    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public TrackData getTrackData() {
        return trackData;
    }
}
