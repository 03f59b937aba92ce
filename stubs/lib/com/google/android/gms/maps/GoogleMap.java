// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android SDK), which no registry
// serves. Nothing is drawn: markers, polylines, camera, padding, map type, style and listeners are kept
// in memory. Camera moves take effect at once; their callbacks and camera events run on the main looper.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    // Size in dp assumed while the map view has not been laid out.
    private static final float DEFAULT_WIDTH_DP = 360.0f;
    private static final float DEFAULT_HEIGHT_DP = 640.0f;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int nextId;
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), CameraUpdateFactory.MIN_ZOOM, 0.0f, 0.0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private final int[] padding = new int[4];
    private CancelableCallback pendingCallback;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;

    /** Made by MapView.getMapAsync; a test may build one with its own view (or null). */
    public GoogleMap(View view) {
        this.view = view;
    }

    static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (nextId++), options, markers);
        synchronized (markers) {
            markers.add(marker);
        }
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + (nextId++), options, polylines);
        synchronized (polylines) {
            polylines.add(polyline);
        }
        return polyline;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        cancelPendingAnimation();
        applyCameraUpdate(update);
        postCameraIdle();
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** The camera takes its end position at once; {@code callback.onFinish()} follows on the main looper. */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (durationMs < 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        cancelPendingAnimation();
        applyCameraUpdate(update);
        pendingCallback = callback;
        post(() -> {
            if (callback != null && pendingCallback == callback) {
                pendingCallback = null;
                callback.onFinish();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /**
     * Always true in this stub, even for a style the SDK would fail to parse and report as false.
     */
    public final boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    // ---- stand-in only: what the map holds, and user input, for tests ----

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    /** The polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        synchronized (polylines) {
            return new ArrayList<>(polylines);
        }
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** {left, top, right, bottom} as last set by setPadding. */
    public int[] getPadding() {
        return padding.clone();
    }

    /** A tap on a marker: the listener's answer (false when there is none). */
    public boolean clickMarker(Marker marker) {
        // When the listener returns false or is absent, the SDK goes on to center the camera on
        // the marker and open its info window; this stub changes nothing.
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    // ---- internals ----

    private void applyCameraUpdate(CameraUpdate update) {
        float density = density();
        // Before layout this stub fits the camera to an assumed 360 by 640 dp, where the SDK
        // throws IllegalStateException for a padded newLatLngBounds on a map of size zero.
        float width = view != null && view.getWidth() > 0 ? view.getWidth() / density : DEFAULT_WIDTH_DP;
        float height = view != null && view.getHeight() > 0 ? view.getHeight() / density : DEFAULT_HEIGHT_DP;
        width -= (padding[0] + padding[2]) / density;
        height -= (padding[1] + padding[3]) / density;
        camera = update.transform.apply(camera, Math.max(1.0f, width), Math.max(1.0f, height));
    }

    private void cancelPendingAnimation() {
        final CancelableCallback cancelled = pendingCallback;
        pendingCallback = null;
        if (cancelled != null) {
            post(cancelled::onCancel);
        }
    }

    private void postCameraIdle() {
        post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
