// Stand-in for com.google.android.gms.maps.MapView (Google Maps Android SDK), which no registry serves.
// A plain FrameLayout with a map-coloured background; it owns one in-memory GoogleMap and hands it to
// getMapAsync callbacks on the main looper. The lifecycle calls are accepted and do nothing else.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final int MAP_BACKGROUND = 0xFFE5E3DF;

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(MAP_BACKGROUND);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(MAP_BACKGROUND);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(MAP_BACKGROUND);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) {
                map = new GoogleMap(this);
            }
            callback.onMapReady(map);
        });
    }

    /**
     * These lifecycle methods are empty in this stub, so the map is created and handed out even if
     * none of them is called, unlike the real MapView, which needs every lifecycle call forwarded
     * to it.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
