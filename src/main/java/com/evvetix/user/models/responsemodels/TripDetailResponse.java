/*
 * Gson fills whichever of these fields the answer carries, and getters return them unchanged.
 * Callers of get_trip_status should read the trip and payment methods, and callers of
 * get_trip_detail should read the trip, fare, driver and route. Any of them may be null.
 */
package com.evvetix.user.models.responsemodels;

import com.evvetix.user.models.datamodels.DriverInfo;
import com.evvetix.user.models.datamodels.FareSummary;
import com.evvetix.user.models.datamodels.PaymentGateway;
import com.evvetix.user.models.datamodels.Trip;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of get_trip_detail (one trip with its fare, driver and route) and of get_trip_status (the
 * current trip with the payment methods). Each answer fills the fields it carries; the others
 * stay null.
 */
public class TripDetailResponse extends BaseResponse {

    /**
     * Null when the key is absent; hand it to AppSession.setTrip only after a null check, since
     * that method reads it at once.
     */
    @SerializedName("trip")
    private Trip trip;

    @SerializedName("fare_summary")
    private FareSummary fareSummary;

    @SerializedName("driver_info")
    private DriverInfo driverInfo;

    /**
     * Each point is [latitude, longitude].
     */
    @SerializedName("route_points")
    private List<List<Double>> routePoints;

    /**
     * Card gateways of the current trip. The client adds cash itself.
     */
    @SerializedName("payment_methods")
    private ArrayList<PaymentGateway> paymentMethods;

    public Trip getTrip() {
        return trip;
    }

    public FareSummary getFareSummary() {
        return fareSummary;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    /**
     * Null when the key is absent, so check it before iterating; an inner list may also be shorter
     * than two entries.
     */
    public List<List<Double>> getRoutePoints() {
        return routePoints;
    }

    /**
     * Null when the answer carries no payment_methods key; an empty list is possible too.
     */
    public ArrayList<PaymentGateway> getPaymentMethods() {
        return paymentMethods;
    }
}
