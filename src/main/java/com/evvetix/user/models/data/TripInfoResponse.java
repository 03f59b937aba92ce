/*
 * Socket payload mapped by Gson and exposed through getters only, so every value comes from
 * deserialization and keeps Java defaults when the key is missing.
 */
package com.evvetix.user.models.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Payload of the trip room socket event. is_trip_updated true asks for a fresh trip detail;
 * otherwise it carries the driver's position, heading and the distance so far.
 */
public class TripInfoResponse {

    /**
     * False when the key is absent, so such a payload is read as a position update.
     */
    @SerializedName("is_trip_updated")
    private boolean isTripUpdated;

    @SerializedName("total_distance")
    private double totalDistance;

    /**
     * Driver position as [latitude, longitude].
     */
    @SerializedName("location")
    private List<Double> location;

    @SerializedName("bearing")
    private double bearing;

    public boolean isTripUpdated() {
        return isTripUpdated;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    /**
     * Null when the server omits location; check the size before reading index 1.
     */
    public List<Double> getLocation() {
        return location;
    }

    public double getBearing() {
        return bearing;
    }
}
