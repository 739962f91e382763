/*
 * Holds one account event record that is stored with ObjectBox and built from a server JSON object
 * by fromJson, which parses text ids and dates, discards coordinates of magnitude 0.001 or less,
 * and sets sortDate from the three dates. Raw action codes map to localized labels through static
 * arrays that are filled lazily on first use and kept in matching index order, so a label's index
 * finds its code. Per-instance caches keep the label, description id and extended id once
 * computed, so they reflect the action and actionType seen on the first call. EventEntryCursor
 * reads the getters and public fields when writing a record, and compareTo orders entries by
 * sortDate.
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;
import android.text.TextUtils;

import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;
import io.objectbox.converter.PropertyConverter;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entries sort ascending by sortDate, so sortDate must be set on both sides before compareTo runs;
 * fromJson sets it, and other creators must call setSortDate themselves.
 */
@Entity
public class EventEntry implements Comparable<EventEntry> {

    /**
     * Stores a position as "latitude;longitude".
     */
    public static class LocationConverter implements PropertyConverter<LatLng, String> {
        /**
         * Splits on ';' and reads the first part as latitude and the second as longitude, so
         * "55.75;37.62" becomes LatLng(55.75, 37.62); a null column gives a null position.
         */
        @Override
        public LatLng convertToEntityProperty(String s) {
            if (s == null) return null;
            // A value without ';' leaves arr with one element and arr[1] throws
            // ArrayIndexOutOfBoundsException; a non-numeric part makes Double.parseDouble throw
            // NumberFormatException.
            String[] arr = s.split(";");
            double x = Double.parseDouble(arr[0]);
            double y = Double.parseDouble(arr[1]);
            return new LatLng(x, y);
        }

        @Override
        public String convertToDatabaseValue(LatLng latLng) {
            // Joins the two doubles with ';' in their default string form, the inverse of
            // convertToEntityProperty, so LatLng(55.75, 37.62) is stored as "55.75;37.62".
            return latLng == null ? null : latLng.latitude + ";" + latLng.longitude;
        }
    }

    /**
     * Raw action codes as they arrive in the JSON "action" field; the switches in getActionText,
     * getActionDesc and getActionExtended compare against these exact strings.
     */
    public static final String ACTION_AUTHORIZATION = "AUTHORIZATION";
    public static final String ACTION_REVERSAL = "REVERSAL";
    public static final String ACTION_CREDIT = "CREDIT";
    public static final String ACTION_DEBIT = "DEBIT";
    public static final String ACTION_TAP = "TAP";
    public static final String ACTION_REAUTH = "REPAYMENT_ATTEMPT";

    /**
     * Default for a missing "action" key; no switch case matches it, so such entries fall through
     * to the unknown label and description 0.
     */
    private static final String ACTION_UNKNOWN = "";

    /**
     * isClosed compares status with this value only, so any other status, including the empty
     * default, counts as open in getStatusText.
     */
    public static final String STATUS_DONE = "CLOSED";
    public static final String STATUS_OPEN = "OPEN";
    private static final String STATUS_UNKNOWN = "";

    /**
     * Lazily built caches shared by all instances; the getters return these arrays themselves, so
     * a caller writing into one changes it for every later caller.
     */
    private static String[] actionsTopRaw;
    private static String[] actionsAllRaw;
    private static String[] actionsAllDisplay;

    /**
     * Scans the display labels for an exact match and returns the raw code at the same index,
     * relying on getActionsAllDisplay and getActionsAllRaw listing actions in the same order; for
     * example the third label (credit) yields "CREDIT". Returns null when no label matches,
     * including when actionDisplay is null.
     */
    public static String getActionRawForDisplay(final Context context, final String actionDisplay) {
        for (int i = 0; i < getActionsAllDisplay(context).length; i++) {
            if (getActionsAllDisplay(context)[i].equals(actionDisplay)) {
                return getActionsAllRaw()[i];
            }
        }
        return null;
    }

    /**
     * Labels are read from the first context passed and reused on every later call, and their
     * order must stay aligned with getActionsAllRaw.
     */
    public static String[] getActionsAllDisplay(final Context context) {
        if (actionsAllDisplay != null) {
            return actionsAllDisplay;
        }
        actionsAllDisplay = new String[]{
                context.getString(StringIds.actionReversal),
                context.getString(StringIds.actionAuthorization),
                context.getString(StringIds.actionCredit),
                context.getString(StringIds.actionDebit),
                context.getString(StringIds.actionReauth),
                context.getString(StringIds.actionTap),
        };
        return actionsAllDisplay;
    }

