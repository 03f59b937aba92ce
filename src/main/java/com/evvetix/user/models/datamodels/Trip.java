/*
 * One Gson-mapped shape is reused for several server replies. Each reply fills only some fields,
 * and the rest keep Java defaults: null for strings and lists, 0 for numbers, false for booleans.
 * Every field is read through a getter, and only date can be changed. Some flags are 0/1 integers
 * and others are booleans, so each must be tested in its own way. Some getters return the same
 * field under different names.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A trip: a history row, a booking, a trip detail, or the current trip of get_trip_status (whose
 * state fields are copied into AppSession by ResponseValidator.checkResponse).
 */
public class Trip {

    @SerializedName("trip_id")
    private String tripId;

    /**
     * A separate string from tripId; the two are never derived from each other here.
     */
    @SerializedName("trip_number")
    private String tripNumber;

    /**
     * 1 accepted, 2 driver on the way, 4 driver arrived, 6 started, 9 completed.
     */
    @SerializedName("trip_status")
    private int tripStatus;

    /**
     * Server date-time of the trip. A history header row carries only this field.
     */
    @SerializedName("date")
    private String date;

    /**
     * Server date-time of a scheduled trip.
     */
    @SerializedName("booking_time")
    private String bookingTime;

    /**
     * Zone id of the trip's city, such as "Asia/Kolkata".
     */
    @SerializedName("time_zone")
    private String timeZone;

    /**
     * Returned by both getAddress and getSourceName.
     */
    @SerializedName("source_address")
    private String sourceAddress;

    @SerializedName("destination_address")
    private String destinationAddress;

    /**
     * [latitude, longitude]
     */
    @SerializedName("pickup_coordinates")
    private List<Double> pickupCoordinates;

    /**
     * [latitude, longitude], empty or zero when there is no destination.
     */
    @SerializedName("drop_coordinates")
    private List<Double> dropCoordinates;

    /**
     * Distance unit: 1 km, 0 mile.
     */
    @SerializedName("unit")
    private int unit;

    /**
     * 0 normal, 1 no invoice, 11/12/13 airport, zone and city fares.
     */
    @SerializedName("trip_type")
    private int tripType;

    /**
     * 0 card, 1 cash.
     */
    @SerializedName("payment_type")
    private int paymentType;

    @SerializedName("currency_code")
    private String currencyCode;

    @SerializedName("currency_symbol")
    private String currencySymbol;

    /**
     * Measured in the unit that unit names; for example, 3.2 with unit 0 means 3.2 miles.
     */
    @SerializedName("distance")
    private double distance;

    /**
     * A double, so part minutes such as 12.5 are kept.
     */
    @SerializedName("duration_minutes")
    private double durationMinutes;

    /**
     * In the trip's currency, shown with currencySymbol.
     */
    @SerializedName("total_fare")
    private double totalFare;

    /**
     * A boolean, while most flags in this class are 0/1 integers.
     */
    @SerializedName("is_fixed_price")
    private boolean isFixedPrice;

    @SerializedName("min_fare_flag")
    private int minFareFlag;

    @SerializedName("invoice_number")
    private String invoiceNumber;

    /**
     * A double here, whereas DriverInfo keeps its rating as a string.
     */
    @SerializedName("rating")
    private double rating;

    /**
     * Tips arrive under three keys, tip, tip_amount and tip_amount_alt; each is stored as sent and
     * none is derived from another here.
     */
    @SerializedName("tip")
    private double tip;

    /**
     * 1 when the invoice can be shown.
     */
    @SerializedName("is_invoice_available")
    private int isInvoiceAvailable;

    /**
     * 1 when the invoice may be requested.
     */
    @SerializedName("is_invoice_allowed")
    private int isInvoiceAllowed;

    /**
     * Id of the promo applied to the trip, empty when none.
     */
    @SerializedName("promo_id")
    private String promoId;

    /**
     * Integer flags, as are is_trip_ended and is_paid below; compare them with 1, since a missing
     * key reads as 0.
     */
    @SerializedName("is_trip_active")
    private int isTripActive;

    @SerializedName("is_trip_ended")
    private int isTripEnded;

    @SerializedName("is_paid")
    private int isPaid;

    /**
     * 2 while searching for a driver, 1 once a driver is assigned.
     */
    @SerializedName("role_type")
    private int roleType;

    /**
     * Uses the same provider_id key as DriverInfo and FavouriteDriver, so the trip's driver can be
     * matched against them.
     */
    @SerializedName("provider_id")
    private String providerId;

    /**
     * Minutes since the trip started, 0 before.
     */
    @SerializedName("elapsed_minutes")
    private int elapsedMinutes;

    @SerializedName("vehicle_image_url")
    private String vehicleImageUrl;

    @SerializedName("promo_applied")
    private int promoApplied;

    /**
     * Card and cash counts, with and without promo, are kept in four separate fields; this class
     * never totals them.
     */
    @SerializedName("card_count")
    private int cardCount;

    @SerializedName("cash_count")
    private int cashCount;

