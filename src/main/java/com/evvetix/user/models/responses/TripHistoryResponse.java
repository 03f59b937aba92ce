/*
 * Gson target for the trip history answer; the list is null rather than empty when the trips key
 * is absent.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TripHistoryResponse extends BaseResponse {

    @SerializedName("trips")
    private ArrayList<Trip> trips;

    public ArrayList<Trip> getTrips() {
        return trips;
    }
}