    public static String[] getActionsAllRaw() {
        if (actionsAllRaw != null) {
            return actionsAllRaw;
        }
        // Same order as getActionsAllDisplay: reversal, authorization, credit, debit, repayment
        // attempt, tap.
        actionsAllRaw = new String[]{
                ACTION_REVERSAL,
                ACTION_AUTHORIZATION,
                ACTION_CREDIT,
                ACTION_DEBIT,
                ACTION_REAUTH,
                ACTION_TAP
        };
        return actionsAllRaw;
    }

    protected long accountId;
    private double amount;
    private String amountCurrency = "";
    private String action;
    private String status;
    private String serviceName;
    private String fareName;
    private String transportName;
    private String idTagName;
    private String pan;
    private String ticketNumber;
    /**
     * Three timestamps from the server; any may be null when absent or unparsable, and sortDate is
     * derived from them.
     */
    protected Date eventDate;
    protected Date paymentDate;
    protected Date terminalDate;
    private Date sortDate;
    /**
     * params and parameters are read from separate JSON keys and written to separate columns.
     */
    private String params;
    /**
     * Numeric subtype that refines DEBIT and CREDIT in getActionDesc and getActionExtended; a
     * missing key leaves it 0, which matches no subtype case.
     */
    private int actionType;
    private long serviceId;
    private long transportTypeId;
    private long idTagId;
    protected long id;

    private String orderNumber;
    private String deviceNumber;
    private String panHash;
    private LatLng position;
    private LatLng position2;
    private long parentId;
    public String parameters;

    /**
     * -1 marks "not yet computed", distinct from 0, which getActionDesc stores when an action has
     * no description, so a 0 result is cached too.
     */
    private int actionDesc = -1;
    /**
     * 0 marks "not yet computed" for getActionExtended.
     */
    private int actionExtended = 0;
    /**
     * Cached label from getActionText; null until the first call.
     */
    private String actionBasic = null;
    private Boolean expense = null;
    /**
     * Cached result of isRide; null until the first call.
     */
    private Boolean ride = null;
    /**
     * EventEntryCursor.put writes neither this field nor the cache fields above.
     */
    public boolean isOpenTapGroup = false;
    public String transportType;
    public String fareShortName;

