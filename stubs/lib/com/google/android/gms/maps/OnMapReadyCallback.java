// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android SDK), which no
// registry serves.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
