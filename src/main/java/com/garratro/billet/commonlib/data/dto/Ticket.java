/*
 * Holds one fare ticket linked to an NfcTag, kept in the ObjectBox store and passed between
 * Android components as a Parcelable. fromJsonString and fromJson build a ticket from JSON and
 * return null when the fare, its short name or the tag is absent. fromJson also reads the store,
 * so a purchase date saved earlier under the same id beats the incoming one. The parcel
 * constructor and writeToParcel share one field order, with dates carried as epoch milliseconds.
 * isValid compares the expiry date with the clock, while isActive looks only at status.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public final class Ticket implements Parcelable {
    /**
     * Rebuilds tickets through the parcel constructor, so it depends on the field order
     * writeToParcel uses.
     */
    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
    /**
     * JSON key for the purchase date; the key and the field name differ.
     */
    private static final String FIELD_PURCHASE_DATE = "createDate";
    /**
     * Neither writeToParcel nor TicketCursor.put writes this flag, so it starts false and holds
     * only what callers set in memory.
     */
    public boolean isDivider = false;
    private long id;
    private long fareId;
    private long tagId;
    private int units;
    private Date startDate;
    private Date expiryDate;
    private Date purchaseDate;
    private String nameLocal;
    private String tagName;
    private int status;

    public Ticket() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The 0 written for a null date
     * comes back as null, and so does any time at or before the epoch. nameLocal, tagName and
     * status are not in the parcel, so they stay null and 0.
     */
    protected Ticket(Parcel in) {
        this.id = in.readLong();
        this.fareId = in.readLong();
        this.tagId = in.readLong();
        this.units = in.readInt();
        long temp = in.readLong();
        this.startDate = temp > 0 ? new Date(temp) : null;
        temp = in.readLong();
        this.expiryDate = temp > 0 ? new Date(temp) : null;
        temp = in.readLong();
        this.purchaseDate = temp > 0 ? new Date(temp) : null;
    }

    /**
     * A null string yields null rather than an exception; malformed text still throws
     * JSONException from the JSONObject constructor.
     */
    public static Ticket fromJsonString(String json) throws JSONException {
        return json == null ? null : fromJson(new JSONObject(json));
    }

    /**
     * Builds a ticket from its JSON form.
     *
     * @param json ticket object with "fare" and "idtag" sub-objects
     * @return the ticket, or null if its fare, name or tag is missing or invalid
     * @throws JSONException if "id", "status" or the fare id is missing
     */
    public static Ticket fromJson(JSONObject json) throws JSONException {
        Ticket t = new Ticket();
        // id and status arrive as strings and are parsed, so a non-numeric value throws
        // NumberFormatException, which this method does not catch.
        t.setId(Long.parseLong(json.getString("id")));
        t.setStatus(Integer.parseInt(json.getString("status")));
        t.setUnits(json.optInt("units", 0));
        String sDate = json.optString("startDate", "");
        // The literal text "null" is treated like a missing key, giving a null date.
        if ("null".equals(sDate)) {
            sDate = "";
        }
        try {
            // Empty text gives a null date. A parse failure is logged and also leaves the date
            // null, so a bad date never rejects the ticket.
            Date date = TextUtils.isEmpty(sDate) ? null : DateFormatUtils.parse(sDate);
            t.setStartDate(date);
        } catch (ArrayIndexOutOfBoundsException | ParseException e) {
            ViewUtils.logException(e);
            t.setStartDate(null);
            ViewUtils.logMessage("invalid startDate: " + sDate + " for id " + t.getId());
        }

        sDate = json.optString("expiryDate", "");
        if ("null".equals(sDate)) {
            sDate = "";
        }
        try {
            Date date = TextUtils.isEmpty(sDate) ? null : DateFormatUtils.parse(sDate);
            t.setExpiryDate(date);
        } catch (ArrayIndexOutOfBoundsException | ParseException e) {
            ViewUtils.logException(e);
            t.setExpiryDate(null);
            ViewUtils.logMessage("invalid expiryDate: " + sDate + " for id " + t.getId());
        }

        sDate = json.optString(FIELD_PURCHASE_DATE, "");
        if ("null".equals(sDate)) {
            sDate = "";
        }
        try {
            Date date = TextUtils.isEmpty(sDate) ? null : DateFormatUtils.parse(sDate);
            t.setPurchaseDate(date);
            // Only a positive id is looked up. A stored ticket with the same id and a purchase
            // date overrides the value just parsed, even a valid one: stored 1000 ms and parsed
            // 2000 ms leave 1000 ms. The lookup sits inside the try, but only parse and
            // array-index errors are caught.
            if (t.getId() > 0) {
                Ticket oldTicket = App.getBoxStore().boxFor(Ticket.class).get(t.getId());
                if (oldTicket != null && oldTicket.getPurchaseDate() != null) {
                    //retain original purchase date
                    t.setPurchaseDate(oldTicket.getPurchaseDate());
                }
            }
        } catch (ArrayIndexOutOfBoundsException | ParseException e) {
            ViewUtils.logException(e);
            t.setPurchaseDate(null);
            ViewUtils.logMessage("invalid purchase date: " + sDate + " for id " + t.getId());
        }

        // A missing fare, or one that is not an object, rejects the whole ticket after logging.
        JSONObject jsonFare = json.optJSONObject("fare");
        if (jsonFare == null) {
            ViewUtils.logMessage("Empty fare for id " + t.getId());
            return null;
        } else {
            // A non-numeric fare id throws NumberFormatException.
            t.setFareId(Long.parseLong(jsonFare.getString("id")));
            t.setNameLocal(jsonFare.optString("shortName", ""));
            // shortName becomes nameLocal. The text "null" or an empty name rejects the ticket, so
            // any ticket returned has a non-empty name.
            if ("null".equals(t.getNameLocal())) {
                t.setNameLocal("");
            }

            if (TextUtils.isEmpty(t.getNameLocal())) {
                ViewUtils.logMessage("Empty name for id " + t.getId());
                return null;
            }
        }

        JSONObject jsonTag = json.optJSONObject("idtag");
        if (jsonTag == null) {
            ViewUtils.logMessage("Empty tag for id " + t.getId());
            return null;
        }
        // A null result rejects the ticket; only the tag's id and name are copied onto the ticket.
        NfcTag nfcTag = NfcTag.fromJsonObject(jsonTag);
        if (nfcTag == null) {
            ViewUtils.logMessage("Invalid nfc tag in ticket: " + t.getId());
            return null;
        }
        t.setTagId(nfcTag.getId());
        t.setTagName(nfcTag.getName());

        return t;
    }

    /**
     * A ticket with no expiry date never expires. Otherwise expiry must be strictly later than
     * now: an expiry of 5000 ms checked at 5000 ms is already invalid.
     */
    public boolean isValid() {
        return (this.expiryDate == null) || (this.expiryDate.getTime() > new Date().getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Dates are written as epoch milliseconds, with 0 for null. This order must match the
        // parcel constructor.
        dest.writeLong(this.id);
        dest.writeLong(this.fareId);
        dest.writeLong(this.tagId);
        dest.writeInt(this.units);
        dest.writeLong(this.startDate == null ? 0 : this.startDate.getTime());
        dest.writeLong(this.expiryDate == null ? 0 : this.expiryDate.getTime());
        dest.writeLong(this.purchaseDate == null ? 0 : this.purchaseDate.getTime());
    }

    public long getFareId() {
        return fareId;
    }

    public void setFareId(long fareId) {
        this.fareId = fareId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public String getNameLocal() {
        return nameLocal;
    }

    public void setNameLocal(String nameLocal) {
        this.nameLocal = nameLocal;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    /**
     * Returns the expiry date; no separate end date is stored.
     */
    public Date getEndDate() {
        return getExpiryDate();
    }

    /** Status 1 is an active ticket, 0 an old one. */
    public boolean isActive() {
        return status == 1;
    }
}
