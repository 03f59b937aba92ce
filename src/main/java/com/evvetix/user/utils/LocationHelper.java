package com.evvetix.user.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Location updates of the device through the framework LocationManager (GPS and network
 * providers). Updates run while the owning activity is between resumed and stopped and the
 * location permission is granted; each fix goes to the {@link LocationCallback}.
 */
public class LocationHelper implements LocationListener {
    private static final long UPDATE_INTERVAL_MILLIS = 5000;
    private static final long SINGLE_FIX_TIMEOUT_MILLIS = 10000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Activity activity;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationCallback locationCallback;
    private Location lastLocation;
    private boolean updatesRunning;

    /**
     * Receives the fixes and the state of the location updates.
     */
    public interface LocationCallback {
        void onLocationChanged(Location location);

        /**
         * Updates have started. The bundle is always null.
         */
        void onClientConnected(Bundle bundle);

        void onClientSuspended(int reason);

        /**
         * Updates could not start, e.g. without the location permission.
         */
        void onClientConnectionFailed(ConnectionResult connectionResult);
    }

    /**
     * Receives one location, or null when none could be found.
     */
    public interface LastLocationCallback {
        void onLocation(Location location);
    }

    public LocationHelper(Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Updates follow the activity: they (re)start when it resumes, e.g. after the permission
        // dialog, and stop when it is no longer visible.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == LocationHelper.this.activity) {
                    startLocationUpdates();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == LocationHelper.this.activity) {
                    stopLocationUpdates();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == LocationHelper.this.activity) {
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * Sets the receiver of the updates and starts them when the permission is already granted.
     */
    public void setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
        if (hasPermission()) {
            startLocationUpdates();
        }
    }

    /**
     * Starts the updates of every enabled provider. Without the permission the callback gets
     * onClientConnectionFailed. Calling it while updates run does nothing.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (updatesRunning || locationManager == null) {
            return;
        }
        if (!hasPermission()) {
            if (locationCallback != null) {
                locationCallback.onClientConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING_PERMISSION));
            }
            return;
        }
        for (String provider : getEnabledProviders()) {
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MILLIS, 0f, this, Looper.getMainLooper());
        }
        updatesRunning = true;
        if (locationCallback != null) {
            locationCallback.onClientConnected(null);
        }
    }

    private void stopLocationUpdates() {
        if (updatesRunning && locationManager != null) {
            locationManager.removeUpdates(this);
            updatesRunning = false;
            if (locationCallback != null) {
                locationCallback.onClientSuspended(0);
            }
        }
    }

    /**
     * Hands the callback one location: the newest known fix of any provider, or else the next fix
     * that arrives within ten seconds, or else null. Without the permission it is null at once.
     * The callback runs on the main thread.
     */
    @SuppressLint("MissingPermission")
    public void getLastLocation(Activity caller, final LastLocationCallback callback) {
        if (!hasPermission() || locationManager == null) {
            callback.onLocation(null);
            return;
        }
        Location best = lastLocation;
        for (String provider : getEnabledProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            callback.onLocation(best);
            return;
        }
        final List<String> providers = getEnabledProviders();
        if (providers.isEmpty()) {
            callback.onLocation(null);
            return;
        }
        // No fix is known yet: wait for the first one of any provider.
        final LocationListener singleListener = new LocationListener() {
            private boolean done;

            @Override
            public void onLocationChanged(Location location) {
                if (!done) {
                    done = true;
                    handler.removeCallbacksAndMessages(this);
                    locationManager.removeUpdates(this);
                    lastLocation = location;
                    callback.onLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0f, singleListener, Looper.getMainLooper());
        }
        handler.postAtTime(() -> {
            locationManager.removeUpdates(singleListener);
            callback.onLocation(null);
        }, singleListener, SystemClock.uptimeMillis() + SINGLE_FIX_TIMEOUT_MILLIS);
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> getEnabledProviders() {
        List<String> providers = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (locationCallback != null) {
            locationCallback.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
