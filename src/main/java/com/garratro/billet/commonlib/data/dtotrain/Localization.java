/*
 * Carries an Arabic and an English string and makes them Parcelable so they can travel inside
 * other parcelled objects such as Route and CoachClass. writeToParcel writes ar and then en, and
 * CREATOR rebuilds an instance through the Parcel constructor, which reads them back in that same
 * order.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Localization implements Parcelable {
    public String ar;
    public String en;

    /**
     * Reads must follow the write order exactly; swapping these two lines would swap the languages
     * after a round trip.
     */
    protected Localization(final Parcel in) {
        ar = in.readString();
        en = in.readString();
    }

    public static final Creator<Localization> CREATOR = new Creator<Localization>() {
        @Override
        public Localization createFromParcel(final Parcel in) {
            return new Localization(in);
        }

        @Override
        public Localization[] newArray(final int size) {
            return new Localization[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(ar);
        dest.writeString(en);
    }
}
