/*
 * An emergency contact is mapped by Gson; phone and the share flag have setters, and the other
 * fields are set only by deserialization.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class EmergencyContact {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    /**
     * The phone number formatted by the server for display.
     */
    @SerializedName("display_phone")
    private String displayPhone;

    /**
     * 1 when the contact always receives the ride details.
     */
    @SerializedName("is_always_share_ride_detail")
    private int isShare;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Changing phone does not update displayPhone, which keeps the value the server formatted.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDisplayPhone() {
        return displayPhone;
    }

    public int getIsShare() {
        return isShare;
    }

    /**
     * Expects 1 or 0 to match the server flag.
     */
    public void setIsShare(int isShare) {
        this.isShare = isShare;
    }
}
