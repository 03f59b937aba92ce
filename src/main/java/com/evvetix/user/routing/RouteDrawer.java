/*
 * Draws a trip's route by handing the caller a ready PolylineOptions through a RouteListener. With
 * ETA enabled, draw asks the Directions service for the route, and reads its encoded overview
 * line. FetchRouteTask then decodes that line off the main thread and delivers it to the listener.
 * Without ETA, the listener at once gets a straight line between the two points. Every failure
 * only logs, or stays silent, so the route drawn last stays on the map.
 */
package com.evvetix.user.routing;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.evvetix.user.R;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.PreferenceHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Builds the route line of a trip, red and 15 px wide, and hands it to the {@link RouteListener}
 * on the main thread. The route comes from the Directions web service at
 * {@link AppConfig#googleUrl}, or from a route already encoded in the Google polyline format.
 */
public class RouteDrawer {
    private static final String TAG = RouteDrawer.class.getSimpleName();
    /**
     * The width is given in screen pixels, so the line looks thinner on dense screens.
     */
    private static final float ROUTE_WIDTH = 15.0f;

    /**
     * The context is used only to read the Google key from the preferences and the route color.
     */
    private final Context context;
    private final RouteListener listener;

    public interface RouteListener {
        /**
         * @param polylineOptions the new route, or null to keep the route drawn
         */
        void onRouteChanged(PolylineOptions polylineOptions);
    }

    /**
     * Private to this class, so Directions requests never go through ApiService or its base URL.
     */
    private interface DirectionsService {
        @GET("api/directions/json")
        Call<ResponseBody> getDirections(@QueryMap Map<String, String> query);
    }

    public RouteDrawer(Context context, RouteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Draws the route between two points: the road route of the Directions service when ETA is
     * enabled, else a straight line. A failed request leaves the drawn route as it is.
     */
    public void draw(LatLng from, LatLng to, boolean etaEnabled) {
        // A missing endpoint returns without calling the listener.
        if (from == null || to == null) {
            return;
        }
        if (!etaEnabled) {
            // The straight line reaches the listener at once, on the caller's thread.
            listener.onRouteChanged(createPolyline(Arrays.asList(from, to)));
            return;
        }
        Map<String, String> query = new HashMap<>();
        // The text comes from double to string, e.g. "52.52,13.405".
        query.put("origin", from.latitude + "," + from.longitude);
        query.put("destination", to.latitude + "," + to.longitude);
        query.put("key", PreferenceHelper.getInstance(context).getGoogleKey());
        // A new Retrofit client is built for each request, with the Google base URL in place of
        // the server's.
        DirectionsService service = new ApiClient().baseUrl(AppConfig.googleUrl).create(DirectionsService.class);
        // Retrofit on Android calls these callbacks on the main thread.
        service.getDirections(query).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String encodedRoute = null;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        encodedRoute = parseOverviewPolyline(response.body().string());
                    } catch (IOException | JSONException e) {
                        LogUtils.logException(TAG, e);
                    }
                }
                // A failed status, an unreadable body or a route with no line leaves encodedRoute
                // empty, and the listener is not called.
                if (!TextUtils.isEmpty(encodedRoute)) {
                    // Decoding is passed to the task so that long routes are not decoded on the
                    // main thread.
                    new FetchRouteTask().execute(encodedRoute);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures are only logged, and the listener hears nothing.
                LogUtils.logThrowable(TAG, t);
            }
        });
    }

    /**
     * @return routes[0].overview_polyline.points of a Directions answer, null when there is no
     * route
     */
    private static String parseOverviewPolyline(String json) throws JSONException {
        // A missing "routes" key gives null here instead of an exception.
        JSONArray routes = new JSONObject(json).optJSONArray("routes");
        if (routes == null || routes.length() == 0) {
            return null;
        }
        JSONObject overview = routes.getJSONObject(0).optJSONObject("overview_polyline");
        // A missing "points" gives null, because of the null fallback.
        return overview == null ? null : overview.optString("points", null);
    }

    private PolylineOptions createPolyline(List<LatLng> points) {
        return new PolylineOptions()
                .addAll(points)
                .color(ContextCompat.getColor(context, R.color.color_app_red_path))
                .width(ROUTE_WIDTH);
    }

    /**
     * Decodes a line encoded in the Google polyline format (five decimal places). A malformed end
     * of the text is dropped.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        // Each point is stored as a delta from the point before, in units of 1e-5 degrees, so lat
        // and lng keep a running sum.
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int length = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < length) {
            int[] value = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // When the text ends in the middle of a value, the points decoded so far are
                    // returned, and the half-read pair is dropped.
                    if (index >= length) {
                        return points;
                    }
                    // Each character minus 63 gives six bits. The 0x20 bit says that another chunk
                    // follows, and the low five bits are added least significant first.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit carries the sign.
                value[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            // Example: "A?" decodes to one point, (0.00001, 0.0).
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    /**
     * Decodes an encoded route off the main thread and hands its line to the listener.
     */
    public class FetchRouteTask extends AsyncTask<String, Void, PolylineOptions> {
        @Override
        protected PolylineOptions doInBackground(String... encodedRoutes) {
            if (encodedRoutes.length == 0 || TextUtils.isEmpty(encodedRoutes[0])) {
                return null;
            }
            List<LatLng> points = decodePolyline(encodedRoutes[0]);
            // An encoded route that decodes to no points gives null, so the listener is not
            // called.
            return points.isEmpty() ? null : createPolyline(points);
        }

        @Override
        protected void onPostExecute(PolylineOptions polylineOptions) {
            // Runs on the main thread, so the listener may touch the map directly.
            if (polylineOptions != null) {
                listener.onRouteChanged(polylineOptions);
            }
        }
    }
}
