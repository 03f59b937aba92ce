// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android SDK), which no
// registry serves. newLatLngBounds fits the box into the map's free area on a Web-Mercator scale
// (256 dp per world width at zoom 0), as the real SDK does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only these three moves exist in this stub; the SDK's factory also has newLatLng, zoomIn,
 * zoomOut, zoomTo, zoomBy, scrollBy and a sized newLatLngBounds.
 */
public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((current, width, height) -> cameraPosition);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height) ->
                new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing));
    }

    /** {@code padding} is in pixels, as in the real SDK; the camera keeps no tilt or bearing. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height) -> {
            float density = GoogleMap.density();
            float freeWidth = Math.max(1.0f, width - 2.0f * padding / density);
            float freeHeight = Math.max(1.0f, height - 2.0f * padding / density);
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
            double zoomX = lngSpan <= 0 ? MAX_ZOOM : log2(freeWidth * 360.0 / (256.0 * lngSpan));
            double zoomY = ySpan <= 0 ? MAX_ZOOM : log2(freeHeight * 2.0 * Math.PI / (256.0 * ySpan));
            return new CameraPosition(bounds.getCenter(), clampZoom((float) Math.min(zoomX, zoomY)), 0.0f, 0.0f);
        });
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
