/*
 * A read-only driver profile is mapped by Gson; every field comes from deserialization and is
 * exposed by a getter. The name arrives split into first and last parts. The rating is a string,
 * unlike the double rating kept in Trip.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The driver of a trip: the driver_info of a trip detail and the data of get_provider_info.
 */
public class DriverInfo {

    @SerializedName("provider_id")
    private String providerId;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * Relative path of the driver's photo, appended to AppConfig.baseUrl.
     */
    @SerializedName("photo_path")
    private String photoPath;

    @SerializedName("phone")
    private String phone;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_number")
    private String carNumber;

    /**
     * Kept as text, so parse it before any numeric use; it is null when the key is missing.
     */
    @SerializedName("rating")
    private String rating;

    /**
     * Last known position as [latitude, longitude].
     */
    @SerializedName("location")
    private List<Double> location;

    public String getProviderId() {
        return providerId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getPhone() {
        return phone;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getRating() {
        return rating;
    }

    /**
     * Null when the server omits it; check the size before reading index 1, since index 0 is the
     * latitude.
     */
    public List<Double> getLocation() {
        return location;
    }
}
