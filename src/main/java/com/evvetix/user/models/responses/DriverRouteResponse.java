/*
 * Gson reads get_driver_route into a wrapper whose single data object holds the planned route as
 * one encoded string and the driven track as a list of coordinate pairs.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of get_driver_route.
 */
public class DriverRouteResponse extends BaseResponse {

    /**
     * Null when the answer has no data object, so check it before reading the route or points.
     */
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Google-encoded polyline from pickup to destination, empty when unknown.
         */
        @SerializedName("encoded_route")
        private String encodedRoute;

        /**
         * Driver positions recorded since the trip started, each [latitude, longitude].
         */
        @SerializedName("points")
        private List<List<Double>> points;

        public String getEncodedRoute() {
            return encodedRoute;
        }

        /**
         * Null when the key is absent; each inner list is read as sent, without a length check.
         */
        public List<List<Double>> getPoints() {
            return points;
        }
    }
}
