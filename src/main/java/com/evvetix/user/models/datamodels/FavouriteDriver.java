/*
 * A read-only favourite-driver row is mapped by Gson; providerId is the only identifier, and the
 * name and picture only describe the driver.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class FavouriteDriver {

    /**
     * Uses the same provider_id key as Trip and DriverInfo, so a trip's driver can be matched
     * against this list.
     */
    @SerializedName("provider_id")
    private String providerId;

    /**
     * Relative path of the driver's picture, appended to AppConfig.baseUrl.
     */
    @SerializedName("picture")
    private String picture;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    public String getProviderId() {
        return providerId;
    }

    /**
     * Null when the server omits the picture, so check it before joining it to the base URL.
     */
    public String getPicture() {
        return picture;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
