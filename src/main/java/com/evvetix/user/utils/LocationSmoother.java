package com.evvetix.user.utils;

/**
 * A one-dimensional Kalman filter over latitude and longitude that smooths successive location
 * fixes. Each fix is weighed by its accuracy: an accurate fix moves the estimate more than a
 * vague one. The uncertainty of the estimate grows with the time since the last fix at the
 * given speed in metres per second.
 */
public class LocationSmoother {
    private static final float MIN_ACCURACY = 1;

    private final float metresPerSecond;
    private long timeStampMillis;
    private double latitude;
    private double longitude;
    // Variance of the estimate in square metres. Negative means no fix has been processed yet.
    private float variance = -1;

    public LocationSmoother(float metresPerSecond) {
        this.metresPerSecond = metresPerSecond;
    }

    /**
     * Adds a fix to the estimate.
     *
     * @param lat          latitude of the fix
     * @param lng          longitude of the fix
     * @param accuracy     accuracy of the fix in metres
     * @param timeStampMillis time of the fix
     */
    public void process(double lat, double lng, float accuracy, long timeStampMillis) {
        if (accuracy < MIN_ACCURACY) {
            accuracy = MIN_ACCURACY;
        }
        if (variance < 0) {
            // The first fix is taken as it is.
            this.timeStampMillis = timeStampMillis;
            latitude = lat;
            longitude = lng;
            variance = accuracy * accuracy;
        } else {
            long timeIncMillis = timeStampMillis - this.timeStampMillis;
            if (timeIncMillis > 0) {
                // The position may have moved since the last fix, so the estimate is less sure.
                variance += timeIncMillis * metresPerSecond * metresPerSecond / 1000;
                this.timeStampMillis = timeStampMillis;
            }
            // Kalman gain: 0 keeps the estimate, 1 takes the new fix.
            float gain = variance / (variance + accuracy * accuracy);
            latitude += gain * (lat - latitude);
            longitude += gain * (lng - longitude);
            variance = (1 - gain) * variance;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the accuracy of the estimate in metres
     */
    public float getAccuracy() {
        return variance < 0 ? 0 : (float) Math.sqrt(variance);
    }
}