    @SerializedName("card_promo_count")
    private int cardPromoCount;

    @SerializedName("cash_promo_count")
    private int cashPromoCount;

    /**
     * Above 0 when waiting is charged.
     */
    @SerializedName("wait_time")
    private double waitTime;

    /**
     * Negative: free seconds left; positive: seconds waited.
     */
    @SerializedName("wait_time_seconds")
    private int waitTimeSeconds;

    /**
     * True while the driver streams locations in status 6.
     */
    @SerializedName("is_ride_active")
    private boolean isRideActive;

    /**
     * Kept as sent and not checked against totalFare here.
     */
    @SerializedName("payments_total")
    private double paymentsTotal;

    @SerializedName("promo_bonus")
    private double promoBonus;

    @SerializedName("referral_bonus")
    private double referralBonus;

    @SerializedName("tip_type")
    private int tipType;

    @SerializedName("tip_amount")
    private double tipAmount;

    @SerializedName("tip_amount_alt")
    private double tipAmountAlt;

    /**
     * A boolean, while tipStatus and tipType beside it are integers.
     */
    @SerializedName("is_waiting_for_tip")
    private boolean isWaitingForTip;

    @SerializedName("tip_status")
    private int tipStatus;

    /**
     * 0.0 when the reply has no cancellation charge key.
     */
    @SerializedName("cancel_charge")
    private double cancelCharge;

    @SerializedName("is_favourite_driver")
    private boolean isFavouriteDriver;

    public String getTripId() {
        return tripId;
    }

    public String getTripNumber() {
        return tripNumber;
    }

    public int getTripStatus() {
        return tripStatus;
    }

    public String getDate() {
        return date;
    }

    /**
     * The only setter; changing date also changes what getCreatedAt returns.
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Another name for getDate; both read the same field.
     */
    public String getCreatedAt() {
        return date;
    }

    public String getBookingTime() {
        return bookingTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Same field as getSourceName.
     */
    public String getAddress() {
        return sourceAddress;
    }

    public String getSourceName() {
        return sourceAddress;
    }

    public String getDestinationName() {
        return destinationAddress;
    }

    public List<Double> getPickupCoordinates() {
        return pickupCoordinates;
    }

    /**
     * Check for null, an empty list or zero values before placing a destination; index 0 is the
     * latitude.
     */
    public List<Double> getDropCoordinates() {
        return dropCoordinates;
    }

    public int getUnit() {
        return unit;
    }

    public int getTripType() {
        return tripType;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public double getDistance() {
        return distance;
    }

    public double getDurationMinutes() {
        return durationMinutes;
    }

    public double getTotalFare() {
        return totalFare;
    }

    public boolean isFixedPrice() {
        return isFixedPrice;
    }

    public int getMinFareFlag() {
        return minFareFlag;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public double getRating() {
        return rating;
    }

    public double getTip() {
        return tip;
    }

    /**
     * Named like a boolean test but returns the integer flag, so compare it with 1.
     */
    public int isInvoiceAvailable() {
        return isInvoiceAvailable;
    }

    /**
     * Also returns an integer despite the is prefix.
     */
    public int isInvoiceAllowed() {
        return isInvoiceAllowed;
    }

    public String getPromoId() {
        return promoId;
    }

    public int getIsTripActive() {
        return isTripActive;
    }

    public int getIsTripEnded() {
        return isTripEnded;
    }

    public int getIsPaid() {
        return isPaid;
    }

    public int getRoleType() {
        return roleType;
    }

    public String getProviderId() {
        return providerId;
    }

    public int getElapsedMinutes() {
        return elapsedMinutes;
    }

    public String getVehicleImageUrl() {
        return vehicleImageUrl;
    }

    public int getPromoApplied() {
        return promoApplied;
    }

    public int getCardCount() {
        return cardCount;
    }

    public int getCashCount() {
        return cashCount;
    }

    public int getCardPromoCount() {
        return cardPromoCount;
    }

    public int getCashPromoCount() {
        return cashPromoCount;
    }

    /**
     * Test it with greater than 0, as the field note gives; 0 is also the value when the key is
     * missing.
     */
    public double getWaitTime() {
        return waitTime;
    }

    /**
     * The sign picks the meaning, so show the absolute value: -30 means 30 free seconds left, and
     * 45 means 45 seconds already waited.
     */
    public int getWaitTimeSeconds() {
        return waitTimeSeconds;
    }

    public boolean isRideActive() {
        return isRideActive;
    }

    public double getPaymentsTotal() {
        return paymentsTotal;
    }

    public double getPromoBonus() {
        return promoBonus;
    }

    public double getReferralBonus() {
        return referralBonus;
    }

    public int getTipType() {
        return tipType;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public double getTipAmountAlt() {
        return tipAmountAlt;
    }

    public boolean isWaitingForTip() {
        return isWaitingForTip;
    }

    public int getTipStatus() {
        return tipStatus;
    }

    public double getCancelCharge() {
        return cancelCharge;
    }

    public boolean isFavouriteDriver() {
        return isFavouriteDriver;
    }
}
