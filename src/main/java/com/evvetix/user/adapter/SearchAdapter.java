/*
 * Fills an address search list with predictions from the Places web service. setAddress trims the
 * text and calls loadPredictions. That cancels any call still waiting, then either clears the list
 * for empty text or asks autocomplete with the text, the key from resources and, when bounds are
 * set, a location and radius. The answer replaces predictions and refreshes the list. getPlace
 * then asks the details path for the chosen row's place id and reports the row's description with
 * the returned latitude and longitude.
 */
package com.evvetix.user.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvetix.user.R;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.LogUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Place predictions for a typed address, from the Places web service on AppConfig.googleUrl
 * (autocomplete for the list, details for the position of the chosen row). Predictions are biased
 * towards the centre of the bounds set last.
 */
public class SearchAdapter extends BaseAdapter {
    /**
     * Sent as the radius beside the location bias; kept as text because query values are strings.
     */
    private static final String BIAS_RADIUS_METRES = "50000";

    /**
     * The Places web paths this adapter reads; answered as JSON.
     */
    interface PlacesService {
        @GET("api/place/autocomplete/json")
        Call<ResponseBody> getPredictions(@QueryMap Map<String, String> query);

        @GET("api/place/details/json")
        Call<ResponseBody> getPlaceDetails(@QueryMap Map<String, String> query);
    }

    /**
     * Receives the address and position of a chosen prediction.
     */
    public interface PlaceListener {
        void onPlaceFound(String address, LatLng latLng);
    }

    /**
     * One row: the text shown and the place id that getPlace looks up.
     */
    private static class Prediction {
        final String description;
        final String placeId;

        Prediction(String description, String placeId) {
            this.description = description;
            this.placeId = placeId;
        }
    }

    private final Context context;
    private final ArrayList<Prediction> predictions = new ArrayList<>();
    private RectangularBounds bounds;
    /**
     * Never null, because setAddress turns null into an empty string.
     */
    private String address = "";
    /**
     * The autocomplete call still waiting for an answer, or null; the callbacks compare against it
     * to drop stale answers.
     */
    private Call<ResponseBody> predictionCall;

    public SearchAdapter(Context context) {
        this.context = context;
    }

    /**
     * Searches predictions for the given address. An empty address clears the list.
     */
    public void setAddress(String address) {
        // Because of the trim, text made only of spaces counts as empty and clears the list.
        this.address = address == null ? "" : address.trim();
        loadPredictions();
    }

    /**
     * Biases later searches towards the centre of these bounds.
     */
    public void setBounds(RectangularBounds bounds) {
        this.bounds = bounds;
    }

    private PlacesService getPlacesService() {
        // A new client and service are built for every request.
        return new ApiClient().baseUrl(AppConfig.googleUrl).create(PlacesService.class);
    }

    private void loadPredictions() {
        // Only the answer to the latest text is shown.
        if (predictionCall != null) {
            // Retrofit reports a cancelled call through onFailure; by then predictionCall refers
            // to a different call, so that callback leaves it alone.
            predictionCall.cancel();
            predictionCall = null;
        }
        if (TextUtils.isEmpty(address)) {
            // Clearing here also removes rows left from earlier text.
            predictions.clear();
            notifyDataSetChanged();
            return;
        }
        Map<String, String> query = new HashMap<>();
        query.put("input", address);
        query.put("key", context.getString(R.string.google_maps_key));
        if (bounds != null) {
            LatLng southwest = bounds.getSouthwest();
            LatLng northeast = bounds.getNortheast();
            // The bias point is the plain average of the corners: southwest 10,20 and northeast
            // 12,24 give "11.0,23.0".
            query.put("location", ((southwest.latitude + northeast.latitude) / 2) + ","
                    + ((southwest.longitude + northeast.longitude) / 2));
            query.put("radius", BIAS_RADIUS_METRES);
        }
        predictionCall = getPlacesService().getPredictions(query);
        predictionCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An answer for text that has since changed is dropped, because a newer call has
                // replaced predictionCall.
                if (call != predictionCall) {
                    return;
                }
                predictionCall = null;
                // Cleared before parsing, so a parse error or an unsuccessful status leaves an
                // empty list rather than old rows.
                predictions.clear();
                try {
                    JSONObject body = readBody(response);
                    JSONArray results = body == null ? null : body.optJSONArray("predictions");
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.getJSONObject(i);
                            // optString does not throw on a missing field, so one incomplete item
                            // does not discard the whole answer.
                            predictions.add(new Prediction(item.optString("description"), item.optString("place_id")));
                        }
                    }
                } catch (JSONException | IOException e) {
                    LogUtils.logException(SearchAdapter.class.getSimpleName(), e);
                }
                // Runs even after a parse error, so the list view catches up with the cleared
                // rows.
                notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Leaves predictionCall alone when this failure belongs to a call that was already
                // replaced.
                if (call == predictionCall) {
                    predictionCall = null;
                }
                // predictions is untouched here, so rows from the previous answer stay on screen.
                LogUtils.logThrowable(SearchAdapter.class.getSimpleName(), t);
            }
        });
    }

    /**
     * Looks up the position of the prediction at this row and hands it, with the row's text, to
     * the listener. Nothing is reported when the lookup fails.
     */
    public void getPlace(int position, final PlaceListener listener) {
        // position indexes the current predictions, so it must match the list the user tapped.
        final Prediction prediction = predictions.get(position);
        Map<String, String> query = new HashMap<>();
        query.put("place_id", prediction.placeId);
        query.put("fields", "geometry,formatted_address");
        query.put("key", context.getString(R.string.google_maps_key));
        getPlacesService().getPlaceDetails(query).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject body = readBody(response);
                    JSONObject result = body == null ? null : body.optJSONObject("result");
                    // An unsuccessful status, a missing body or a body without result ends here
                    // without calling the listener.
                    if (result == null) {
                        return;
                    }
                    JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    // The reported address is the prediction's description, the same text the row
                    // showed.
                    listener.onPlaceFound(prediction.description,
                            new LatLng(location.getDouble("lat"), location.getDouble("lng")));
                } catch (JSONException | IOException e) {
                    LogUtils.logException(SearchAdapter.class.getSimpleName(), e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtils.logThrowable(SearchAdapter.class.getSimpleName(), t);
            }
        });
    }

    /**
     * Returns null for a non-2xx status or a missing body, so callers treat both as no data; a
     * body that is not JSON throws JSONException instead.
     */
    private static JSONObject readBody(Response<ResponseBody> response) throws IOException, JSONException {
        if (!response.isSuccessful() || response.body() == null) {
            return null;
        }
        // string() reads the whole body, and a body can be read only once.
        return new JSONObject(response.body().string());
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public String getItem(int position) {
        // Rows show the description, the same text getPlace later reports.
        return predictions.get(position).description;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_place, parent, false);
        }
        // Each row shows only the prediction's description; the place id stays hidden until
        // getPlace.
        MyFontTextView addressText = view.findViewById(R.id.tvPlaceAddress);
        addressText.setText(getItem(position));
        return view;
    }
}
