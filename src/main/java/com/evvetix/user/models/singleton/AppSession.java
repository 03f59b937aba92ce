/*
 * Keeps one process-wide holder of the current trip and its driver. setTrip copies status, payment
 * type, favourite flag and the two trip flags out of the Trip into fields the app may later
 * overwrite, while every other trip getter reads the stored Trip live and falls back to 0, null or
 * 1 when no trip is loaded. setDriver and setTripFlags fill their parts separately, so a trip can
 * be loaded before its driver. clearData resets trip and driver state but keeps the countries and
 * the user's currency.
 */
package com.evvetix.user.models.singleton;

import android.text.TextUtils;

import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.datamodels.DriverInfo;
import com.evvetix.user.models.datamodels.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The in-memory state of the current trip and its driver, filled from get_trip_status and
 * get_provider_info by ResponseValidator.checkResponse, plus the country list and the user's
 * currency. Nothing here survives the process; the trip id itself is kept in PreferenceHelper.
 */
public class AppSession {
    /**
     * Created lazily by getInstance and never reset, so every caller shares one object for the
     * life of the process.
     */
    private static AppSession instance;

    /**
     * Not touched by clearData, so a list fetched once outlives a change of user.
     */
    private ArrayList<Country> countries;
    private String userCurrencySymbol;

    /**
     * Null until setTrip; every getter that reads it checks for null first.
     */
    private Trip trip;
    private DriverInfo driver;
    private String driverPictureUrl;
    /**
     * Seeded by setTrip or set directly by setTripFlags, so after a restart they can hold values
     * before any trip is loaded.
     */
    private int isTripActive;
    private int isTripEnded;
    // Values the app changes itself, so they are kept apart from the fetched trip.
    private int tripStatus;
    private int paymentType;
    private boolean isFavouriteDriver;
    private int tripCancelStatus;

    private AppSession() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Forgets the trip and the driver, e.g. when another user signs in. The country list and the
     * user's currency stay.
     */
    public void clearData() {
        // Leaves countries and userCurrencySymbol untouched. Afterwards getCurrencySymbol falls
        // back to the user's currency and getUnit returns 1.
        trip = null;
        driver = null;
        driverPictureUrl = null;
        isTripActive = 0;
        isTripEnded = 0;
        tripStatus = 0;
        paymentType = 0;
        isFavouriteDriver = false;
        tripCancelStatus = 0;
    }

    /**
     * Starts the state of a newly registered user, who has no trip yet.
     */
    public void saveSession() {
        // Delegates wholly to clearData, so both calls have the same effect.
        clearData();
    }

