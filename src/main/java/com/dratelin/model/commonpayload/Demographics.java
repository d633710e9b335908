/*
 * Holds optional demographic attributes of a user, each defaulting to null until its setter is
 * called. Most setters store their value as given, but the kids setter filters input and the
 * birthday setter turns a Date into a text date. The nested enums give each choice a short code in
 * its @SerializedName annotation, which Gson writes in place of the constant name.
 */
package com.dratelin.model.commonpayload;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class Demographics {

    /**
     * Negative values are ignored by the setter
     */
    @SerializedName("hasKids")
    private Integer numberOfKids;
    
    private IncomeRange income;
    
    private String birthday;
    
    private String lang;
    
    private Education education;
    
    private Gender gender;
    
    private MaritalStatus maritalStatus;
    
    private Ethnicity ethnicity;
    
    public Demographics(){}

    public Integer getNumberOfKids() {
        return numberOfKids;
    }

    public void setNumberOfKids(Integer numberOfKids) {
        // Null clears the value and zero is kept, while a negative number leaves the earlier value
        // in place; for example, after setNumberOfKids(2) a call with -1 still leaves 2.
        if (numberOfKids == null || numberOfKids >= 0) {
            this.numberOfKids = numberOfKids;
        }
    }

    public IncomeRange getIncome() {
        return income;
    }

    public void setIncome(Demographics.IncomeRange income) {
        this.income = income;
    }
    
    /**
     * Returns the date as a String with the yyyy-mm-dd format 
     * @return
     */
    public String getBirthday() {
        return birthday;
    }
    
    /**
     * Saves date with the yyyy-mm-dd format with Locale.US
     * @param birthday
     */
    public void setBirthday(Date birthday) {
        if (birthday != null) {
            try {
                // A new formatter is built on each call because SimpleDateFormat keeps internal
                // state and is not thread-safe; the date is formatted in the JVM's default time
                // zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // If formatting throws, the catch below swallows it and the earlier birthday
                // string stays unchanged.
                this.birthday = formatter.format(birthday);
            }
            catch (Exception ignore) {/*do nothing*/}
        }
        else {
            // Passing null clears the stored birthday.
            this.birthday = null;
        }
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Education getEducation() {
        return education;
    }

    public void setEducation(Demographics.Education education) {
        this.education = education;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Demographics.Gender gender) {
        this.gender = gender;
    }

    public MaritalStatus getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(Demographics.MaritalStatus maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public Ethnicity getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(Demographics.Ethnicity ethnicity) {
        this.ethnicity = ethnicity;
    }

    /**
     * Gson writes the annotation value rather than the constant name, so CAUSASIAN is sent as
     * "CC".
     */
    public enum Ethnicity {
        @SerializedName("AS")
        ASIAN,
        @SerializedName("AA")
        AFRICAN_AMERICAN,
        @SerializedName("CC")
        CAUSASIAN,
        @SerializedName("HP")
        HISPANIC
    }

    public enum MaritalStatus {
        @SerializedName("MD")
        MARRIED,
        @SerializedName("SG")
        SINGLE
    }

    public enum Gender {
        @SerializedName("M")
        MALE,
        @SerializedName("F")
        FEMALE
    }

    public enum Education {
        @SerializedName("CLL")
        COLLEGE,
        @SerializedName("GS")
        GRAD_SCHOOL,
        @SerializedName("NCLL")
        NON_COLLEGE
    }

    /**
     * Each range is serialized by its annotation code, for example $30001_60000 becomes "R_30_60".
     */
    public enum IncomeRange {
        @SerializedName("R_00_30")
        $0_30000,
        @SerializedName("R_30_60")
        $30001_60000,
        @SerializedName("R_60_100")
        $60001_100000,
        @SerializedName("R_100_")
        $100001_
    }
}
