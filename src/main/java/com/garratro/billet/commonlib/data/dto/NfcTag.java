/*
 * Represents a stored card or tag and moves it between three forms: JSON to and from the server
 * (fromJsonObject, toJson), a Parcel between Android components, and an ObjectBox row written by
 * NfcTagCursor. Its kind is the type string, one of the three TAG_TYPE constants; fromJsonObject
 * rejects any other, and toJson sends an empty type as a transport card. Several fields play two
 * roles: uid is also the PAN and the card number, and code is also a bank card's expiry.
 * cardHolder, cvc and parking travel only in the Parcel, because neither toJson nor
 * NfcTagCursor.put writes them. Identity, equals and hashCode rest on the id alone.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public final class NfcTag implements Comparable<NfcTag>, Parcelable {
    /**
     * Rebuilds a tag through the Parcel constructor, which must read fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<NfcTag> CREATOR = new Creator<NfcTag>() {
        public NfcTag createFromParcel(Parcel in) {
            return new NfcTag(in);
        }

        public NfcTag[] newArray(int size) {
            return new NfcTag[size];
        }
    };
    public static final String TAG_TYPE_TRANSPORT_CARD = "transport_card";
    public static final String TAG_TYPE_BANK_CARD = "bank_card";
    public static final String TAG_TYPE_VIRTUAL_CARD = "virtual_card";
    /**
     * Stays 0 until the tag is stored or read from JSON; equals treats all unsaved tags as the
     * same tag, and toJson leaves out an id of 0.
     */
    private long id = 0;
    /**
     * Read from the JSON key "key"; getPan, setCardNumber and getMaskedPan all work on this same
     * value, and isValid only checks that it is non-empty.
     */
    private String uid;
    private String name = "";
    /**
     * 0 means no account: fromJsonObject keeps 0 when the account or its id is absent, and toJson
     * then leaves out the account object.
     */
    private long accountId = 0;
    private String type = "";
    private String alias = "";
    /**
     * Unlike the other strings it starts as null; toJson sends null as "", and NfcTagCursor.put
     * skips writing it.
     */
    private String code = null;
    /**
     * Set from the JSON status: 0 sets systemBlocked, -1 sets userBlocked, and any other value
     * (the default is 1) leaves both false.
     */
    private boolean systemBlocked = false;
    private boolean userBlocked = false;
    private String data;
    private String keyHash;
    public String cardHolder;
    public String cvc;
    public boolean parking;

    public NfcTag() {
    }

    /**
     * Reads the same fourteen values, in the same order, that writeToParcel writes; booleans
     * arrive as ints, and only 1 means true.
     */
    protected NfcTag(Parcel in) {
        this.name = in.readString();
        this.id = in.readLong();
        this.accountId = in.readLong();
        this.type = in.readString();
        this.alias = in.readString();
        this.code = in.readString();
        this.systemBlocked = in.readInt() == 1;
        this.userBlocked = in.readInt() == 1;
        this.uid = in.readString();
        this.data = in.readString();
        this.cardHolder = in.readString();
        this.cvc = in.readString();
        this.keyHash = in.readString();
        this.parking = in.readInt() == 1;
    }

    public static NfcTag fromJsonString(String json) throws JSONException {
        // A null string gives null; malformed JSON throws JSONException from the JSONObject
        // constructor.
        if (json == null) {
            return null;
        } else {
            JSONObject obj = new JSONObject(json);
            return fromJsonObject(obj);
        }
    }

    /**
     * Returns null, not an exception, when the type is unknown, so callers must handle null; a
     * missing "name" or "id" throws JSONException, and a non-numeric id throws
     * NumberFormatException.
     */
    public static NfcTag fromJsonObject(JSONObject obj) throws JSONException {
        NfcTag card = new NfcTag();

        card.name = obj.getString("name");
        card.id = Long.parseLong(obj.getString("id"));
        card.uid = obj.optString("key", "");
        card.alias = obj.optString("alias");

        // optString yields "" for a missing alias; the literal text "null" is also mapped to "",
        // so neither form reaches the stored alias.
        if (TextUtils.isEmpty(card.alias) || "null".equals(card.alias)) {
            card.alias = "";
        }
        card.code = obj.optString("code");
        if (TextUtils.isEmpty(card.code) || "null".equals(card.code)) {
            card.code = "";
        }
        card.accountId = 0;
        JSONObject account = obj.optJSONObject("account");
        if (account != null) {
            String accountID = account.optString("id");
            // An account id of "" or "null" leaves accountId at 0.
            if (!TextUtils.isEmpty(accountID) && !"null".equals(accountID)) {
                card.accountId = Long.parseLong(accountID);
            }
        }
        card.type = obj.optString("type");
        // This check runs after id and name are set, so the log line can include the rejected
        // card's id.
        if (!card.isTransportCard() && !card.isBankCard() && !card.isVirtualCard()) {
            //Don't know how to handle this card
            ViewUtils.log("Unknown tag type: " + card.type + " in " + card.getId());
            return null;
        }
        int status = obj.optInt("status", 1);
        card.systemBlocked = status == 0;
        card.userBlocked = status == -1;

        // On this path a missing data or keyHash becomes "", never null.
        card.data = obj.optString("data");
        card.keyHash = obj.optString("keyHash");

        return card;
    }

    public boolean isVirtualCard() {
        return TAG_TYPE_VIRTUAL_CARD.equals(getType());
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setTypeBankCard() {
        this.type = TAG_TYPE_BANK_CARD;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeTransportCard() {
        this.type = TAG_TYPE_TRANSPORT_CARD;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserBlocked(boolean value) {
        this.userBlocked = value;
    }

    /**
     * org.json drops a key whose put value is null, so a null uid, name or alias leaves "key",
     * "name" or "alias" out, while code, keyHash and data are sent as "" instead.
     */
    public String toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", uid);
        obj.put("name", name);
        obj.put("type", TextUtils.isEmpty(type) ? TAG_TYPE_TRANSPORT_CARD : type);
        // Bank cards never send an account, even when accountId is set.
        if ((accountId > 0) && !isBankCard()) {
            JSONObject account = new JSONObject();
            account.put("id", accountId);
            obj.put("account", account);
        }
        if (getId() > 0) {
            // The id goes out as a string, matching fromJsonObject, which reads it with getString
            // and then parses it.
            obj.put("id", "" + getId());
        }

        obj.put("alias", alias);
        obj.put("code", code == null ? "" : code);
        obj.put("keyHash", keyHash == null ? "" : keyHash);

        if (isBankCard() && !TextUtils.isEmpty(code)) {
            // Only a six-character code beginning "20" is read as YYYYMM: the month is shifted to
            // Calendar's 0-based months ("01" becomes 0) and the day is fixed at 15. Other codes
            // send no "expiry", and non-digits in the code make parseInt throw
            // NumberFormatException.
            if (code.length() == 6 && code.startsWith("20")) {
                String expYear = code.substring(0, 4);
                String expMonth = code.substring(4, 6);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(expYear));
                cal.set(Calendar.MONTH, Integer.parseInt(expMonth) - 1);
                cal.set(Calendar.DAY_OF_MONTH, 15);

                obj.put("expiry", DateFormatUtils.formatDate(cal.getTime()));
            }
        }

        obj.put("data", data != null ? data : "");

        return obj.toString();
    }

    /**
     * Orders by name only, while equals compares ids, so two different tags with the same name
     * compare as 0; a null name on this tag throws NullPointerException.
     */
    public int compareTo(NfcTag another) {
        return this.getName().compareTo(another.getName());
    }

    public int describeContents() {
        return 0;
    }

    public long getAccountId() {
        return accountId;
    }

    @Override
    public boolean equals(Object obj) {
        // Two tags are equal when their ids match, whatever their other fields hold.
        if (!(obj instanceof NfcTag)) {
            return false;
        }
        return ((NfcTag) obj).getId() == getId();
    }

    @Override
    public int hashCode() {
        // XOR of the high and low 32 bits gives the same result as Long.hashCode(id), so equal
        // tags hash alike.
        long value = getId();
        return (int) (value ^ (value >>> 32));
    }

    public String getAlias() {
        return alias;
    }

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public long getId() {
        return id;
    }

    public String getKeyHash() {
        return keyHash;
    }

    public String getName() {
        return name;
    }


    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public boolean isBankCard() {
        return TAG_TYPE_BANK_CARD.equals(getType());
    }

    /**
     * The order is a contract with the Parcel constructor, so a new field must be added at the
     * same position in both.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeLong(this.id);
        dest.writeLong(this.accountId);
        dest.writeString(this.type);
        dest.writeString(this.alias);
        dest.writeString(this.code);
        dest.writeInt(this.systemBlocked ? 1 : 0);
        dest.writeInt(this.userBlocked ? 1 : 0);
        dest.writeString(this.uid);
        dest.writeString(this.data);
        dest.writeString(this.cardHolder);
        dest.writeString(this.cvc);
        dest.writeString(this.keyHash);
        dest.writeInt(this.parking ? 1 : 0);
    }

    public boolean isSystemBlocked() {
        return systemBlocked;
    }

    public boolean isTransportCard() {
        return TAG_TYPE_TRANSPORT_CARD.equals(getType());
    }

    public boolean isUserBlocked() {
        return userBlocked;
    }

    public static NfcTag fromJson(JSONObject obj) throws JSONException {
        return fromJsonObject(obj);
    }

    public boolean isVirtual() {
        return isVirtualCard();
    }

    public boolean isTransport() {
        return isTransportCard();
    }

    /** Blocked by the system or by the user. */
    public boolean isBlocked() {
        return isSystemBlocked() || isUserBlocked();
    }

    /** A bank card's number is its key. */
    public String getPan() {
        return uid;
    }

    public void setPan(String pan) {
        setUid(pan);
    }

    /** The card number read from the tag, a tag's UID or a bank card's number: its key, and the alias the add forms show. */
    public void setCardNumber(String number) {
        // Writing both makes getNumber and getPan return the same number for a freshly read tag.
        setUid(number);
        setAlias(number);
    }

    /** The first six and last four digits with "**" between, e.g. "123456**1234". */
    public String getMaskedPan() {
        // A null uid or one shorter than ten characters comes back unchanged; exactly ten, e.g.
        // "1234567890", gives "123456**7890", so no digit is hidden.
        if (uid == null || uid.length() < 10) {
            return uid;
        }
        return uid.substring(0, 6) + "**" + uid.substring(uid.length() - 4);
    }

    /** The number printed on the card: a transport card's alias, otherwise its key. */
    public String getNumber() {
        // Picks the alias whenever it is non-empty, for any type, and falls back to uid otherwise.
        return TextUtils.isEmpty(alias) ? uid : alias;
    }

    /** A bank card's expiry, "YYYYMM", kept as its code. */
    public String getExpiry() {
        return code;
    }

    /**
     * Same effect as setExpiryDate: both store into code, which toJson turns into "expiry" for
     * bank cards.
     */
    public void setExpiry(String expiry) {
        setCode(expiry);
    }

    public void setExpiryDate(String expiry) {
        setCode(expiry);
    }

    /** A tag read by its UID only. */
    public void markAsBasicTag() {
        setTypeTransportCard();
    }

    public void markAsEmvCard() {
        setTypeBankCard();
    }

    /** A read tag is usable once it has a number. */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid);
    }
}
