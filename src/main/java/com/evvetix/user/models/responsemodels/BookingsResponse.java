/*
 * Gson target for the get_bookings answer: the envelope fields come from BaseResponse, and the one
 * list below holds the trips.
 */
package com.evvetix.user.models.responsemodels;

import com.evvetix.user.models.datamodels.Trip;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of get_bookings: the scheduled trips not yet started.
 */
public class BookingsResponse extends BaseResponse {

    @SerializedName("trips")
    private ArrayList<Trip> trips;

    /**
     * Null when the answer has no trips key, since Gson leaves missing fields unset.
     */
    public ArrayList<Trip> getTrips() {
        return trips;
    }
}
