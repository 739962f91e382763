/*
 * Stores a user's first and last name, email and a gender code as an ObjectBox entity, with
 * helpers that read and set the code.
 */
package com.garratro.billet.commonlib.data.dto;

import androidx.annotation.Keep;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Keep
@Entity
public class UserProfile {
    @Id
    public long localId;

    // 0 - not set, 1 - male, 2 - female
    public int gender;

    public String firstName;
    public String lastName;
    public String email;

    public boolean isMale() {
        return gender == 1;
    }

    public boolean isFemale() {
        return gender == 2;
    }

    /**
     * True for any code other than 1 or 2, for example 3 or -1, while setNoGender always writes 0.
     */
    public boolean isNoGender() {
        return gender != 1 && gender != 2;
    }

    public void setMale() {
        gender = 1;
    }

    public void setFemale() {
        gender = 2;
    }

    public void setNoGender() {
        gender = 0;
    }
}
