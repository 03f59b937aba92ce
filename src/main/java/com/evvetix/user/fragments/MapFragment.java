/*
 * Drives the home map: it fixes a pickup from the device location, takes a destination from the
 * search dialog, and books trips. A request now sends createTrip. On success, onTripCreated stores
 * the trip id in the session, sets isRequesting and starts the host scheduler. Each scheduler tick
 * calls onAction, which polls the trip status one call at a time. Either a poll or a local
 * broadcast then ends the search through onTripAccepted or onNoProviderFound. A cancel from the
 * searching dialog comes back through onCancelTrip. The map view needs every lifecycle call
 * forwarded to it. Markers can only be drawn once onMapReady has run, so the pickup and
 * destination points are kept in fields and drawn whenever both the map and the point exist.
 */
package com.evvetix.user.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvetix.user.AddCardActivity;
import com.evvetix.user.MainDrawerActivity;
import com.evvetix.user.R;
import com.evvetix.user.components.CustomEventMapView;
import com.evvetix.user.components.MapSearchDialog;
import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.components.OilChangeScheduleDialog;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.CardListResponse;
import com.evvetix.user.models.responsemodels.TripDetailResponse;
import com.evvetix.user.models.responses.CreateTripResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The home map. The pickup is the user's current location; the destination comes from the search
 * dialog. Request books a trip now: the host's searching dialog opens and its scheduler polls the
 * trip until a driver accepts (then the trip screen opens) or the search ends. Schedule books a
 * trip for later through the schedule dialog.
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback,
        MainDrawerActivity.ActionListener, MainDrawerActivity.CancelTripCallback,
        MainDrawerActivity.LocationListener {

    /**
     * These two local broadcasts end a pending request through the same handlers a poll result
     * uses. The receiver listens only between onStart and onStop.
     */
    private static final String ACTION_ACCEPTED = "eber.client.ACCEPTED";
    private static final String ACTION_NO_PROVIDER_FOUND = "eber.client.NO_PROVIDER_FOUND";
    /**
     * The add-card screen is started from the host activity, so its result reaches the host rather
     * than this fragment.
     */
    public static final int REQUEST_ADD_CARD = 32;
    /**
     * This zoom level is applied each time the camera moves to the pickup.
     */
    private static final float MAP_ZOOM = 15.0f;

    /**
     * The search header at the top of the map (pickup and destination).
     */
    public View headerView;

    private CustomEventMapView mapView;
    private GoogleMap googleMap;
    private MyFontTextView pickupAddressView, destinationAddressView;
    private RadioButton cashOption, cardOption;
    private Marker pickupMarker, destinationMarker;
    private LatLng pickupLatLng, destinationLatLng;
    /**
     * Both start empty rather than null. destinationAddress goes to the search dialog before any
     * place has been chosen.
     */
    private String pickupAddress = "", destinationAddress = "";
    /**
     * This is the card count from the last successful card list. It stays 0 until one arrives, so
     * choosing card before then opens the add-card screen.
     */
    private int cardCount;
    // True from a successful request until a driver accepts or the search ends.
    private boolean isRequesting;
    /**
     * This is set just before a status call and cleared in both of its callbacks. Ticks that
     * arrive in between are skipped, so status calls never overlap.
     */
    private boolean isPolling;
    private MapSearchDialog mapSearchDialog;
    /**
     * The dialogs are kept so that a second tap while one is showing does not open another.
     */
    private OilChangeScheduleDialog scheduleDialog;
    private LocalBroadcastManager localBroadcastManager;

    private final BroadcastReceiver tripRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ACCEPTED.equals(intent.getAction())) {
                onTripAccepted();
            } else if (ACTION_NO_PROVIDER_FOUND.equals(intent.getAction())) {
                onNoProviderFound();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = view.findViewById(R.id.homeMapView);
        headerView = view.findViewById(R.id.llMapHeader);
        pickupAddressView = view.findViewById(R.id.tvMapPickupAddress);
        destinationAddressView = view.findViewById(R.id.tvMapDestinationAddress);
        cashOption = view.findViewById(R.id.rbMapCash);
        cardOption = view.findViewById(R.id.rbMapCard);
        MyFontButton requestButton = view.findViewById(R.id.btnMapRequest);
        MyFontButton scheduleButton = view.findViewById(R.id.btnMapSchedule);
        destinationAddressView.setOnClickListener(this);
        cardOption.setOnClickListener(this);
        requestButton.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map view gets onCreate here. onResume, onPause, onDestroy and onSaveInstanceState
        // are forwarded below. getMapAsync calls onMapReady later, so googleMap is null until
        // then.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // The listener is registered before the last-location lookup starts. Whichever of the two
        // delivers a location first sets the pickup, because both ignore a location once
        // pickupLatLng is set.
        activity.setLocationListener(this);
        loadPickupLocation();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is set again on every start so that scheduler ticks reach onAction.
        activity.setActionListener(this);
        // The host stops its scheduler whenever it stops, so a pending request polls again here.
        if (isRequesting) {
            activity.startScheduler();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ACCEPTED);
        filter.addAction(ACTION_NO_PROVIDER_FOUND);
        // Broadcasts sent while the fragment is stopped are missed. The poll that restarts above
        // still picks up the outcome.
        localBroadcastManager.registerReceiver(tripRequestReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Cards may have been added or deleted on the Payment screen meanwhile.
        reloadData(false);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // This unregisters the receiver, matching its registration in onStart.
        localBroadcastManager.unregisterReceiver(tripRequestReceiver);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // setPickup and place selection skip drawing while the map is null, so any points already
        // known are drawn here.
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        showPickupMarker();
        showDestinationMarker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvMapDestinationAddress:
                showDestinationDialog();
                break;
            case R.id.rbMapCard:
                onCardChosen();
                break;
            case R.id.btnMapRequest:
                requestTrip();
                break;
            case R.id.btnMapSchedule:
                showScheduleDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the user's cards (after a card was added, with selectCard true, card payment is
     * chosen when a card now exists).
     */
    public void reloadData(final boolean selectCard) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 10);
            jsonObject.put("user_id", activity.sessionPrefs.getUserId());
            jsonObject.put("token", activity.sessionPrefs.getToken());
            ApiClient.getClient().create(ApiService.class).getCards(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<CardListResponse>() {
                        @Override
                        public void onResponse(Call<CardListResponse> call, Response<CardListResponse> response) {
                            if (!isAdded()) {
                                return;
                            }
                            if (ResponseValidator.getInstance().isValid(response) && response.body() != null
                                    && response.body().isSuccess()) {
                                // A missing card list counts as zero cards.
                                cardCount = response.body().getCard() == null ? 0 : response.body().getCard().size();
                                // The count is always refreshed. Card payment is switched on only
                                // when the caller asked for it.
                                if (selectCard && cardCount > 0) {
                                    cardOption.setChecked(true);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CardListResponse> call, Throwable t) {
                            LogUtils.logThrowable(MapFragment.class.getSimpleName(), t);
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(MapFragment.class.getSimpleName(), e);
        }
    }

    /**
     * Card payment needs a card: without one, cash stays chosen and the add-card screen opens. Its
     * result reaches the host, which calls reloadData(true).
     */
    private void onCardChosen() {
        // With at least one card, the radio button's own check stands and card payment is chosen.
        if (cardCount > 0) {
            return;
        }
        // This undoes the check the tap just made on the card option.
        cashOption.setChecked(true);
        DialogUtils.showToast(getString(R.string.msg_plz_add_credit_card), activity);
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), REQUEST_ADD_CARD);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // ---- Pickup and destination ----

    private void loadPickupLocation() {
        // The host's latest location is used if it has one. Otherwise the last known location is
        // requested asynchronously.
        if (activity.currentLocation != null) {
            setPickup(activity.currentLocation);
        } else {
            activity.locationHelper.getLastLocation(activity, location -> {
                // The answer may arrive after the view is gone, or after onLocationUpdate has
                // already set the pickup. In both cases it is dropped.
                if (!isAdded() || pickupLatLng != null) {
                    return;
                }
                if (location != null) {
                    setPickup(location);
                } else {
                    DialogUtils.showToast(getString(R.string.text_location_not_found), activity);
                }
            });
        }
    }

    /**
     * The first fix that arrives while no pickup is known becomes the pickup.
     */
    @Override
    public void onLocationUpdate(Location location) {
        if (isAdded() && pickupLatLng == null && location != null) {
            setPickup(location);
        }
    }

    private void setPickup(Location location) {
        pickupLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        pickupAddress = getAddress(pickupLatLng);
        pickupAddressView.setText(pickupAddress);
        showPickupMarker();
    }

    /**
     * The street address of a point, or its coordinates when none is known.
     */
    private String getAddress(LatLng latLng) {
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(activity, Locale.getDefault())
                        .getFromLocation(latLng.latitude, latLng.longitude, 1);
                // Only the first line of the first result is used. A result without a first line
                // falls through to the coordinates.
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                    return addresses.get(0).getAddressLine(0);
                }
            } catch (IOException | IllegalArgumentException e) {
                LogUtils.logException(MapFragment.class.getSimpleName(), e);
            }
        }
        // Example: latitude 40.7128 and longitude -74.006 give "40.712800, -74.006000". Locale.US
        // keeps the decimal point whatever the device locale is.
        return String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude);
    }

    private void showPickupMarker() {
        if (googleMap == null || pickupLatLng == null) {
            return;
        }
        // Each pin is created once and then moved, so repeated updates never add extra markers.
        if (pickupMarker == null) {
            pickupMarker = googleMap.addMarker(new MarkerOptions().position(pickupLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_pin))));
        } else {
            pickupMarker.setPosition(pickupLatLng);
        }
        // The camera follows the pickup each time it is set. Choosing a destination does not move
        // it.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, MAP_ZOOM));
    }

    private void showDestinationMarker() {
        if (googleMap == null || destinationLatLng == null) {
            return;
        }
        if (destinationMarker == null) {
            destinationMarker = googleMap.addMarker(new MarkerOptions().position(destinationLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.destination_pin))));
        } else {
            destinationMarker.setPosition(destinationLatLng);
        }
    }

    private void showDestinationDialog() {
        if (activity.isFinishing() || (mapSearchDialog != null && mapSearchDialog.isShowing())) {
            return;
        }
        // The dialog gets the pickup, the current destination text and request type 2.
        mapSearchDialog = new MapSearchDialog(activity, pickupLatLng, destinationAddress, 2) {
            @Override
            public void onPlaceSelected(String address, LatLng latLng, int requestType) {
                // Request type 2 is the destination, the only field this screen searches.
                if (requestType == 2 && isAdded()) {
                    destinationLatLng = latLng;
                    destinationAddress = address;
                    destinationAddressView.setText(address);
                    showDestinationMarker();
                }
            }
        };
        mapSearchDialog.show();
    }

    // ---- Booking ----

    /**
     * The body shared by a request now and a scheduled one, or null without a pickup.
     */
    private JSONObject buildTripRequest() throws JSONException {
        // Both booking paths stop here when no pickup is known. A null return means nothing is
        // sent.
        if (pickupLatLng == null) {
            DialogUtils.showToast(getString(R.string.text_location_not_found), activity);
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", activity.sessionPrefs.getUserId());
        jsonObject.put("token", activity.sessionPrefs.getToken());
        jsonObject.put("latitude", pickupLatLng.latitude);
        jsonObject.put("longitude", pickupLatLng.longitude);
        jsonObject.put("source_address", pickupAddress);
        // Without a destination, its three keys are left out of the body entirely.
        if (destinationLatLng != null) {
            jsonObject.put("d_latitude", destinationLatLng.latitude);
            jsonObject.put("d_longitude", destinationLatLng.longitude);
            jsonObject.put("destination_address", destinationAddress);
        }
        // 0 card, 1 cash
        jsonObject.put("payment_type", cardOption.isChecked() ? 0 : 1);
        return jsonObject;
    }

    private void requestTrip() {
        // While a search is running, Request does nothing. isRequesting is set only once the
        // create call has succeeded.
        if (isRequesting) {
            return;
        }
        try {
            JSONObject jsonObject = buildTripRequest();
            if (jsonObject != null) {
                createTrip(jsonObject, false);
            }
        } catch (JSONException e) {
            LogUtils.logException(MapFragment.class.getSimpleName(), e);
        }
    }

    private void showScheduleDialog() {
        // The pickup is checked before the form opens, so the user does not fill it in for a
        // booking that cannot be sent.
        if (pickupLatLng == null) {
            DialogUtils.showToast(getString(R.string.text_location_not_found), activity);
            return;
        }
        if (activity.isFinishing() || (scheduleDialog != null && scheduleDialog.isShowing())) {
            return;
        }
        scheduleDialog = new OilChangeScheduleDialog(activity) {
            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onSubmit(EditText make, EditText model, EditText year, long scheduledDate) {
                // scheduleTrip only queues the call, so the dialog closes at once. The result is
                // shown by createTrip's callback.
                scheduleTrip(make.getText().toString(), model.getText().toString(),
                        year.getText().toString(), scheduledDate);
                dismiss();
            }
        };
        scheduleDialog.show();
    }

    private void scheduleTrip(String make, String model, String year, long startTime) {
        try {
            JSONObject jsonObject = buildTripRequest();
            if (jsonObject == null) {
                return;
            }
            // The scheduled fields are added on top of the shared body. start_time is the dialog's
            // date value, passed through unchanged.
            jsonObject.put("is_schedule_trip", 1);
            jsonObject.put("start_time", startTime);
            jsonObject.put("car_make", make);
            jsonObject.put("car_model", model);
            jsonObject.put("car_year", year);
            createTrip(jsonObject, true);
        } catch (JSONException e) {
            LogUtils.logException(MapFragment.class.getSimpleName(), e);
        }
    }

    private void createTrip(JSONObject jsonObject, final boolean isScheduled) {
        // Every branch of both callbacks hides this loading dialog.
        DialogUtils.showLoading(activity, getString(R.string.msg_waiting_for_create_trip), false, null);
        ApiClient.getClient().create(ApiService.class).createTrip(ApiClient.toRequestBody(jsonObject))
                .enqueue(new Callback<CreateTripResponse>() {
                    @Override
                    public void onResponse(Call<CreateTripResponse> call, Response<CreateTripResponse> response) {
                        // The dialog is hidden even when the fragment is detached, so it does not
                        // stay on screen.
                        if (!isAdded()) {
                            DialogUtils.hideLoading();
                            return;
                        }
                        if (ResponseValidator.getInstance().isValid(response) && response.body() != null) {
                            DialogUtils.hideLoading();
                            CreateTripResponse body = response.body();
                            if (!body.isSuccess()) {
                                DialogUtils.showResponseMessage(body.getErrorCode(), activity);
                            } else if (isScheduled) {
                                // A scheduled trip is a booking: it is listed by the bookings
                                // screen and is not the current trip.
                                DialogUtils.showMessage(body.getMessage(), activity);
                            } else {
                                onTripCreated(body.getTripId());
                            }
                        } else {
                            DialogUtils.hideLoading();
                        }
                    }

                    @Override
                    public void onFailure(Call<CreateTripResponse> call, Throwable t) {
                        LogUtils.logThrowable(MapFragment.class.getSimpleName(), t);
                        DialogUtils.hideLoading();
                    }
                });
    }

    private void onTripCreated(String tripId) {
        // The id is stored before the scheduler starts, because every poll compares its answer
        // against the stored id.
        activity.sessionPrefs.setTripId(tripId);
        isRequesting = true;
        activity.setActionListener(this);
        // The searching dialog's cancel result comes back through onCancelTrip.
        activity.showCancelTripDialog(this);
        activity.startScheduler();
    }

    /**
     * Scheduler tick: asks for the current trip while the request waits for a driver. One poll
     * runs at a time.
     */
    @Override
    public void onAction() {
        if (!isRequesting || isPolling || !isAdded()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", activity.sessionPrefs.getUserId());
            jsonObject.put("token", activity.sessionPrefs.getToken());
        } catch (JSONException e) {
            LogUtils.logException(MapFragment.class.getSimpleName(), e);
            return;
        }
        isPolling = true;
        // Example: a poll is sent for trip A. Before it answers, the user cancels and requests
        // trip B. The stored id is now B, so A's answer is dropped.
        final String polledTripId = activity.sessionPrefs.getTripId();
        ApiClient.getClient().create(ApiService.class).getTripStatus(ApiClient.toRequestBody(jsonObject))
                .enqueue(new Callback<TripDetailResponse>() {
                    @Override
                    public void onResponse(Call<TripDetailResponse> call, Response<TripDetailResponse> response) {
                        // This is cleared before the guard below, so a dropped answer does not
                        // block later ticks.
                        isPolling = false;
                        // A cancel or an answer already handled may have ended the request, and a
                        // new request may have started since this poll was sent.
                        if (!isRequesting || !isAdded() || !TextUtils.equals(polledTripId, activity.sessionPrefs.getTripId())) {
                            return;
                        }
                        if (ResponseValidator.getInstance().isValid(response) && response.body() != null) {
                            // When checkResponse accepts the body and the session marks a trip as
                            // active, only a status of 1 or more ends the search. A lower status
                            // just waits for the next tick.
                            if (ResponseValidator.getInstance().checkResponse(response.body())
                                    && AppSession.getInstance().getIsTripActive() == 1) {
                                // Status 1 and later: a driver has accepted.
                                if (AppSession.getInstance().getTripStatus() >= 1) {
                                    onTripAccepted();
                                }
                            } else {
                                // No current trip any more: the search ended without a driver.
                                onNoProviderFound();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<TripDetailResponse> call, Throwable t) {
                        isPolling = false;
                        LogUtils.logThrowable(MapFragment.class.getSimpleName(), t);
                    }
                });
    }

    private void onTripAccepted() {
        if (!isAdded()) {
            return;
        }
        // isRequesting is cleared first, so late polls and a no-driver broadcast are ignored
        // afterwards.
        isRequesting = false;
        activity.stopScheduler();
        activity.dismissLoading();
        activity.showTripFragment();
    }

    private void onNoProviderFound() {
        // The isRequesting guard makes this run once. If a broadcast and a poll both report no
        // driver, the second finds the request already ended.
        if (!isAdded() || !isRequesting) {
            return;
        }
        endRequest();
        DialogUtils.showToast(getString(R.string.msg_no_driver_found), activity);
    }

    /**
     * This stops the wait timer, the scheduler and the loading dialog, and sets the session's trip
     * flags to 0 and 0. It is public and is also used for a successful cancel.
     */
    public void endRequest() {
        isRequesting = false;
        activity.stopWaitTimer();
        activity.stopScheduler();
        activity.dismissLoading();
        AppSession.getInstance().setTripFlags(0, 0);
    }

    /**
     * Result of the cancel button of the searching dialog.
     */
    @Override
    public void onCancelTrip(BaseResponse response) {
        if (!isAdded()) {
            return;
        }
        // When the cancel fails, the search keeps running. Only the server's error is shown.
        if (response.isSuccess()) {
            endRequest();
            if (!TextUtils.isEmpty(response.getMessage())) {
                DialogUtils.showToast(response.getMessage(), activity);
            }
        } else {
            DialogUtils.showError(response.getErrorMessage(), activity);
        }
    }
}
