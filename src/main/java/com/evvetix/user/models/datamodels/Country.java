/*
 * A country entry is filled from JSON by Gson and carried between screens through Parcelable. The
 * parcel holds five fields in a fixed order: the three strings, then maxLength, then minLength.
 * Only the two length limits can change after loading, through their setters. Their current values
 * are what writeToParcel sends on.
 */
package com.evvetix.user.models.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A country of the phone-code picker. Passed between screens as the "country" extra.
 */
public class Country implements Parcelable {

    @SerializedName("iso")
    private String iso;

    @SerializedName("country_name")
    private String countryName;

    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    /**
     * Longest phone number accepted, in digits.
     */
    @SerializedName("max_length")
    private int maxLength;

    /**
     * Shortest phone number accepted, in digits.
     */
    @SerializedName("min_length")
    private int minLength;

    /**
     * Android finds this static field by name to rebuild instances; newArray only allocates the
     * array.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    /**
     * Reads must follow writeToParcel exactly; reading the two ints in the wrong order would
     * silently swap the minimum and maximum lengths.
     */
    protected Country(Parcel in) {
        iso = in.readString();
        countryName = in.readString();
        countryPhoneCode = in.readString();
        maxLength = in.readInt();
        minLength = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in Country(Parcel) must match this write order.
        dest.writeString(iso);
        dest.writeString(countryName);
        dest.writeString(countryPhoneCode);
        dest.writeInt(maxLength);
        dest.writeInt(minLength);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getIso() {
        return iso;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * A value set here is what writeToParcel sends, so the next screen sees the changed limit.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }
}
