/*
 * Holds a return URL, an order number and a set of payment parameters, and lets them travel
 * between Android components as a Parcelable. PaymentParams can be filled from a URL's query
 * string with fromUrl, turned back into an encoded query string with getParams, and parcelled on
 * its own. Both classes write and read their fields in one fixed order, so writeToParcel and the
 * matching Parcel constructor must always be changed together.
 */
package com.garratro.billet.commonlib.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@Keep
public class Check3Ds0Result implements Parcelable {

    @Keep
    public static class PaymentParams implements Parcelable {

        /**
         * Parcel readers use this to rebuild instances; createFromParcel delegates to the
         * protected constructor, so that constructor's read order is what must match
         * writeToParcel.
         */
        public static final Creator<PaymentParams> CREATOR = new Creator<PaymentParams>() {
            @Override
            public PaymentParams createFromParcel(Parcel in) {
                return new PaymentParams(in);
            }

            @Override
            public PaymentParams[] newArray(int size) {
                return new PaymentParams[size];
            }
        };

        /**
         * Field names match the query parameter keys that fromUrl reads and getParams writes; any
         * field may be null when its key was absent.
         */
        public String CURRENCY;
        public String RC;
        public String ORDER;
        public String TERMINAL;
        public String ACTION;
        public String AMOUNT;
        public String TIMESTAMP;
        public String APPROVAL;
        public String P_SIGN;
        public String TRTYPE;
        public String INT_REF;
        public String NONCE;
        public String RRN;
        public String MERCH_ADDRESS;
        public String EMAIL;
        public String MERCH_NAME;
        public String LANG;
        public String DESC;
        public String MERCHANT;
        public String MERCH_URL;
        public String MERCH_GMT;
        public String COUNTRY;
        public String BACKREF;

        public PaymentParams() {
        }

        /**
         * Reads the 23 strings in exactly the order writeToParcel writes them; adding a field in
         * one place but not the other shifts every later value into the wrong field.
         */
        protected PaymentParams(Parcel in) {
            CURRENCY = in.readString();
            RC = in.readString();
            ORDER = in.readString();
            TERMINAL = in.readString();
            ACTION = in.readString();
            AMOUNT = in.readString();
            TIMESTAMP = in.readString();
            APPROVAL = in.readString();
            P_SIGN = in.readString();
            TRTYPE = in.readString();
            INT_REF = in.readString();
            NONCE = in.readString();
            RRN = in.readString();
            MERCH_ADDRESS = in.readString();
            EMAIL = in.readString();
            MERCH_NAME = in.readString();
            LANG = in.readString();
            DESC = in.readString();
            MERCHANT = in.readString();
            MERCH_URL = in.readString();
            MERCH_GMT = in.readString();
            COUNTRY = in.readString();
            BACKREF = in.readString();
        }