    /**
     * Missing string keys become "" through org.json optString, so most text fields end up empty
     * rather than null; absent "amountCurrency" and "serviceName" fall back to the client currency
     * and defProductServiceName. A missing "id" raises JSONException, a non-numeric id or numeric
     * id field raises NumberFormatException out of this method, while bad dates are logged and
     * handled below.
     */
    public static EventEntry fromJson(final JSONObject json, final String defProductServiceName) throws JSONException {
        EventEntry eventEntry = new EventEntry();
        // "id" is required: getString throws JSONException when it is absent, and the text must
        // parse as a long.
        eventEntry.id = Long.parseLong(json.getString("id"));
        eventEntry.panHash = json.optString("panHash");
        eventEntry.actionType = json.optInt("actionType");
        eventEntry.params = json.optString("params");
        eventEntry.parameters = json.optString("parameters");
        // optDouble gives NaN when "amount" is missing or not numeric.
        eventEntry.amount = json.optDouble("amount");
        eventEntry.amountCurrency = json.optString("amountCurrency", ClientSettings.getInstance().getCurrency());
        eventEntry.serviceName = json.optString("serviceName", defProductServiceName);

        eventEntry.fareName = json.optString("fareName");
        eventEntry.fareShortName = json.optString("fareShortName");
        eventEntry.transportName = json.optString("transportName");
        eventEntry.idTagName = json.optString("idtagName");
        eventEntry.pan = json.optString("pan");
        eventEntry.ticketNumber = json.optString("ticketNumber");
        eventEntry.orderNumber = json.optString("ordernumber");
        eventEntry.deviceNumber = json.optString("deviceNumber");

        // An absent "action" becomes "", so entries built here never carry a null action into the
        // switch statements on getAction.
        eventEntry.action = json.optString("action", ACTION_UNKNOWN);
        eventEntry.status = json.optString("status", STATUS_UNKNOWN);

        eventEntry.transportType = json.optString("transportType");

        // Each date is parsed only when the text is non-empty; an empty or missing value leaves
        // the date null without logging.
        String eventDateStr = json.optString("eventDate");
        try {
            eventEntry.eventDate = TextUtils.isEmpty(eventDateStr) ? null : DateFormatUtils.parse(eventDateStr);
        } catch (ParseException | ArrayIndexOutOfBoundsException ex) {
            // A malformed date is logged, recorded as an audit exception and an audit event with
            // the entry id, shown to the user, and leaves eventDate null instead of failing the
            // whole entry.
            ViewUtils.logError(ex);
            AuditEvent.logException(ex);
            AuditEvent.logEvent("log", "Invalid event date in " + eventEntry.id + ": " + eventDateStr);
            eventEntry.eventDate = null;
            ViewUtils.showError("invalid eventDate: " + eventDateStr);
        }
        String paymentDateStr = json.optString("paymentDate");
        try {
            eventEntry.paymentDate = TextUtils.isEmpty(paymentDateStr) ? null : DateFormatUtils.parse(paymentDateStr);
        } catch (ParseException | ArrayIndexOutOfBoundsException ex) {
            ViewUtils.logError(ex);
            AuditEvent.logException(ex);
            AuditEvent.logEvent("log", "Invalid payment date in " + eventEntry.id + ": " + paymentDateStr);
            eventEntry.paymentDate = null;
            ViewUtils.showError("invalid paymentDate: " + paymentDateStr);
        }
        String terminalDateStr = json.optString("terminalDate");
        try {
            // Parsed after eventDate and paymentDate because its fallback below reads both.
            eventEntry.terminalDate = TextUtils.isEmpty(terminalDateStr) ? null : DateFormatUtils.parse(terminalDateStr);
        } catch (ParseException | ArrayIndexOutOfBoundsException ex) {
            ViewUtils.logError(ex);
            AuditEvent.logException(ex);
            AuditEvent.logEvent("log", "Invalid terminal date in " + eventEntry.id + ": " + terminalDateStr);
            ViewUtils.showError("invalid terminal date: " + terminalDateStr);
            // Unlike the other two dates, a bad terminal date is replaced by ViewUtils.maxDate
            // over eventDate and paymentDate instead of null.
            eventEntry.terminalDate = ViewUtils.maxDate(new Date[]{eventEntry.eventDate, eventEntry.paymentDate, null});
        }
        // Must run after all three dates are set, since it reads them; compareTo depends on this
        // value.
        eventEntry.sortDate = eventEntry.computeSortDate();

        String serviceIdStr = json.optString("serviceId");
        // An empty or missing id gives 0; a non-numeric value throws NumberFormatException. The
        // three ids below follow the same rule.
        eventEntry.serviceId = TextUtils.isEmpty(serviceIdStr) ? 0 : Long.parseLong(serviceIdStr);

        String transportTypeIdStr = json.optString("transportTypeId");
        eventEntry.transportTypeId = TextUtils.isEmpty(transportTypeIdStr) ? 0 : Long.parseLong(transportTypeIdStr);

        String accountIdStr = json.optString("accountId");
        eventEntry.accountId = TextUtils.isEmpty(accountIdStr) ? 0 : Long.parseLong(accountIdStr);

        String idtagIdStr = json.optString("idtagId");
        eventEntry.idTagId = TextUtils.isEmpty(idtagIdStr) ? 0 : Long.parseLong(idtagIdStr);

        // Coordinates close to zero are treated as missing
        JSONObject lat1Lon1Obj = json.optJSONObject("latlon1");
        // Cleared first so an object without usable coordinates leaves null; "x" is used as
        // latitude and "y" as longitude.
        eventEntry.setPosition(null);
        if (lat1Lon1Obj != null) {
            double x = lat1Lon1Obj.optDouble("x");
            double y = lat1Lon1Obj.optDouble("y");
            // Both parts must exceed 0.001 in magnitude: {"x":55.75,"y":0.0005} gives no position,
            // and a missing "x" gives NaN, for which the comparison is false, so it is dropped
            // too.
            if (Math.abs(x) > 0.001 && Math.abs(y) > 0.001) {
                eventEntry.setPosition(new LatLng(x, y));
            }
        }

        // Same rules for the second position, read from "latlon2".
        JSONObject lat1Lon2Obj = json.optJSONObject("latlon2");
        eventEntry.setPosition2(null);
        if (lat1Lon2Obj != null) {
            double x = lat1Lon2Obj.optDouble("x");
            double y = lat1Lon2Obj.optDouble("y");
            if (Math.abs(x) > 0.001 && Math.abs(y) > 0.001) {
                eventEntry.setPosition2(new LatLng(x, y));
            }
        }
        return eventEntry;
    }