    // ---- Countries and currency ----

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }

    /**
     * @param currencySymbol the currency of the signed-in user
     */
    public void setUserCurrencySymbol(String currencySymbol) {
        this.userCurrencySymbol = currencySymbol;
    }

    /**
     * @return the currency symbol of the current trip, else the user's
     */
    public String getCurrencySymbol() {
        // Example: a trip whose symbol is set gives that symbol; a trip with a null or empty
        // symbol, or no trip, gives the user's symbol, which may itself be null.
        if (trip != null && !TextUtils.isEmpty(trip.getCurrencySymbol())) {
            return trip.getCurrencySymbol();
        }
        return userCurrencySymbol;
    }

    // ---- Trip ----

    /**
     * Takes the current trip as the server sent it.
     */
    public void setTrip(Trip trip) {
        // trip must not be null: its getters are called at once, unlike the null-guarded reads
        // below.
        this.trip = trip;
        // These five values are copied, not read live, so later setTripStatus, setPaymentType or
        // setFavouriteDriver calls override the server's values until the next setTrip.
        tripStatus = trip.getTripStatus();
        paymentType = trip.getPaymentType();
        isFavouriteDriver = trip.isFavouriteDriver();
        isTripActive = trip.getIsTripActive();
        isTripEnded = trip.getIsTripEnded();
    }

    /**
     * Sets the trip flags alone, as get_admin_settings sends them after a restart.
     */
    public void setTripFlags(int isTripActive, int isTripEnded) {
        // Only the two flags change; the stored trip and the other copied values stay as they
        // were.
        this.isTripActive = isTripActive;
        this.isTripEnded = isTripEnded;
    }

    public int getIsTripActive() {
        return isTripActive;
    }

    /**
     * @return the same value as {@link #getIsTripActive()}
     */
    public int getTripFlag() {
        return getIsTripActive();
    }

    public int getIsTripEnded() {
        return isTripEnded;
    }

    /**
     * @return 1 while the trip is still searching for a driver (role type 2), else 0
     */
    public int getRequestFlag() {
        // Example: a trip with role type 2 gives 1; role type 1, or no trip (role 0), gives 0.
        return getRoleType() == 2 ? 1 : 0;
    }

    /**
     * @return 1 once the completed trip is paid
     */
    public int getPaymentFlag() {
        // Read live from the trip, so it reflects the last setTrip and not any local change.
        return trip == null ? 0 : trip.getIsPaid();
    }

    public int getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(int tripStatus) {
        this.tripStatus = tripStatus;
    }

    /**
     * @return 2 while searching for a driver, 1 once a driver is assigned
     */
    public int getRoleType() {
        // 0 when no trip is loaded, which getRequestFlag turns into 0.
        return trip == null ? 0 : trip.getRoleType();
    }

    public String getTripNumber() {
        return trip == null ? null : trip.getTripNumber();
    }

    /**
     * @return the pickup address
     */
    public String getPickupAddress() {
        return trip == null ? null : trip.getSourceName();
    }

    /**
     * @return the same value as {@link #getPickupAddress()}
     */
    public String getTripAddress() {
        return getPickupAddress();
    }

    public String getDestAddress() {
        return trip == null ? null : trip.getDestinationName();
    }

    /**
     * @return latitude of the pickup point
     */
    public double getPickupLat() {
        // Takes index 0 of the pickup list through coordinate, so a missing trip or list gives 0.
        return coordinate(trip == null ? null : trip.getPickupCoordinates(), 0);
    }

    /**
     * @return longitude of the pickup point
     */
    public double getPickupLng() {
        return coordinate(trip == null ? null : trip.getPickupCoordinates(), 1);
    }

    /**
     * @return latitude of the destination, 0 when there is none
     */
    public double getDestLat() {
        return coordinate(trip == null ? null : trip.getDropCoordinates(), 0);
    }

    /**
     * @return longitude of the destination, 0 when there is none
     */
    public double getDestLng() {
        return coordinate(trip == null ? null : trip.getDropCoordinates(), 1);
    }

    /**
     * Returns 0 for a missing list, a list too short for the index, or a null entry. Example:
     * [12.5] with index 1 gives 0, since size 1 <= 1; [12.5, 77.6] gives 77.6.
     */
    private static double coordinate(List<Double> point, int index) {
        if (point == null || point.size() <= index || point.get(index) == null) {
            return 0;
        }
        // Unboxes the Double; the null check above keeps this from throwing.
        return point.get(index);
    }

    public String getCurrencyCode() {
        return trip == null ? null : trip.getCurrencyCode();
    }

    public int getElapsedMinutes() {
        return trip == null ? 0 : trip.getElapsedMinutes();
    }

    public String getVehicleImageUrl() {
        return trip == null ? null : trip.getVehicleImageUrl();
    }

    /**
     * @return 1 when a promo code is applied to the trip
     */
    public int getPromoApplied() {
        return trip == null ? 0 : trip.getPromoApplied();
    }

    /**
     * @return 0 card, 1 cash
     */
    public int getPaymentType() {
        // Returns the local copy, which setTrip seeds and setPaymentType may change.
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * @return more than 0 when waiting at the pickup is charged
     */
    public double getWaitTime() {
        return trip == null ? 0 : trip.getWaitTime();
    }

    /**
     * @return negative: free seconds left; positive: seconds waited
     */
    public int getWaitTimeSeconds() {
        // Read live from the trip; 0 with no trip, which falls between the two signed meanings.
        return trip == null ? 0 : trip.getWaitTimeSeconds();
    }

    public boolean isRideActive() {
        // False when no trip is loaded.
        return trip != null && trip.isRideActive();
    }

    public double getPaymentsTotal() {
        return trip == null ? 0 : trip.getPaymentsTotal();
    }

    public double getPromoBonus() {
        return trip == null ? 0 : trip.getPromoBonus();
    }

    public double getReferralBonus() {
        return trip == null ? 0 : trip.getReferralBonus();
    }

    public int getTipType() {
        return trip == null ? 0 : trip.getTipType();
    }

    public double getTipAmount() {
        return trip == null ? 0 : trip.getTipAmount();
    }

    public double getTipAmountAlt() {
        return trip == null ? 0 : trip.getTipAmountAlt();
    }

    public boolean isWaitingForTip() {
        return trip != null && trip.isWaitingForTip();
    }

    /**
     * @return 1 once the tip question is settled
     */
    public int getTipStatus() {
        return trip == null ? 0 : trip.getTipStatus();
    }

    /**
     * @return 1: no invoice; 11, 12, 13: airport, zone and city fares; 0: normal
     */
    public int getTripType() {
        return trip == null ? 0 : trip.getTripType();
    }

    public double getCancelCharge() {
        return trip == null ? 0 : trip.getCancelCharge();
    }

    /**
     * @return duration of the trip in minutes
     */
    public double getTripTime() {
        return trip == null ? 0 : trip.getDurationMinutes();
    }

    public double getTripDistance() {
        return trip == null ? 0 : trip.getDistance();
    }

    /**
     * @return the distance unit of the trip (1 km, 0 mile)
     */
    public int getUnit() {
        // Defaults to 1 (km) with no trip, unlike the other getters, which default to 0 or null.
        return trip == null ? 1 : trip.getUnit();
    }

    /**
     * The local copy seeded by setTrip; setFavouriteDriver can change it without touching the
     * stored Trip.
     */
    public boolean isFavouriteDriver() {
        return isFavouriteDriver;
    }

    public void setFavouriteDriver(boolean isFavouriteDriver) {
        this.isFavouriteDriver = isFavouriteDriver;
    }

    /**
     * @param tripCancelStatus 2 once the user cancelled the trip
     */
    public void setTripCancelStatus(int tripCancelStatus) {
        this.tripCancelStatus = tripCancelStatus;
    }

    /**
     * @return the time zone of the trip, else the device's
     */
    public String getTimeZoneId() {
        // Example: a trip's zone id is used as is; with no trip or an empty zone the device's
        // default id is returned, so this never returns null.
        if (trip != null && !TextUtils.isEmpty(trip.getTimeZone())) {
            return trip.getTimeZone();
        }
        return TimeZone.getDefault().getID();
    }

    // ---- Driver ----

    /**
     * Takes the driver of the current trip.
     *
     * @param driver     the driver as the server sent it
     * @param pictureUrl absolute url of the driver's photo
     */
    public void setDriver(DriverInfo driver, String pictureUrl) {
        // Stored as given, even null; the picture url is kept apart from the DriverInfo, so it is
        // whatever the caller passes.
        this.driver = driver;
        this.driverPictureUrl = pictureUrl;
    }

    /**
     * @return the driver's id: that of the loaded driver, else the trip's provider id
     */
    public String getDriverId() {
        // Example: a loaded driver with a provider id returns that id; before setDriver, or with
        // an empty id, the trip's provider id is used, and with no trip either the result is null.
        if (driver != null && !TextUtils.isEmpty(driver.getProviderId())) {
            return driver.getProviderId();
        }
        return trip == null ? null : trip.getProviderId();
    }

    /**
     * @return the driver's first name
     */
    public String getFirstName() {
        // The driver's name, not the signed-in user's; null before setDriver.
        return driver == null ? null : driver.getFirstName();
    }

    /**
     * @return the driver's last name
     */
    public String getLastName() {
        return driver == null ? null : driver.getLastName();
    }

    /**
     * @return absolute url of the driver's photo
     */
    public String getPictureUrl() {
        return driverPictureUrl;
    }

    public String getDriverPhone() {
        return driver == null ? null : driver.getPhone();
    }

    public String getCarModel() {
        return driver == null ? null : driver.getCarModel();
    }

    public String getCarNumber() {
        return driver == null ? null : driver.getCarNumber();
    }

    /**
     * The rating comes back as the driver's string, unparsed.
     */
    public String getRating() {
        return driver == null ? null : driver.getRating();
    }
}
