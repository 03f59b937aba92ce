/*
 * Gson target of the create_trip answer: one trip id beside the inherited envelope fields.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of create_trip: the id of the new trip.
 */
public class CreateTripResponse extends BaseResponse {

    @SerializedName("trip_id")
    private String tripId;

    public String getTripId() {
        return tripId;
    }
}