    /**
     * The first four of getActionsAllRaw, leaving out repayment attempt and tap.
     */
    public static String[] getActionsTopRaw() {
        if (actionsTopRaw != null) {
            return actionsTopRaw;
        }
        actionsTopRaw = new String[]{
                ACTION_REVERSAL,
                ACTION_AUTHORIZATION,
                ACTION_CREDIT,
                ACTION_DEBIT
        };
        return actionsTopRaw;
    }

    public LatLng getPosition() {
        return position;
    }

    public LatLng getPosition2() {
        return position2;
    }

    long getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        // Never returns null, so a missing value reads as "".
        return serviceName == null ? "" : serviceName;
    }

    public Date getSortDate() {
        return sortDate;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Any status other than "CLOSED" shows the open label.
     */
    public String getStatusText(final Context context) {
        return context.getString(isClosed() ? StringIds.statusClosed : StringIds.statusOpen);
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public Date getTerminalDate() {
        return terminalDate;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getTransportName() {
        return transportName == null ? "" : transportName;
    }

    long getTransportTypeId() {
        return transportTypeId;
    }

    public boolean isClosed() {
        return STATUS_DONE.equals(status);
    }

    /**
     * Compares with the literal "DEBIT", the same text as ACTION_DEBIT.
     */
    public boolean isDebit() {
        return "DEBIT".equals(action);
    }

    /**
     * Computed from the action on the first call only; a later setAction does not change the
     * cached answer.
     */
    public boolean isRide() {
        if (ride == null) {
            ride = ACTION_AUTHORIZATION.equals(action);
        }
        return ride;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setPosition2(LatLng position2) {
        this.position2 = position2;
    }

    public void setSortDate(Date sortDate) {
        this.sortDate = sortDate;
    }

    @Override
    public int compareTo(EventEntry o) {
        // Ascending by sortDate milliseconds: an entry dated 10:00 sorts before one dated 11:00 on
        // the same day; a null sortDate on either side throws NullPointerException.
        return Long.compare(this.getSortDate().getTime(), o.getSortDate().getTime());
    }

    /**
     * Takes ViewUtils.maxDate over eventDate, terminalDate and paymentDate; setSortDate can store
     * a different value without recomputing.
     */
    public Date computeSortDate() {
        return ViewUtils.maxDate(new Date[]{eventDate, terminalDate, paymentDate});
    }

    public long getAccountId() {
        return accountId;
    }

    public String getAction() {
        return action;
    }

    /**
     * The label is resolved from ctx once and cached in actionBasic, so later calls ignore their
     * context and any later setAction.
     */
    public String getActionText(Context ctx) {
        if (actionBasic == null) {
            final String action = getAction();
            // A switch on a String throws NullPointerException when the action is null; entries
            // from fromJson have at least "", which reaches the unknown label.
            switch (action) {
                case ACTION_TAP:
                    actionBasic = ctx.getString(StringIds.actionTap);
                    break;
                case ACTION_DEBIT:
                    actionBasic = ctx.getString(StringIds.actionDebit);
                    break;
                case ACTION_REAUTH:
                    actionBasic = ctx.getString(StringIds.actionReauth);
                    break;
                case ACTION_REVERSAL:
                    actionBasic = ctx.getString(StringIds.actionReversal);
                    break;
                case ACTION_AUTHORIZATION:
                    actionBasic = ctx.getString(StringIds.actionAuthorization);
                    break;
                case ACTION_CREDIT:
                    actionBasic = ctx.getString(StringIds.actionCredit);
                    break;
                default:
                    actionBasic = ctx.getString(StringIds.actionUnknown);
            }
        }
        return actionBasic;
    }

    /**
     * Returns the string id describing the action, or 0 if there is none. The result is cached.
     */
    public int getActionDesc() {
        // For example DEBIT with actionType 51 gives debitType51Desc, DEBIT with type 4 gives 0,
        // and TAP or REPAYMENT_ATTEMPT always give 0.
        if (actionDesc == -1) {
            switch (getAction()) {
                case ACTION_DEBIT:
                    // DEBIT has a case 30 here that getActionExtended lacks.
                    switch (actionType) {
                        case 1:
                            actionDesc = StringIds.debitType1Desc;
                            break;
                        case 2:
                            actionDesc = StringIds.debitType2Desc;
                            break;
                        case 3:
                            actionDesc = StringIds.debitType3Desc;
                            break;
                        case 6:
                            actionDesc = StringIds.debitType6Desc;
                            break;
                        case 51:
                            actionDesc = StringIds.debitType51Desc;
                            break;
                        case 52:
                            actionDesc = StringIds.debitType52Desc;
                            break;
                        case 53:
                            actionDesc = StringIds.debitType53Desc;
                            break;
                        case 54:
                            actionDesc = StringIds.debitType54Desc;
                            break;
                        case 30:
                            actionDesc = StringIds.debitType30Desc;
                            break;
                        default:
                            actionDesc = 0;
                    }
                    break;
                case ACTION_REVERSAL:
                    actionDesc = StringIds.actionReversalDesc;
                    break;
                case ACTION_AUTHORIZATION:
                    actionDesc = StringIds.actionAuthorizationDesc;
                    break;
                case ACTION_CREDIT:
                    switch (actionType) {
                        case 3:
                            actionDesc = StringIds.creditType3Desc;
                            break;
                        case 41:
                            actionDesc = StringIds.creditType41Desc;
                            break;
                        case 42:
                            actionDesc = StringIds.creditType42Desc;
                            break;
                        case 43:
                            actionDesc = StringIds.creditType43Desc;
                            break;
                        case 44:
                            actionDesc = StringIds.creditType44Desc;
                            break;
                        default:
                            actionDesc = 0;
                    }
                    break;
                default:
                    actionDesc = 0;
            }
        }
        return actionDesc;
    }

    /**
     * Returns the string id naming the action, refined by the action type. The result is cached.
     */
    public int getActionExtended() {
        // For DEBIT and CREDIT the subtype refines the name and unknown subtypes fall back to the
        // plain action label, e.g. CREDIT with actionType 41 gives creditType41 and CREDIT with
        // type 7 gives actionCredit.
        if (actionExtended == 0) {
            switch (getAction()) {
                case ACTION_TAP:
                    actionExtended = StringIds.actionTap;
                    break;
                case ACTION_DEBIT:
                    switch (actionType) {
                        case 1:
                            actionExtended = StringIds.debitType1;
                            break;
                        case 2:
                            actionExtended = StringIds.debitType2;
                            break;
                        case 3:
                            actionExtended = StringIds.debitType3;
                            break;
                        case 6:
                            actionExtended = StringIds.debitType6;
                            break;
                        case 51:
                            actionExtended = StringIds.debitType51;
                            break;
                        case 52:
                            actionExtended = StringIds.debitType52;
                            break;
                        case 53:
                            actionExtended = StringIds.debitType53;
                            break;
                        case 54:
                            actionExtended = StringIds.debitType54;
                            break;
                        default:
                            // DEBIT with actionType 30 lands here with the generic debit label,
                            // although getActionDesc gives it its own description.
                            actionExtended = StringIds.actionDebit;
                    }
                    break;
                case ACTION_REAUTH:
                    actionExtended = StringIds.actionReauth;
                    break;
                case ACTION_REVERSAL:
                    actionExtended = StringIds.actionReversal;
                    break;
                case ACTION_AUTHORIZATION:
                    actionExtended = StringIds.actionAuthorization;
                    break;
                case ACTION_CREDIT:
                    switch (actionType) {
                        case 3:
                            actionExtended = StringIds.creditType3;
                            break;
                        case 41:
                            actionExtended = StringIds.creditType41;
                            break;
                        case 42:
                            actionExtended = StringIds.creditType42;
                            break;
                        case 43:
                            actionExtended = StringIds.creditType43;
                            break;
                        case 44:
                            actionExtended = StringIds.creditType44;
                            break;
                        default:
                            actionExtended = StringIds.actionCredit;
                    }
                    break;
                default:
                    // Covers the empty default action and any code not listed above.
                    actionExtended = StringIds.actionUnknown;
            }
        }
        return actionExtended;
    }

    public int getActionType() {
        return actionType;
    }

    public double getAmount() {
        return amount;
    }

    public String getAmountCurrency() {
        return amountCurrency;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getFareName() {
        return fareName;
    }

    public long getId() {
        return id;
    }

    public long getIdTagId() {
        return idTagId;
    }

    public String getIdTagName() {
        return idTagName;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getPan() {
        return pan;
    }

    public String getPanHash() {
        return panHash;
    }

    public String getParams() {
        return params;
    }

    public long getParentId() {
        return parentId;
    }

    /** The actions listed in a card's history. */
    public static String[] getTagEventActions() {
        // Returns the same cached array as getActionsTopRaw.
        return getActionsTopRaw();
    }
}
