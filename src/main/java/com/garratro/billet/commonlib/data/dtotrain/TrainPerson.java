/*
 * A passenger record that ObjectBox stores and Android components pass as a Parcelable. Persistent
 * fields hold identity and contact data, and TrainPersonCursor saves the personDatas list through
 * PersonDatasConverter as one JSON object. The transient fields hold one booking's choices (coach,
 * seat, seat id, price, work order). ObjectBox does not store them, but the parcel carries them.
 * The document accessors treat the first PersonDatas entry as the passenger's document and create
 * a default entry when none exists. copy and copyList make independent passengers whose document
 * list is deep-copied.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;
import io.objectbox.converter.PropertyConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
@Keep
public class TrainPerson implements Parcelable {
    /**
     * Transient fields are skipped by ObjectBox, and copy() does not carry them either. Only the
     * parcel keeps them, so a copy starts with these defaults.
     */
    public transient boolean selected = false;
    public transient String coach = "";
    public transient String workOrderId = "";
    public transient String seat = "";
    public transient double price = 0d;
    public transient String seatId = "";

    public String id = "0";
    public String firstName;
    public String patronymicName;
    public String lastName;
    public String birthday;
    public int gender;
    public String address;
    public String email;
    public String phone;

    /**
     * The ObjectBox key. TrainPersonCursor.put writes the store-assigned id back into this field.
     */
    public long internalId; // Id for ObjectBox

    public ArrayList<PersonDatas> personDatas;

    public TrainPerson() {
    }

    //------------------------------------------------------------------------
    // Implementation of Parcelable
    //------------------------------------------------------------------------
    protected TrainPerson(Parcel in) {
        // The transient booking fields come first, then the persistent ones, matching
        // writeToParcel field for field.
        selected = in.readByte() != 0;
        coach = in.readString();
        workOrderId = in.readString();
        seat = in.readString();
        price = in.readDouble();
        seatId = in.readString();
        id = in.readString();
        firstName = in.readString();
        patronymicName = in.readString();
        lastName = in.readString();
        birthday = in.readString();
        gender = in.readInt();
        address = in.readString();
        email = in.readString();
        phone = in.readString();
        internalId = in.readLong();
        // A null personDatas is written as a null list marker by writeTypedList and read back here
        // as null.
        personDatas = in.createTypedArrayList(PersonDatas.CREATOR);
    }
    public static final Creator<TrainPerson> CREATOR = new Creator<TrainPerson>() {
        @Override
        public TrainPerson createFromParcel(Parcel in) {
            return new TrainPerson(in);
        }

        @Override
        public TrainPerson[] newArray(int size) {
            return new TrainPerson[size];
        }
    };
    @Override
    public void writeToParcel( Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor reads.
        dest.writeByte((byte)(selected?1:0));
        dest.writeString(coach);
        dest.writeString(workOrderId);
        dest.writeString(seat);
        dest.writeDouble(price);
        dest.writeString(seatId);
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(patronymicName);
        dest.writeString(lastName);
        dest.writeString(birthday);
        dest.writeInt(gender);
        dest.writeString(address);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeLong(internalId);
        dest.writeTypedList(personDatas);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    //----------------------------------------------------------------------
    public boolean isMale(){
        // Gender is coded as 1 for male and 2 for female. Any other value, including the default
        // 0, counts as no gender.
        return gender == 1;
    }

    public boolean isFemale(){
        return gender == 2;
    }

    public boolean isNoGender(){
        return gender != 1 && gender != 2;
    }
    public void setMale(){
        gender = 1;
    }

    public void setFemale(){
        gender = 2;
    }

    public void setNoGender(){
        gender = 0;
    }
    //----------------------------------------------------------------------

    public String getNameFull() {
        // With first "F", empty patronymic and last "L", the result is "F L"; with patronymic "P"
        // it is "F P L". A null first or last name appears as the text "null".
        return (TextUtils.isEmpty(patronymicName) ? firstName : firstName + " " + patronymicName) + " " + lastName;
    }

    //----------------------------------------------------------------------

    public static List<TrainPerson> copyList(List<TrainPerson> persons, Double price) {
        // Each passenger is copied and given the same price, and a null price becomes 0. For
        // example, two passengers with price 150.0 yield two new objects priced 150.0. Their
        // coach, seat, seat id and work order stay at their defaults.
        List<TrainPerson> result = new ArrayList<>();

        for (TrainPerson person : persons) {
            TrainPerson t = person.copy();
            t.price = price == null ? 0d : price;
            result.add(t);
        }
        return result;
    }

    /**
     * Copies the persistent fields and internalId, so a put of the copy targets the same stored
     * row.
     */
    public TrainPerson copy() {
        TrainPerson person = new TrainPerson();
        person.internalId = internalId;
        person.id = id;
        person.firstName = firstName;
        person.patronymicName = patronymicName;
        person.lastName = lastName;
        person.birthday = birthday;
        person.gender = gender;
        person.address = address;
        person.email = email;
        person.phone = phone;

        // A null list stays null rather than becoming empty. Otherwise each PersonDatas is copied,
        // so editing the copy's document leaves the original unchanged.
        if (personDatas != null) {
            person.personDatas = new ArrayList<>();
            for (PersonDatas p : personDatas) {
                person.personDatas.add(p.copy());
            }
        }

        return person;
    }

    //----------------------------------------------------------------------
    public String getDocType(){
        // Even this getter mutates the object: a null or empty list is replaced by one default
        // entry, whose type is "passport_id". Only entry 0 is read.
        if (personDatas == null || personDatas.size() == 0) {
            personDatas = new ArrayList<>();
            personDatas.add(new TrainPerson.PersonDatas());
        }
        return personDatas.get(0).dentryKey;
    }

    public String getDocNumber(){
        // Same lazy default as getDocType; a fresh default entry's number is "".
        if (personDatas == null || personDatas.size() == 0) {
            personDatas = new ArrayList<>();
            personDatas.add(new TrainPerson.PersonDatas());
        }
        return personDatas.get(0).number;
    }

    /**
     * Writes only entry 0, creating it first if needed; any further entries are untouched.
     */
    public void setDocType(String docType){
        if (personDatas == null || personDatas.size() == 0) {
            personDatas = new ArrayList<>();
            personDatas.add(new TrainPerson.PersonDatas());
        }
        personDatas.get(0).dentryKey = docType;
    }

    public void setDocNumber(String docNumber){
        // Same lazy creation as setDocType before writing the number into entry 0.
        if (personDatas == null || personDatas.size() == 0) {
            personDatas = new ArrayList<>();
            personDatas.add(new TrainPerson.PersonDatas());
        }
        personDatas.get(0).number = docNumber;
    }

    //----------------------------------------------------------------------
    @Keep
    public static class PersonDatas implements Parcelable {
        /**
         * One identity document entry. The constructor's values are the defaults used whenever an
         * entry is created on demand or cannot be parsed.
         */
        public boolean active;
        public String dentryKey; // тип документа
        public String dkey;

        public String number; // номер документа

        public String id;
        public String personId; // номер пассажира

        public PersonDatas() {
            active = false;
            dentryKey = "passport_id";
            dkey = "data_type";
            number = "";
            id = "0";
            personId = "0";
        }

        //------------------------------------------------------------------------
        // Implementation of Parcelable
        //------------------------------------------------------------------------

        protected PersonDatas(Parcel in) {
            // Reads the fields in the order writeToParcel below writes them.
            active = in.readByte() != 0; // true if != 0
            dentryKey = in.readString();
            dkey = in.readString();
            number = in.readString();
            personId = in.readString();
        }

        public static final Creator<PersonDatas> CREATOR = new Creator<PersonDatas>() {
            @Override
            public PersonDatas createFromParcel(Parcel in) {
                return new PersonDatas(in);
            }

            @Override
            public PersonDatas[] newArray(int size) {
                return new PersonDatas[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must mirror the Parcel constructor's read order.
            dest.writeByte((byte) (active ? 1 : 0)); // true if != 0
            dest.writeString(dentryKey);
            dest.writeString(dkey);
            dest.writeString(number);
            dest.writeString(personId);
        }

        //----------------------------------------------------------------------

        private PersonDatas copy() {
            // Starts from a default entry, then overwrites every field, including id.
            PersonDatas personDatas = new PersonDatas();
            personDatas.personId = personId;
            personDatas.number = number;
            personDatas.active = active;
            personDatas.dentryKey = dentryKey;
            personDatas.dkey = dkey;
            personDatas.id = id;
            return personDatas;
        }

        //----------------------------------------------------------------------

        static class PersonDatasConverter implements PropertyConverter<List<PersonDatas>, String> {
            /**
             * Only one document is stored, as a single JSON object. Reading always returns a
             * one-element list.
             */
            @Override
            public List<PersonDatas> convertToEntityProperty(String databaseValue) {
                List<PersonDatas> personDatasList = new ArrayList<>();

                // The default entry is added first, so null or empty input and a parse failure
                // both return one default entry.
                personDatasList.add(new PersonDatas());

                // TextUtils.isEmpty treats both null and "" as empty.
                if (TextUtils.isEmpty(databaseValue))
                    return personDatasList;

                try {
                    JSONObject object = new JSONObject(databaseValue);

                    PersonDatas personDatas = new TrainPerson.PersonDatas();
                    personDatas.active = object.optBoolean("active");
                    personDatas.dentryKey = object.optString("dentryKey");
                    personDatas.dkey = object.optString("dkey");
                    personDatas.number = object.optString("number");
                    // A missing id or personId falls back to "0". Missing dentryKey, dkey or
                    // number get optString's own fallback, not the constructor defaults.
                    personDatas.id = object.optString("id", "0");
                    personDatas.personId = object.optString("personId", "0");

                    // The placeholder is swapped for the parsed entry only after every field was
                    // read without an exception.
                    personDatasList.clear();
                    personDatasList.add(personDatas);
                } catch (JSONException ex) {
                    AuditEvent.logException(ex);
                    ViewUtils.logError(ex);
                }
                return personDatasList;
            }

            @Override
            public String convertToDatabaseValue(List<PersonDatas> entityProperty) {
                // A null or empty list is saved as a fresh default entry; entries after index 0
                // are dropped.
                PersonDatas personDatas = (entityProperty == null || entityProperty.size() == 0) ? new TrainPerson.PersonDatas() : entityProperty.get(0);

                try {
                    JSONObject object = new JSONObject();
                    object.put("active", personDatas.active);
                    object.put("dentryKey", personDatas.dentryKey);
                    object.put("dkey", personDatas.dkey);
                    object.put("number", personDatas.number);
                    object.put("id", personDatas.id);
                    object.put("personId", personDatas.personId);
                    return object.toString();
                } catch (JSONException ex) {
                    AuditEvent.logException(ex);
                    ViewUtils.logError(ex);
                }
                // Reached only after a JSONException has been logged. The empty string stored here
                // is read back by convertToEntityProperty as one default entry.
                return "";
            }
        }

    }
}