        private void add(Map<String, String> map, String name, String value) {
            try {
                if (value != null) {
                    map.put(name, URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
                }
            } catch (UnsupportedEncodingException e) {
                AuditEvent.logException(e);
                ViewUtils.handleException(e);
            }
        }

        public static PaymentParams fromUrl(String backUrl) {
            Uri uri = Uri.parse(backUrl);
            PaymentParams params = new PaymentParams();
            params.CURRENCY = uri.getQueryParameter("CURRENCY");
            params.RC = uri.getQueryParameter("RC");
            params.ORDER = uri.getQueryParameter("ORDER");
            params.TERMINAL = uri.getQueryParameter("TERMINAL");
            params.ACTION = uri.getQueryParameter("ACTION");
            params.AMOUNT = uri.getQueryParameter("AMOUNT");
            params.TIMESTAMP = uri.getQueryParameter("TIMESTAMP");
            params.APPROVAL = uri.getQueryParameter("APPROVAL");
            params.P_SIGN = uri.getQueryParameter("P_SIGN");
            params.TRTYPE = uri.getQueryParameter("TRTYPE");
            params.INT_REF = uri.getQueryParameter("INT_REF");
            params.NONCE = uri.getQueryParameter("NONCE");
            params.RRN = uri.getQueryParameter("RRN");
            params.MERCH_ADDRESS = uri.getQueryParameter("MERCH_ADDRESS");
            params.EMAIL = uri.getQueryParameter("EMAIL");
            params.MERCH_NAME = uri.getQueryParameter("MERCH_NAME");
            params.LANG = uri.getQueryParameter("LANG");
            params.DESC = uri.getQueryParameter("DESC");
            params.MERCHANT = uri.getQueryParameter("MERCHANT");
            params.MERCH_URL = uri.getQueryParameter("MERCH_URL");
            params.MERCH_GMT = uri.getQueryParameter("MERCH_GMT");
            params.COUNTRY = uri.getQueryParameter("COUNTRY");
            params.BACKREF = uri.getQueryParameter("BACKREF");
            return params;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Rebuilds a query string from the non-null fields. The pairs come out in HashMap
         * iteration order, not field order, so callers must not rely on their sequence; with every
         * field null the result is the empty string.
         */
        public String getParams() {
            Map<String, String> map = new HashMap<>();
            add(map, "CURRENCY", CURRENCY);
            add(map, "RC", RC);
            add(map, "ORDER", ORDER);
            add(map, "TERMINAL", TERMINAL);
            add(map, "ACTION", ACTION);
            add(map, "AMOUNT", AMOUNT);
            add(map, "TIMESTAMP", TIMESTAMP);
            add(map, "APPROVAL", APPROVAL);
            add(map, "P_SIGN", P_SIGN);
            add(map, "TRTYPE", TRTYPE);
            add(map, "INT_REF", INT_REF);
            add(map, "NONCE", NONCE);
            add(map, "RRN", RRN);
            add(map, "MERCH_ADDRESS", MERCH_ADDRESS);
            add(map, "EMAIL", EMAIL);
            add(map, "MERCH_NAME", MERCH_NAME);
            add(map, "LANG", LANG);
            add(map, "DESC", DESC);
            add(map, "MERCHANT", MERCHANT);
            add(map, "MERCH_URL", MERCH_URL);
            add(map, "MERCH_GMT", MERCH_GMT);
            add(map, "COUNTRY", COUNTRY);
            add(map, "BACKREF", BACKREF);

            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // A separator goes before every pair except the first, so the string never starts
                // or ends with "&"; RC and AMOUNT yield "RC=00&AMOUNT=150" or the reverse.
                if (builder.length() > 0) {
                    builder.append("&");
                }

                builder.append(entry.getKey());
                builder.append("=");
                builder.append(entry.getValue());
            }

            return builder.toString();
        }

        /**
         * Writes the fields in the same order the Parcel constructor reads them back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(CURRENCY);
            dest.writeString(RC);
            dest.writeString(ORDER);
            dest.writeString(TERMINAL);
            dest.writeString(ACTION);
            dest.writeString(AMOUNT);
            dest.writeString(TIMESTAMP);
            dest.writeString(APPROVAL);
            dest.writeString(P_SIGN);
            dest.writeString(TRTYPE);
            dest.writeString(INT_REF);
            dest.writeString(NONCE);
            dest.writeString(RRN);
            dest.writeString(MERCH_ADDRESS);
            dest.writeString(EMAIL);
            dest.writeString(MERCH_NAME);
            dest.writeString(LANG);
            dest.writeString(DESC);
            dest.writeString(MERCHANT);
            dest.writeString(MERCH_URL);
            dest.writeString(MERCH_GMT);
            dest.writeString(COUNTRY);
            dest.writeString(BACKREF);
        }
    }

    public static final Creator<Check3Ds0Result> CREATOR = new Creator<Check3Ds0Result>() {
        @Override
        public Check3Ds0Result createFromParcel(Parcel in) {
            return new Check3Ds0Result(in);
        }

        @Override
        public Check3Ds0Result[] newArray(int size) {
            return new Check3Ds0Result[size];
        }
    };

    public String url;
    public String ordernumber;
    /**
     * Parcelled as a nested Parcelable; a null reference is written and read back as null.
     */
    public PaymentParams paymentParams;

    public Check3Ds0Result() {
    }

    protected Check3Ds0Result(Parcel in) {
        url = in.readString();
        ordernumber = in.readString();
        // The PaymentParams class loader is passed so the nested object's CREATOR can be found;
        // this read must stay third, after the two strings.
        paymentParams = in.readParcelable(PaymentParams.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(ordernumber);
        dest.writeParcelable(paymentParams, flags);
    }
}
