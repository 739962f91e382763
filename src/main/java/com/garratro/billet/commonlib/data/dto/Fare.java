/*
 * Holds one purchasable fare built from a server JSON record, stored with ObjectBox and passed
 * between Android components as a Parcelable. fromJson reads the fare's rules to pick a type
 * (ticket, QR or virtual card). For tickets it then derives a validity period and a localized item
 * label, and for every fare it scales a price from minor units, returning null whenever a required
 * rule is absent or unreadable. For MONTH and YEAR tickets, splitByPeriod turns one parsed fare
 * into separate copies for the current and the next period, each with exactly one period flag set.
 * buildPaymentJson turns a single fare, with its dates and period rule, into a payment request
 * body.
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
public final class Fare implements Parcelable {
    /**
     * Values stored in fareType, which the is...Type checks compare against. A fare whose PURCHASE
     * rule names neither virtual_card nor ticket keeps a null fareType and matches none of them.
     */
    private static final String FARE_TYPE_TICKET = "ticket";
    private static final String FARE_TYPE_QR = "qr";
    private static final String FARE_TYPE_VIRTUAL_CARD = "virtual_card";
    /**
     * Day count of a DATE fare as text, set by fromJson and sent back as the rule value in
     * buildPaymentJson; FareCursor reads this field directly rather than through a getter.
     */
    public String dateAmountValue;
    /**
     * Identity of the fare: equals and hashCode use only this value, and the ObjectBox cursor
     * stores the id returned by put back here through setId.
     */
    private long id;
    private String name;
    private String shortName;
    private String description;
    private boolean active;
    /**
     * These three come from the outer JSON object rather than the nested fare object; the currency
     * code is upper-cased and feeRate is parsed as a whole number.
     */
    private String feeRateCurrency;
    private double feeRate;
    private int sortFeeRate;
    private double price;
    /**
     * Formatted price text built in fromJson from price plus the currency's fraction digits and
     * display name.
     */
    private String priceDisplay;
    private String priceCurrency;
    /**
     * Localized label for the list item: a day, month or year phrase from fromJson, later replaced
     * by a month name or a current/next year phrase in splitByPeriod.
     */
    private String itemDisplay;
    /**
     * Validity window; null when unset, which the parcel encodes as 0 milliseconds.
     */
    private Date startDate;
    private Date endDate;
    /**
     * DATE, MONTH or YEAR, taken from value2 of the PREPAID_EXPIRY rule; fromJson rejects any
     * other value.
     */
    private String periodType;
    private long periodRuleId;
    /**
     * ruleId of the PREPAID_EXPIRY rule, echoed in the payment JSON; the text "null" is stored as
     * an empty string.
     */
    private String periodRuleIdName;
    /**
     * Set when the expiry rule's value1 contains CURRENT or NEXT. A parsed fare may have both
     * flags set, and splitByPeriod gives each copy just one.
     */
    private boolean currentPeriod;
    private boolean nextPeriod;
    /**
     * Units bundled with a ticket fare. The value is 0 when PREPAID_UNITS is absent, and a value
     * above 0 selects the units variant of the label.
     */
    private long prepaidUnits;
    /**
     * Ids from the idtags array, in array order; the list starts empty, so fares without idtags
     * still return a list.
     */
    private ArrayList<Long> tagIds = new ArrayList<>();
    private String fareType;

    public Fare() {
    }

    /**
     * Field-by-field copy used by splitByPeriod. The copy shares the same tagIds list and Date
     * objects, so changing the list through one fare also changes the other.
     */
    private Fare(Fare fare) {
        id = fare.id;
        name = fare.name;
        shortName = fare.shortName;
        description = fare.description;
        active = fare.active;
        feeRateCurrency = fare.feeRateCurrency;
        feeRate = fare.feeRate;
        sortFeeRate = fare.sortFeeRate;
        price = fare.price;
        priceDisplay = fare.priceDisplay;
        priceCurrency = fare.priceCurrency;
        itemDisplay = fare.itemDisplay;
        startDate = fare.startDate;
        endDate = fare.endDate;
        periodType = fare.periodType;
        periodRuleId = fare.periodRuleId;
        periodRuleIdName = fare.periodRuleIdName;
        currentPeriod = fare.currentPeriod;
        nextPeriod = fare.nextPeriod;
        prepaidUnits = fare.prepaidUnits;
        tagIds = fare.tagIds;
        fareType = fare.fareType;
        dateAmountValue = fare.dateAmountValue;
    }

    /**
     * Date in the current month with the given day and the current time of day. A day past the
     * month's end rolls into the following month because Calendar is lenient by default.
     */
    private Date dateOfMonth(int day) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }

    /**
     * Adds the month before setting the day. On 31 January the add clamps to the last day of
     * February, and day 1 then gives 1 February; the time of day is kept, as in every helper here.
     */
    private Date startOfNextMonth() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Switching to January and then day 1 gives 1 January of next year, whatever today's month is.
     */
    private Date startOfNextYear() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private Date startOfMonth() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private Date startOfYear() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Goes to the first day of the month after next, then steps back one day to reach the last day
     * of next month. On 31 January: adding 2 months gives 31 March, day 1 gives 1 March, and minus
     * a day gives the end of February.
     */
    private Date endOfNextMonth() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 2);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * 31 December of next year; setting the month to December before the day keeps day 31 valid.
     */
    private Date endOfNextYear() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1);
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        return calendar.getTime();
    }

    /**
     * Same step-back method as endOfNextMonth but moving one month, so month lengths and leap
     * years need no table.
     */
    private Date endOfMonth() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    private Date endOfYear() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        return calendar.getTime();
    }

    /**
     * Expects the fare object, the idtags array and the fareRules map as siblings in the record.
     * Throws JSONException when a required key is missing, and returns null when the rules
     * describe no supported fare.
     */
    public static Fare fromJson(Context context, JSONObject json) throws JSONException {

        final Fare fare = new Fare();
        fare.feeRateCurrency = json.getString("feeRateCurrency").toUpperCase();
        fare.sortFeeRate = json.getInt("sortFeeRate");
        // feeRate must be a whole-number string; a decimal or empty value throws
        // NumberFormatException out of fromJson.
        fare.feeRate = Long.parseLong(json.getString("feeRate"));
        final JSONObject jsonFare = json.getJSONObject("fare");
        fare.id = Long.parseLong(jsonFare.getString("id"));
        fare.name = jsonFare.getString("name");
        fare.shortName = jsonFare.getString("shortName");
        fare.description = jsonFare.getString("description");
        fare.active = jsonFare.getBoolean("active");
        // idtags is optional, but each element's id must parse as a long or a
        // NumberFormatException escapes.
        final JSONArray jsonIdtags = json.optJSONArray("idtags");
        if (jsonIdtags != null)
            for (int i = 0; i < jsonIdtags.length(); ++i)
                fare.tagIds.add(Long.parseLong(jsonIdtags.getJSONObject(i).getString("id")));
        final JSONObject jsonFareRules = json.getJSONObject("fareRules");

        // Rules are checked in a fixed order: PREPAID first, then PURCHASE, then QR_PAYMENT. A
        // PREPAID or QR_PAYMENT rule that is present but whose value1 isn't "true" rejects the
        // fare instead of falling through to the next check.
        final JSONObject prepaid = jsonFareRules.optJSONObject("PREPAID");
        if (prepaid != null) {
            if (!"true".equals(prepaid.optString("value1"))) {
                return null;
            }

            fare.fareType = FARE_TYPE_TICKET;
        } else {
            // A PURCHASE rule with any other value1 leaves fareType null; such a fare skips the
            // ticket steps and is priced from PREPAID_FEE_RATE.
            final JSONObject purchase = jsonFareRules.optJSONObject("PURCHASE");
            if (purchase != null) {
                if (FARE_TYPE_VIRTUAL_CARD.equals(purchase.optString("value1"))) {
                    fare.fareType = FARE_TYPE_VIRTUAL_CARD;
                }
                if (FARE_TYPE_TICKET.equals(purchase.optString("value1"))) {
                    fare.fareType = FARE_TYPE_TICKET;
                }
            } else {
                final JSONObject qrPayment = jsonFareRules.optJSONObject("QR_PAYMENT");
                if (qrPayment != null) {
                    if (!"true".equals(qrPayment.optString("value1"))) {
                        return null;
                    }

                    fare.fareType = FARE_TYPE_QR;
                } else {
                    return null;
                }
            }
        }

        // The units rule is optional, but a PREPAID_UNITS value that isn't a whole number rejects
        // the fare.
        if (fare.isTicketType()) {
            fare.prepaidUnits = 0;
            final JSONObject jsonPrepaidUnits = jsonFareRules.optJSONObject("PREPAID_UNITS");
            if (jsonPrepaidUnits != null) {
                try {
                    fare.prepaidUnits = Long.parseLong(jsonPrepaidUnits.optString("value1"));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        if (fare.isTicketType()) {
            // Ticket fares must have an expiry rule. Its value1 carries either a day count or text
            // naming CURRENT and/or NEXT, so a non-numeric value leaves the count at 0.
            final JSONObject prepaidExpiry = jsonFareRules.optJSONObject("PREPAID_EXPIRY");
            if (prepaidExpiry == null) {
                return null;
            }

            long value1 = 0;
            try {
                value1 = Long.parseLong(prepaidExpiry.optString("value1"));
            } catch (NumberFormatException ignored) {
            }

            fare.periodRuleId = prepaidExpiry.optLong("id");

            fare.periodRuleIdName = prepaidExpiry.optString("ruleId");
            if ("null".equals(fare.periodRuleIdName))
                fare.periodRuleIdName = "";

            final String value2 = prepaidExpiry.optString("value1");
            // These are substring checks, so a value such as CURRENT_NEXT sets both flags; the
            // text "null" counts as empty and sets neither.
            fare.nextPeriod = (("null".equals(value2) ? "" : value2).contains("NEXT"));
            fare.currentPeriod = (("null".equals(value2) ? "" : value2).contains("CURRENT"));

            fare.periodType = prepaidExpiry.optString("value2");
            // Any period type other than DATE, MONTH or YEAR rejects the fare. MONTH and YEAR
            // cover the current month or year here, and splitByPeriod later sets the dates for
            // each chosen period.
            switch (fare.periodType) {
                case "DATE":
                    fare.startDate = ViewUtils.adjustToDayBoundary(new Date(), true);
                    // The end is value1 days from today, counting today as the first day. For
                    // example, value1 = 40 rolls past the end of the month into the next one.
                    fare.endDate = ViewUtils.adjustToDayBoundary(fare.dateOfMonth(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + (int) value1 - 1), false);
                    fare.dateAmountValue = "" + value1;
                    break;
                case "MONTH":
                    fare.startDate = ViewUtils.adjustToDayBoundary(fare.startOfMonth(), true);
                    fare.endDate = ViewUtils.adjustToDayBoundary(fare.endOfMonth(), false);
                    break;
                case "YEAR":
                    fare.startDate = ViewUtils.adjustToDayBoundary(fare.startOfYear(), true);
                    fare.endDate = ViewUtils.adjustToDayBoundary(fare.endOfYear(), false);
                    break;
                default:
                    return null;
            }

            // With units, the label's format string gets the unit count, plus the day count for
            // DATE. Without units, only the DATE string takes an argument, the day count.
            if (fare.prepaidUnits > 0) {
                switch (fare.periodType) {
                    case "DATE":
                        fare.itemDisplay = context.getString(StringIds.fareUnitsForDays, fare.prepaidUnits, value1);
                        break;
                    case "MONTH":
                        fare.itemDisplay = context.getString(StringIds.fareUnitsForMonth, fare.prepaidUnits);
                        break;
                    case "YEAR":
                        fare.itemDisplay = context.getString(StringIds.fareUnitsForYear, fare.prepaidUnits);
                        break;
                    default:
                        return null;
                }
            } else {
                switch (fare.periodType) {
                    case "DATE":
                        // N дней
                        fare.itemDisplay = context.getString(StringIds.fareForDays, value1);
                        break;
                    case "MONTH":
                        fare.itemDisplay = context.getString(StringIds.fareForMonth);
                        break;
                    case "YEAR":
                        fare.itemDisplay = context.getString(StringIds.fareForYear);
                        break;
                    default:
                        return null;
                }
            }
        }

        // QR fares are priced from FEE_RATE and all others from PREPAID_FEE_RATE; a missing rule
        // or a non-numeric value1 rejects the fare.
        final JSONObject jsonFee = jsonFareRules.optJSONObject(!FARE_TYPE_QR.equals(fare.getFareType()) ? "PREPAID_FEE_RATE" : "FEE_RATE");
        if (jsonFee == null) {
            return null;
        }

        double value1 = 0;
        try {
            value1 = Double.parseDouble(jsonFee.optString("value1"));
        } catch (NumberFormatException ignored) {
            return null;
        }

        // value2 holds the currency code, which supplies both the fraction digits used below and
        // the display name.
        fare.priceCurrency = jsonFee.optString("value2");
        final CurrencyUnit currencyUnit = CurrencyUnit.forCode(fare.priceCurrency);
        // The amount arrives in minor units; scale it by the currency's fraction digits
        switch (currencyUnit.getFractionDigits()) {
            // Example: value1 1250 with two fraction digits becomes 12.5. Zero or -1 digits leave
            // the amount unchanged, and any count outside -1 to 5 rejects the fare.
            case 0:
            case -1:
                break;
            case 1:
                value1 /= 10;
                break;
            case 2:
                value1 /= 100;
                break;
            case 3:
                value1 /= 1000;
                break;
            case 4:
                value1 /= 10000;
                break;
            case 5:
                value1 /= 100000;
                break;
            default:
                return null;
        }

        fare.price = value1;
        // The display string uses the same fraction digits that scaled the amount above.
        fare.priceDisplay = DateFormatUtils.formatPrice(fare.price, currencyUnit.getFractionDigits(), currencyUnit.getDisplayName());

        return fare;
    }

    public long getPrepaidUnits() {
        return prepaidUnits;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getPriceDisplay() {
        return priceDisplay;
    }

    public String getShortName() {
        return shortName;
    }

    int getSortFeeRate() {
        return sortFeeRate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public ArrayList<Long> getTagIds() {
        return tagIds;
    }

    boolean isActive() {
        return active;
    }

    public boolean isCurrentPeriod() {
        return currentPeriod;
    }

    public boolean isNextPeriod() {
        return nextPeriod;
    }

    /**
     * The constant is compared first, so a null fareType yields false instead of throwing.
     */
    public boolean isQrType() {
        return FARE_TYPE_QR.equals(getFareType());
    }

    public boolean isTicketType() {
        return FARE_TYPE_TICKET.equals(getFareType());
    }

    public boolean isVirtualCardType() {
        return FARE_TYPE_VIRTUAL_CARD.equals(getFareType());
    }

    public void setCurrentPeriod(boolean currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    void setId(long id) {
        this.id = id;
    }

    public void setNextPeriod(boolean nextPeriod) {
        this.nextPeriod = nextPeriod;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * Builds the purchase body with the idtag and account ids as strings, the fare id, one rule
     * echoing the expiry ruleId, and the start and expiry dates. For DATE the rule value is the
     * day count; otherwise it is CURRENT whenever currentPeriod is set, so a fare with both flags
     * sends CURRENT. A copy from splitByPeriod carries exactly one flag, which matches its dates.
     */
    public JSONObject buildPaymentJson(long accountId, long idTagId) throws JSONException {
        final JSONObject paymentJson = new JSONObject();

        final JSONObject idTag = new JSONObject();
        idTag.put("id", "" + idTagId);
        paymentJson.put("idtag", idTag);

        final JSONObject account = new JSONObject();
        account.put("id", "" + accountId);
        paymentJson.put("account", account);

        final JSONObject fareJson = new JSONObject();
        fareJson.put("id", "" + getId());

        final JSONObject rule = new JSONObject();
        rule.put("ruleId", periodRuleIdName);
        rule.put("value1", "DATE".equals(periodType) ? dateAmountValue : (currentPeriod ? "CURRENT" : "NEXT"));
        rule.put("value2", periodType);

        final JSONArray rules = new JSONArray();
        rules.put(rule);
        fareJson.put("fareRules", rules);

        paymentJson.put("fare", fareJson);

        paymentJson.put("startDate", DateFormatUtils.formatDate(startDate));
        paymentJson.put("expiryDate", DateFormatUtils.formatDate(endDate));

        return paymentJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Expands one fare into the entries a user can choose from. A DATE fare returns a list holding
     * this same object, while MONTH and YEAR fares yield a copy per set flag, current first, each
     * with its own dates and label. With neither flag set the list is empty; an unknown period
     * type returns null.
     */
    public ArrayList<Fare> splitByPeriod(Context context) {
        final ArrayList<Fare> fares = new ArrayList<>();

        if ("DATE".equals(periodType)) {
            fares.add(this);
        } else {
            if (currentPeriod) {
                final Fare thisMonth = new Fare(this);
                switch (periodType) {
                    case "MONTH":
                        thisMonth.startDate = ViewUtils.adjustToDayBoundary(startOfMonth(), true);
                        thisMonth.endDate = ViewUtils.adjustToDayBoundary(endOfMonth(), false);
                        // MONTH copies are labelled by DateFormatUtils.formatMonth from their
                        // start date, replacing the units phrase that fromJson set.
                        thisMonth.itemDisplay = DateFormatUtils.formatMonth(thisMonth.startDate, true);
                        break;
                    case "YEAR":
                        // YEAR labels keep the units variant when prepaidUnits is above 0; the
                        // next-year copy below uses separate next-year strings.
                        thisMonth.itemDisplay = prepaidUnits > 0 ? context.getString(StringIds.fareUnitsForYear, thisMonth.prepaidUnits) : context.getString(StringIds.fareForYear);
                        thisMonth.startDate = ViewUtils.adjustToDayBoundary(startOfYear(), true);
                        thisMonth.endDate = ViewUtils.adjustToDayBoundary(endOfYear(), false);
                        break;
                    default:
                        return null;
                }
                thisMonth.setCurrentPeriod(true);
                thisMonth.setNextPeriod(false);
                fares.add(thisMonth);
            }
            if (nextPeriod) {
                final Fare nextMonth = new Fare(this);
                switch (periodType) {
                    case "MONTH":
                        nextMonth.startDate = ViewUtils.adjustToDayBoundary(startOfNextMonth(), true);
                        nextMonth.endDate = ViewUtils.adjustToDayBoundary(endOfNextMonth(), false);
                        nextMonth.itemDisplay = DateFormatUtils.formatMonth(nextMonth.startDate, true);
                        break;
                    case "YEAR":
                        nextMonth.itemDisplay = prepaidUnits > 0 ? context.getString(StringIds.fareUnitsForNextYear, nextMonth.prepaidUnits) : context.getString(StringIds.fareForNextYear);
                        nextMonth.startDate = ViewUtils.adjustToDayBoundary(startOfNextYear(), true);
                        nextMonth.endDate = ViewUtils.adjustToDayBoundary(endOfNextYear(), false);
                        break;
                    default:
                        return null;
                }
                nextMonth.setCurrentPeriod(false);
                nextMonth.setNextPeriod(true);
                fares.add(nextMonth);
            }
        }
        return fares;
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so the current-period and next-period copies of one fare count as
        // the same element in sets and as the same map key.
        return o instanceof Fare && id == ((Fare) o).id;
    }

    @Override
    public int hashCode() {
        // Same mix of the high and low 32-bit halves as Long.hashCode.
        return (int) (id ^ (id >>> 32));
    }

    String getDescription() {
        return description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getFareType() {
        return fareType;
    }

    double getFeeRate() {
        return feeRate;
    }

    String getFeeRateCurrency() {
        return feeRateCurrency;
    }

    public long getId() {
        return id;
    }

    public String getItemDisplay() {
        return itemDisplay;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Fare(Parcel) exactly; a new field has to go
        // at the same position in both.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.shortName);
        dest.writeString(this.description);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.feeRateCurrency);
        dest.writeDouble(this.feeRate);
        dest.writeInt(this.sortFeeRate);
        dest.writeDouble(this.price);
        dest.writeString(this.priceDisplay);
        dest.writeString(this.priceCurrency);
        dest.writeString(this.itemDisplay);
        // A null date is written as 0 and the reader turns 0 back into null, so a date at exactly
        // the epoch also comes back as null.
        dest.writeLong(this.startDate == null ? 0 : this.startDate.getTime());
        dest.writeLong(this.endDate == null ? 0 : this.endDate.getTime());
        dest.writeString(this.periodType);
        dest.writeLong(this.periodRuleId);
        dest.writeString(this.periodRuleIdName);
        dest.writeInt(this.currentPeriod ? 1 : 0);
        dest.writeInt(this.nextPeriod ? 1 : 0);
        dest.writeLong(this.prepaidUnits);
        dest.writeString(this.fareType);
        dest.writeString(this.dateAmountValue);
        dest.writeList(this.tagIds);
    }

    /**
     * Reads fields in the order writeToParcel wrote them; tagIds is filled into the list that the
     * field initializer already created.
     */
    protected Fare(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.shortName = in.readString();
        this.description = in.readString();
        this.active = in.readByte() != 0;
        this.feeRateCurrency = in.readString();
        this.feeRate = in.readDouble();
        this.sortFeeRate = in.readInt();
        this.price = in.readDouble();
        this.priceDisplay = in.readString();
        this.priceCurrency = in.readString();
        this.itemDisplay = in.readString();
        long tmpStartDate = in.readLong();
        this.startDate = tmpStartDate == 0 ? null : new Date(tmpStartDate);
        long tmpEndDate = in.readLong();
        this.endDate = tmpEndDate == 0 ? null : new Date(tmpEndDate);
        this.periodType = in.readString();
        this.periodRuleId = in.readLong();
        this.periodRuleIdName = in.readString();
        this.currentPeriod = in.readByte() == 1;
        this.nextPeriod = in.readByte() == 1;
        this.prepaidUnits = in.readLong();
        this.fareType = in.readString();
        this.dateAmountValue = in.readString();
        in.readList(this.tagIds, Long.class.getClassLoader());
    }

    /**
     * Lets Android rebuild Fare objects, and arrays of them, from a Parcel.
     */
    public static final Creator<Fare> CREATOR = new Creator<Fare>() {
        @Override
        public Fare createFromParcel(Parcel source) {
            return new Fare(source);
        }

        @Override
        public Fare[] newArray(int size) {
            return new Fare[size];
        }
    };

    public long getPeriodRuleId() {
        return periodRuleId;
    }

    public String getPeriodRuleIdName() {
        return periodRuleIdName;
    }

    public String getPeriodType() {
        return periodType;
    }

    public String getCurrency() {
        return getPriceCurrency();
    }
}
