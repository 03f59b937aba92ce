/*
 * Shows a rider's active trip on a map and keeps it in step with the server, from the driver
 * setting out through arrival, the ride and the tip. fetchTripDetail is the hub: it runs on start,
 * on return to the foreground, on each local trip broadcast and when a socket update flags a
 * change, and it ends in updateTripStatus, which compares the server status with the tripStatus
 * field so each transition handler fires once. Between refreshes, socket updates move the car
 * marker and redraw the route through drawRoute, and RouteDrawer hands drawn routes back through
 * onRouteChanged. Cancel, SOS, payment, promo, destination, ETA sharing and tipping each send one
 * request and update the session and views from its answer. Lifecycle order matters: onCreate
 * loads the sounds, onCreateView binds the views, onActivityCreated wires listeners and helpers,
 * and onStart and onStop connect and release the socket, the receiver, the chat listener and the
 * timers.
 */
package com.evvetix.user.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evvetix.user.ChatActivity;
import com.evvetix.user.MainDrawerActivity;
import com.evvetix.user.R;
import com.evvetix.user.adapter.PaymentGatewayAdapter;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.components.CustomEventMapView;
import com.evvetix.user.components.MapSearchDialog;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.components.MyFontTextViewMedium;
import com.evvetix.user.components.PasswordVerifyDialog;
import com.evvetix.user.components.PaymentSelectDialog;
import com.evvetix.user.components.WaitingDialog;
import com.evvetix.user.models.datamodels.ChatMessage;
import com.evvetix.user.models.datamodels.PaymentGateway;
import com.evvetix.user.models.data.TripInfoResponse;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responses.DriverRouteResponse;
import com.evvetix.user.models.responses.EmergencyContactListResponse;
import com.evvetix.user.models.responses.PromoResponse;
import com.evvetix.user.models.responses.ProviderResponse;
import com.evvetix.user.models.responsemodels.TripDetailResponse;
import com.evvetix.user.models.responses.UpdateDestinationResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.routing.RouteDrawer;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.GlideHelper;
import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.MarkerAnimator;
import com.evvetix.user.utils.TripSocket;

import okhttp3.ResponseBody;

import io.socket.emitter.Emitter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for Track provider after trip started
 */
public class TripFragment extends BaseFragment implements OnMapReadyCallback, ValueEventListener,
        MainDrawerActivity.CancelTripCallback, MainDrawerActivity.LocationListener, MainDrawerActivity.DrawerToggleListener, MainDrawerActivity.ActionListener, RouteDrawer.RouteListener, TripSocket.ConnectionListener {

    /**
     * Whether the next camera animation may recentre on the driver. animateCameraBearing clears it
     * as soon as it starts an animation, so the camera turns once; the target button and a
     * successful destination change set it again. While it is false, drawRoute pans with
     * moveCamera instead.
     */
    private boolean followCamera = true;
    /**
     * Null until onMapReady; fetchTripDetail and drawRoute skip their map work while it is null.
     */
    private GoogleMap googleMap;
    /**
     * Last trip detail body from fetchTripDetail; removePromoCode reads the promo id from it, so a
     * refresh must have succeeded before a promo is removed.
     */
    private TripDetailResponse tripDetail;
    /**
     * waitTimerRunning and tripTimerRunning keep a second timer from starting. soundLoaded holds
     * the load status of whichever sample finished loading last. soundPlaying is shared by both
     * sounds and is cleared only by stopArrived or stopBulletin, not when playback ends.
     */
    private boolean waitTimerRunning, tripTimerRunning, soundLoaded, soundPlaying;
    private TextView ratingView, carModelView, destinationAddressView, pickupAddressView, carNumberView;
    private MyFontTextViewMedium waitTimeLabel, driverNameView, plateNoView, carIdView;
    private TextView waitTimeValue, tipTimerView, paymentLabel;
    private LinearLayout cardPanel, cashPanel, tripNoPanel;
    private ImageButton cashButton, cardButton;
    private ImageView driverPhoto, etaShareButton, callDriverButton, driverCarImage, chatButton, messageBadge;
    private Marker driverMarker, pickupMarker, destinationMarker;
    private boolean paymentPanelVisible;
    private Button cancelTripButton;
    private TextView promoButton, tripNumberView;
    private Spinner paymentSpinner;
    private Polyline routePolyline;
    private NumberFormat currencyFormat;
    private String cancelReason = "";
    private String currencySymbol;
    private FloatingActionButton paymentFab;
    private LinearLayout carDetailPanel, waitTimePanel;
    /**
     * Status the fragment expects to handle next, not the server's status. It is -1 until the
     * first refresh copies the server status, then each handler advances it (2 to 4, 4 to 6, 6 to
     * 9) so it fires once; at 9 the cancel button acts as SOS.
     */
    private int tripStatus = -1;
    private FloatingActionButton targetFab;
    /**
     * Camera bearing last set by animateCameraBearing; socket updates subtract it from the
     * driver's reported bearing before calling drawRoute.
     */
    private float bearing = 0.f;
    /**
     * Driver trail for the ride: loadDriverRoute seeds it with the server's points and
     * updateRouteLine appends positions in status 6. initPolyline creates it in onActivityCreated.
     */
    private PolylineOptions polylineOptions;
    private MapSearchDialog mapSearchDialog;
    /**
     * False while an ETA request is open, so repeat taps on the share button do nothing; every
     * path through shareEta and fetchEta sets it back to true.
     */
    private boolean etaShareable = true;
    private PasswordVerifyDialog promoDialog;
    private WaitingDialog waitingDialog;
    private FrameLayout paymentContainer;
    private Dialog cancelDialog;
    private LatLng pickupLatLng;
    private LatLng destinationLatLng;
    private LatLng driverLatLng;
    private TripSocket tripSocket;
    /**
     * Static, so one Timer reference is shared by every instance of this fragment; startTripTimer
     * replaces it and stopTripTimer cancels it.
     */
    private static Timer tripTimer;
    private BigLabelDialog sosDialog;
    /**
     * Points the camera fits on the first draw and on a tap of the target button: the driver when
     * known, then either the destination (status 4 or 6) or the pickup. drawRoute rebuilds it on
     * each call.
     */
    private ArrayList<LatLng> routePoints;
    private PaymentGatewayAdapter paymentAdapter;
    /**
     * Backing list of paymentAdapter; filled once, on the first refresh that reports a status of 1
     * or more.
     */
    private ArrayList<PaymentGateway> paymentMethods;
    private TripStatusReceiver tripReceiver;
    private LocalBroadcastManager broadcastManager;
    private CustomEventMapView mapView;
    private RouteDrawer routeDrawer;
    private CountDownTimer waitTimer;
    /**
     * Chat node named after the trip id. It stays null when no trip id is stored, and then the
     * unread badge is never updated.
     */
    private DatabaseReference chatChannel;
    private PaymentSelectDialog paymentSelectDialog;
    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load and passed to play; not the stream ids that stop
     * needs.
     */
    private int arrivedSoundId;
    private int bulletinSoundId;
    // The stream of the sound playing now: SoundPool.stop takes the id play returned, not the sample id.
    private int playingStreamId;
    /**
     * Tip dialog built last; checked first so a second tip request while it is showing does
     * nothing.
     */
    private Dialog tipDialog;

    /**
     * Receives the trip updates of the subscribed trip room from the socket
     */
    private Emitter.Listener tripListener = new Emitter.Listener() {
        // Runs on the UI thread for one parsed update. An update flagged as changed triggers a
        // full refresh; otherwise it refreshes the distance shown during the ride, takes the new
        // driver position and redraws. With no location in the update, the last known driver
        // position is drawn again.
        private void onTripInfo(TripInfoResponse tripInfo) {
            if (tripInfo.isTripUpdated()) {
                fetchTripDetail();
            } else {
                // The distance goes into the car number view, which onTripStarted relabels for the
                // ride.
                if (activity.appSession.getTripStatus() == 6 && googleMap != null) {
                    showTotalDistance(tripInfo.getTotalDistance());
                }
                List<Double> location = tripInfo.getLocation();
                if (location != null && !location.isEmpty()) {
                    // The location list holds latitude first, then longitude.
                    driverLatLng = new LatLng(location.get(0), location.get(1));
                }
                // The bearing passed is relative to the last camera bearing: a reported 100 with
                // the camera at 30 gives 70.
                drawRoute(driverLatLng, pickupLatLng, destinationLatLng, (float) (tripInfo.getBearing() - bearing));
            }
        }

        // Called on the socket's thread; args[0] is the JSON payload, turned into TripInfoResponse
        // with the shared Gson instance and handed to the UI thread because the handler touches
        // views and the map.
        @Override
        public void call(Object... args) {
            if (args != null) {
                JSONObject object = (JSONObject) args[0];
                TripInfoResponse tripInfo = ApiClient.getGson().fromJson(object.toString(), TripInfoResponse.class);
                LogUtils.logMessage("onTripDetail", object.toString());
                activity.runOnUiThread(() -> onTripInfo(tripInfo));
            }
        }
    };


    /**
     * Cancels the shared Timer only if this fragment started it. onStop calls it, so the minute
     * count pauses while the screen is hidden and restarts from the session's elapsed minutes on
     * the next refresh in status 6.
     */
    private void stopTripTimer() {
        if (tripTimerRunning) {
            LogUtils.logMessage("TripTimeCounter", "Stop");
            tripTimerRunning = false;
            tripTimer.cancel();
        }
    }

    private void loadPaymentMethods() {
        // The list is created empty and bound to the spinner here; fetchTripDetail later fills
        // this same list and notifies the adapter, so it must not be replaced afterwards.
        paymentMethods = new ArrayList<>();
        paymentAdapter = new PaymentGatewayAdapter(activity, paymentMethods);
        paymentSpinner.setAdapter(paymentAdapter);
    }

    /**
     * This method is for getting emergency contact number from server.
     */
    private void requestEmergencyContact() {
        JSONObject jParams = new JSONObject();
        // The loading dialog is hidden only on failure or on a response that passes
        // ResponseValidator.
        DialogUtils.showLoading(activity, getResources().getString(R.string.msg_loading), false, null);
        try {
            jParams.put("user_id", activity.sessionPrefs.getUserId());
            jParams.put("token", activity.sessionPrefs.getToken());
            Call<EmergencyContactListResponse> contactCall = ApiClient.getClient().create(ApiService.class).getEmergencyContacts(ApiClient.toRequestBody(jParams));
            contactCall.enqueue(new Callback<EmergencyContactListResponse>() {
                @Override
                public void onResponse(Call<EmergencyContactListResponse> call, Response<EmergencyContactListResponse> response) {
                    if (ResponseValidator.getInstance().isValid(response)) {
                        DialogUtils.hideLoading();
                        if (response.body() != null) {
                            // SOS needs at least one stored emergency contact; without one the
                            // user gets an error instead of the countdown dialog.
                            if (response.body().hasContacts()) {
                                showSosDialog();
                            } else {
                                DialogUtils.showError(activity.getResources().getString(R.string.text_no_emergency_contact), activity);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<EmergencyContactListResponse> call, Throwable error) {
                    LogUtils.logThrowable(TripFragment.class.getSimpleName(), error);
                    DialogUtils.hideLoading();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("tripFragment", e);
        }
    }

    /**
     * This method is for getting driver information from server.
     */
    private void fetchDriverInfo() {
        JSONObject jsonParams = new JSONObject();
        try {
            // Keyed by the driver id held in the session. After checkResponse accepts the body,
            // the name, photo, car details and rating below are read from the session; only the
            // location comes from the body itself.
            jsonParams.put("provider_id", AppSession.getInstance().getDriverId());
            Call<ProviderResponse> providerDetailCall = ApiClient.getClient().create(ApiService.class).getProviderInfo(ApiClient.toRequestBody(jsonParams));
            providerDetailCall.enqueue(new Callback<ProviderResponse>() {
                @Override
                public void onResponse(Call<ProviderResponse> call, Response<ProviderResponse> response) {
                    if (ResponseValidator.getInstance().isValid(response)) {
                        if (response.body() != null) {
                            if (!activity.contentParser.checkResponse(response.body()))
                                return;
                            driverNameView.setText(String.format("%s %s", activity.appSession.getFirstName(), activity.appSession.getLastName()));
                            GlideHelper.with(activity)
                                    .load(activity.appSession.getPictureUrl())
                                    .override(200, 200)
                                    .placeholder(R.drawable.ellipse)
                                    .error(R.drawable.ellipse)
                                    .circleCrop()
                                    .into(driverPhoto);
                            // In status 6 these two views are reused for the trip time and the
                            // distance (see showElapsedMinutes and showTotalDistance), so the car details
                            // must not overwrite them.
                            if (AppSession.getInstance().getTripStatus() != 6) {
                                carModelView.setText(activity.appSession.getCarModel());
                                carNumberView.setText(activity.appSession.getCarNumber());
                            }
                            ratingView.setText(activity.appSession.getRating());
                            // With no location in the body, drawRoute still runs with the previous
                            // driver position; when that is null only the stops are drawn.
                            List<Double> location = response.body().getData().getLocation();
                            if (location != null && !location.isEmpty()) {
                                driverLatLng = new LatLng(location.get(0), location.get(1));
                            }
                            // Bearing 0 here, since this places the driver rather than turning
                            // toward a new heading.
                            drawRoute(driverLatLng, pickupLatLng, destinationLatLng, 0.f);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ProviderResponse> call, Throwable error) {
                    LogUtils.logThrowable(MainDrawerActivity.class.getSimpleName(), error);
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("tripFragment", e);
        }
    }

    /**
     * This method is for getting Trip Detail from server
     */
    private void fetchTripDetail() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", activity.sessionPrefs.getUserId());
            jsonParams.put("token", activity.sessionPrefs.getToken());
            // The request carries only the user id and token, no trip id.
            Call<TripDetailResponse> tripCall = ApiClient.getClient().create(ApiService.class).getTripStatus(ApiClient.toRequestBody(jsonParams));
            tripCall.enqueue(new Callback<TripDetailResponse>() {
                @Override
                public void onResponse(Call<TripDetailResponse> call, Response<TripDetailResponse> response) {
                    if (ResponseValidator.getInstance().isValid(response)) {
                        // Any sound still playing from the previous transition is stopped before
                        // the new status is handled.
                        stopBulletin();
                        tripDetail = response.body();
                        if (tripDetail != null) {
                            // Both an accepted body and a ready map are needed; otherwise the else
                            // branch below leaves the trip screen.
                            if (activity.contentParser.checkResponse(tripDetail) && googleMap != null) {
                                // Must be set before showTipDialog or showCancelTripDialog format
                                // amounts with it.
                                currencyFormat = activity.currencyHelper.getCurrencyFormat(activity.appSession.getCurrencyCode());     //Initialize currency format.
                                // The minutes count from the trip's start, and replace the car model only then (status 6).
                                if (activity.appSession.getTripStatus() == 6)
                                startTripTimer(activity.appSession.getElapsedMinutes());            //Start or resume trip timer
                                // The vehicle image goes into driverCarImage; drawRoute turns that
                                // view's drawable into the car marker icon, so a marker created
                                // before the load finishes uses the placeholder.
                                GlideHelper.with(activity.getApplicationContext())
                                        .load(activity.appSession.getVehicleImageUrl())
                                        .override(activity.getResources().getDimensionPixelSize(R.dimen.vehicle_pin_width),
                                                activity.getResources().getDimensionPixelSize(R.dimen.vehicle_pin_height))
                                        .placeholder(R.drawable.driver_car).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                        .into(driverCarImage);
                                pickupLatLng = new LatLng(activity.appSession.getPickupLat(), activity.appSession.getPickupLng());
                                // A latitude or longitude of 0.0 counts as no destination and
                                // leaves destinationLatLng as it was, null on the first load.
                                if (activity.appSession.getDestLat() != 0.0 && activity.appSession.getDestLng() != 0.0) {
                                    destinationLatLng = new LatLng(activity.appSession.getDestLat(), activity.appSession.getDestLng());
                                }
                                // An empty driver name marks the first successful refresh: only
                                // then are the trip number labels set and the driver info fetched.
                                if (TextUtils.isEmpty(driverNameView.getText().toString())) {
                                    tripNumberView.setText(activity.appSession.getTripNumber());
                                    String tripNumber = activity.getResources().getString(R.string.text_trip_number) + activity.appSession.getTripNumber();
                                    activity.tripNumberLabel.setText(tripNumber);
                                    fetchDriverInfo();
                                }
                                currencySymbol = DialogUtils.getCurrencySymbol(activity, activity.appSession.getCurrencySymbol());
                                if (!TextUtils.isEmpty(activity.appSession.getPickupAddress())) {
                                    pickupAddressView.setText(DialogUtils.formatText(activity.appSession.getPickupAddress()));
                                }
                                if (!TextUtils.isEmpty(activity.appSession.getDestAddress())) {
                                    destinationAddressView.setText(DialogUtils.formatText(activity.appSession.getDestAddress()));
                                }
                                // The session stores the promo flag as 1 for applied.
                                setPromoApplied(activity.appSession.getPromoApplied() == 1);
                                registerForRole(activity.appSession.getRoleType());
                                // Runs once: tripStatus leaves -1 here and never returns to it, so
                                // the payment list is filled a single time. A server status of 0
                                // or less keeps tripStatus at -1 and the list empty.
                                if (tripStatus == -1) {
                                    if (activity.appSession.getTripStatus() >= 1) {
                                        tripStatus = activity.appSession.getTripStatus();
                                        paymentMethods.addAll(tripDetail.getPaymentMethods());  //add available payment methods
                                        setupPaymentOptions(paymentMethods);                    //set up the payment options
                                        paymentAdapter.notifyDataSetChanged();                  //update payment spinner
                                    }
                                }
                                // With tripStatus just copied from the server, the matching
                                // handler runs; for example, opening the screen in status 4 shows
                                // the arrived message and plays the arrived sound once.
                                updateTripStatus(activity.appSession.getTripStatus()); //Continue with current trip status
                                DialogUtils.hideLoading(); //Hide the loading now
                            } else {
                                // Reached when checkResponse rejects the body or the map is not
                                // ready yet: open dialogs close, the session status returns to 1
                                // and the activity shows the map screen.
                                DialogUtils.hideLoading();
                                dismissCancelTripDialog();
                                hideWaitingDialog();
                                activity.appSession.setTripStatus(1);
                                activity.showMapFragment();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<TripDetailResponse> call, Throwable error) {
                    LogUtils.logThrowable(MainDrawerActivity.class.getSimpleName(), error);
                    // Only the loading dialog is hidden; nothing else changes, and the next
                    // refresh tries again.
                    DialogUtils.hideLoading();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("MainDrawerActivity", e);
        }
    }

    /**
     * This method is for changing the destination location from the search dialog
     */
    private void showDestinationDialog() {
        if (!activity.isFinishing()) {
            // A second tap while the search dialog is open is ignored.
            if (mapSearchDialog != null && mapSearchDialog.isShowing()) return;
            // Request type 2 is passed in and checked again in onPlaceSelected, so only that
            // request type changes the destination.
            mapSearchDialog = new MapSearchDialog(activity, destinationLatLng, activity.appSession.getDestAddress(), 2) {
                @Override
                public void onPlaceSelected(final String address, final LatLng latLng, final int requestType) {
                    if (requestType == 2) {
                        // The request goes out before the pin moves; updateDestination captures
                        // the old position first and restores it if the request fails.
                        updateDestination(latLng, address);
                        destinationLatLng = latLng;
                        if (destinationMarker != null) {
                            destinationMarker.setPosition(latLng);
                        } else {
                            showDestinationMarker(latLng);
                        }
                    }
                }
            };
            mapSearchDialog.show();
        }
    }

    /**
     * This method is for register Location callback
     */
    private void registerLocationListener() {
        activity.setLocationListener(this);
    }

    /**
     * This method is for select Payment Type between Cash or Card
     */
    private void showPaymentSelectDialog() {
        if (!activity.isFinishing()) {
            if (paymentSelectDialog != null && paymentSelectDialog.isShowing()) return;
            paymentSelectDialog = new PaymentSelectDialog(activity) {
                @Override
                public void onPaymentSelected(final int type) {
                    // Picking the type already in the session only closes the dialog; a different
                    // type goes to changePaymentMethod, which sets the icons once the server
                    // accepts it.
                    if (AppSession.getInstance().getPaymentType() != type) {
                        changePaymentMethod(type);
                    }
                    dismiss();
                }
            };
            paymentSelectDialog.setCounts(activity.sessionPrefs.getCardCount(), activity.sessionPrefs.getCashCount());
            paymentSelectDialog.show();
        }
    }

    /**
     * This method is for showing the tip dialog
     */
    private void showTipDialog() {
        if (!activity.isFinishing()) {
            if (tipDialog != null && tipDialog.isShowing()) return;
            // Sends no tip and closes the dialog when the time runs out
            final CountDownTimer countDownTimer = new CountDownTimer(30000L, 1000L) {
                @Override
                public void onFinish() {
                    sendTip(0);
                    if (tipDialog != null && tipDialog.isShowing()) {
                        tipDialog.dismiss();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows whole seconds left, e.g. 12400 ms left gives 12s.
                    String formatString = (millisUntilFinished / 1000L) + "s";
                    if (tipDialog != null)
                        tipTimerView.setText(formatString);
                }
            };
            // Built from scratch each time; the views below are looked up on this dialog's own
            // layout.
            tipDialog = new Dialog(activity);
            tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tipDialog.setContentView(R.layout.dialog_give_a_tip);
            final MyFontTextView totalFare = tipDialog.findViewById(R.id.tvDialogTipTotal);
            MyFontTextView promoBonus = tipDialog.findViewById(R.id.tvDialogTipPromoBonusValue);
            MyFontTextView referralBonus = tipDialog.findViewById(R.id.tvDialogTipReferralBonusValue);
            MyFontTextView payments = tipDialog.findViewById(R.id.tvDialogTipPayments);
            tipTimerView = tipDialog.findViewById(R.id.tvTipTimer);
            final MyFontEdittextView tipInputView = tipDialog.findViewById(R.id.etTipAmount);
            payments.setText(currencyFormat.format(activity.appSession.getPaymentsTotal()));
            promoBonus.setText(currencyFormat.format(activity.appSession.getPromoBonus()));
            referralBonus.setText(currencyFormat.format(activity.appSession.getReferralBonus()));
            // Tip types 11, 12 and 13 show getTipAmountAlt as the total; every other type shows
            // getTipAmount.
            switch (activity.appSession.getTipType()) {
                case 11:
                case 12:
                case 13:
                    totalFare.setText(currencyFormat.format(activity.appSession.getTipAmountAlt()));
                    break;
                default:
                    totalFare.setText(currencyFormat.format(activity.appSession.getTipAmount()));
                    break;
            }
            // Both buttons receive the countdown so they can cancel it; otherwise onFinish would
            // still send a zero tip after the user chose.
            tipDialog.findViewById(R.id.btnCancel).setOnClickListener(v -> cancelTip(countDownTimer, v));
            tipDialog.findViewById(R.id.btnApply).setOnClickListener(v -> applyTip(countDownTimer, tipInputView, v));
            WindowManager.LayoutParams params = tipDialog.getWindow().getAttributes();               //Applying Transparency.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            tipDialog.getWindow().setAttributes(params);
            tipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));       //Set Transparent Background
            // Not cancelable: the dialog closes only through Cancel, a valid Apply or the timeout,
            // and each of these sends a tip request.
            tipDialog.setCancelable(false);
            tipDialog.show();
            countDownTimer.start(); //Start the timer to timeout the dialog itself
        }
    }

    /**
     * This method is for Open Chat screen between rider and client
     */
    private void openChat() {
        final Intent intent = new Intent(activity, ChatActivity.class);
        startActivity(intent);
        // The slide animation replaces the default transition into the chat screen.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * This method is for Initilize chat channels
     */
    private void initChatChannel() {
        // Without a trip id no reference is made, and onStart and onStop then skip the chat
        // listener.
        if (!TextUtils.isEmpty(activity.sessionPrefs.getTripId())) {
            chatChannel = FirebaseDatabase.getInstance().getReference().child(activity.sessionPrefs.getTripId());
        }
    }

    /**
     * This method is for notifying the trip change through the socket
     */
    private void notifyEtaShared() {
        // Skipped when the socket is missing or not connected; nothing in this fragment sends it
        // again later.
        if (tripSocket != null && tripSocket.isConnected()) {
            // The event carries type 10 with the user, token and trip; sendTip, updateDestination,
            // changePaymentMethod and onCancelTrip emit it after their requests succeed.
            final JSONObject params = new JSONObject();
            try {
                params.put("user_id", activity.sessionPrefs.getUserId());
                params.put("token", activity.sessionPrefs.getToken());
                params.put("type", 10);
                params.put("trip_id", activity.sessionPrefs.getTripId());
                params.put("device_type", "Android");
                tripSocket.getSocket().emit(TripSocket.EVENT_SHARE_ETA, params);
            } catch (JSONException e) {
                LogUtils.logException(TripFragment.class.getSimpleName(), e);
            }
        }
    }

    private void turnCameraTowardNextStop() {
        // Points the camera from the driver toward the pickup before status 4 and toward the
        // destination from status 4 on. A missing point gives bearing 0, and animateCameraBearing
        // does nothing when the driver position is null or followCamera is false.
        LatLng startPoint = driverLatLng;
        LatLng endPoint = null;
        if (activity.appSession.getTripStatus() >= 4) {
            endPoint = destinationLatLng;
        } else {
            endPoint = pickupLatLng;
        }
        float bearing = computeBearing(startPoint, endPoint);
        animateCameraBearing(bearing, driverLatLng);
    }

    /**
     * This method is for showing promo void warning before selecting payment type
     */
    private void showPromoVoidDialog() {
        // Shown instead of the payment dialog while a promo is applied; Continue opens the payment
        // dialog and Cancel leaves the payment type unchanged.
        final BigLabelDialog labelDialog = new BigLabelDialog(activity, activity.getResources().getString(R.string.text_attention), activity.getResources().getString(R.string.msg_promo_void), activity.getResources().getString(R.string.text_continue_or_next), activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onYesClicked() {
                dismiss();
                showPaymentSelectDialog();
            }

            @Override
            public void onNoClicked() {
                dismiss();
            }
        };
        labelDialog.show();
    }

    /**
     * Compute bearing b/w two location
     */
    private float computeBearing(final LatLng srcLatLng, final LatLng destLatLng) {
        // Returns 0 when either point is null. Location.bearingTo gives degrees east of true
        // north, from -180 to 180; a stop due east gives about 90 and one due west about -90.
        float bearingAngle = 0;
        if (srcLatLng != null && destLatLng != null) {
            Location current = new Location("start");
            current.setLatitude(srcLatLng.latitude);
            current.setLongitude(srcLatLng.longitude);
            Location destination = new Location("end");
            destination.setLatitude(destLatLng.latitude);
            destination.setLongitude(destLatLng.longitude);
            bearingAngle = current.bearingTo(destination);
            LogUtils.logMessage("BEARING", String.valueOf(bearingAngle));
        }
        return bearingAngle;
    }

    /**
     * This method is used for sending tip amount to server for tip
     *
     * @param tipAmount : Tip amount received from the tip dialog.
     */
    private void sendTip(final double tipAmount) {
        // A tip of 0 records that no tip was given; the Cancel button and the timeout both send
        // it.
        DialogUtils.showLoading(activity, "", false, null);
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", activity.sessionPrefs.getUserId());
            params.put("token", activity.sessionPrefs.getToken());
            params.put("trip_id", activity.sessionPrefs.getTripId());
            params.put("tip_amount", tipAmount);
            Call<BaseResponse> responseCall = ApiClient.getClient().create(ApiService.class).sendTip(ApiClient.toRequestBody(params));
            responseCall.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (ResponseValidator.getInstance().isValid(response)) {
                        // The socket event goes out before the body is checked, so it is emitted
                        // for any response that passes the validator.
                        notifyEtaShared();
                        DialogUtils.hideLoading();
                        if (response.body() == null) {
                            return;
                        }
                        // Success leaves the trip screen: onTripEnded opens the map or the invoice
                        // depending on the trip type.
                        if (response.body().isSuccess()) {
                            onTripEnded();
                        } else {
                            DialogUtils.showMessage(response.body().getErrorMessage(), activity);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable error) {
                    LogUtils.logThrowable(TripFragment.class.getSimpleName(), error);
                    DialogUtils.hideLoading();
                    // The tip was not sent and the trip still waits for it: the tip dialog opens again.
                    DialogUtils.showToast(activity.getResources().getString(R.string.error_code_unknown), activity);
                    showTipDialog();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("MainDrawerActivity", e);
        }
    }

    /**
     * This method is for setting camera bearing direction accord on driver
     *
     * @param bearing                 : to track car direction b/w two locations
     * @param driverLocation : current latlng location of provider car
     */
    private void animateCameraBearing(final float bearing, final LatLng driverLocation) {
        if (driverLocation == null) return;
        // The camera turns only while followCamera is set; the flag is cleared right after the
        // call below, so this runs once per set, and both callbacks clear it again.
        if (followCamera && googleMap != null) {
            this.bearing = bearing;
            LogUtils.logMessage("CAMERA_BEARING", String.valueOf(bearing));
            // Built from the current camera so tilt is kept, then set to the new bearing, centred
            // on the driver and zoomed to 17 over 3 s.
            CameraPosition currentPlace = CameraPosition.builder(googleMap.getCameraPosition())
                    .bearing(bearing)
                    .target(driverLocation).zoom(17.0F).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 3000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    LogUtils.logMessage("CAMERA", "FINISH");
                    followCamera = false;
                }

                @Override
                public void onCancel() {
                    LogUtils.logMessage("CAMERA", "cancelling camera");
                    followCamera = false;
                }
            });
            followCamera = false; //Animate camera only once per run
        }
    }

    /**
     * Type 1 dismisses the loading, type 2 hands this fragment to the activity's cancel trip dialog
     *
     * @param type : type value of the current trip
     */
    private void registerForRole(int type) {
        // Any other type changes nothing.
        switch (type) {
            case 1: {
                activity.dismissLoading();
                break;
            }
            case 2: {
                activity.showCancelTripDialog(this);
                break;
            }
        }
    }

    /**
     * SoundPool reports status 0 for a successful load. Both samples call this, so the flag ends
     * with the status of whichever finished last.
     */
    private void onSoundLoaded(final SoundPool soundPool, final int sampleId, final int status) {
        soundLoaded = status == 0;
    }

    /**
     * This method is for closing the tip dialog without giving a tip
     */
    private void cancelTip(final CountDownTimer countDownTimer, final View view) {
        // Stopping the countdown first keeps onFinish from sending a second zero tip.
        countDownTimer.cancel();
        sendTip(0);
        tipDialog.dismiss();
    }

    /**
     * This method is for tip apply dialog on rider after trip completed
     */
    private void applyTip(final CountDownTimer countDownTimer, final MyFontEdittextView tipInputView, final View view) {
        countDownTimer.cancel();
        String tipAmountText = tipInputView.getText().toString();
        // Empty or unparsable text such as "abc" or "1,5" falls through to the error and leaves
        // the dialog open; "2.50" sends 2.5 and closes it.
        if (!TextUtils.isEmpty(tipAmountText)) {
            try {
                double tipAmount = Double.parseDouble(tipAmountText);
                sendTip(tipAmount);
                tipDialog.dismiss();
                return;
            } catch (NumberFormatException e) {
                //Ignore the exception
            }
        }
        DialogUtils.showError(activity.getResources().getString(R.string.text_plz_enter_amount), activity);
    }

    /**
     * This method is for closing the cancel trip reason dialog
     */
    private void dismissCancelReasonDialog(final View view) {

        // Clearing the reason keeps a reopened dialog from submitting the earlier choice before a
        // new one is checked.
        cancelReason = "";
        cancelDialog.dismiss();
    }

    /**
     * This method is for submitting the selected cancel trip reason
     */
    private void submitCancelReason(final RadioButton rbReasonOther, final MyFontEdittextView etOtherReason, final View view) {
        // For Other, the typed text replaces any earlier choice; for the fixed reasons
        // onReasonChecked already set cancelReason. An empty reason, including an empty Other
        // text, shows an error and keeps the dialog open.
        if (rbReasonOther.isChecked()) {
            cancelReason = etOtherReason.getText().toString();
        }
        if (!cancelReason.isEmpty()) {
            // The result comes back through onCancelTrip, since this fragment is passed as the
            // callback.
            activity.cancelTrip(cancelReason, this);
            cancelDialog.dismiss();
        } else {
            DialogUtils.showError(activity.getResources().getString(R.string.msg_plz_give_valid_reason), activity);
        }
    }

    /**
     * This method is for setting reason points for checked
     */
    private void onReasonChecked(final RadioButton rbReasonOne, final MyFontEdittextView etOtherReason, final RadioButton rbReasonTwo, final RadioButton rbReasonThree, final RadioGroup radioGroup, final int checkedId) {
        switch (checkedId) {
            case R.id.rbReasonOne:
                cancelReason = rbReasonOne.getText().toString();
                etOtherReason.setVisibility(View.GONE);
                break;
            case R.id.rbReasonTwo:
                cancelReason = rbReasonTwo.getText().toString();
                etOtherReason.setVisibility(View.GONE);
                break;
            case R.id.rbReasonThree:
                cancelReason = rbReasonThree.getText().toString();
                etOtherReason.setVisibility(View.GONE);
                break;
            // Other only reveals the text field; its text is read on submit, and until then
            // cancelReason keeps the fixed reason chosen before.
            case R.id.rbReasonOther:
                etOtherReason.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * This method is for updating current location to polyline option and draw path on map.
     * While driver moving from one location to another location
     */
    private void updateRouteLine(final LatLng currentLocation) {
        // Only during the ride (status 6): appends the position to the shared options and adds the
        // whole trail as a new polyline.
        if (activity.appSession.getTripStatus() == 6) {
            polylineOptions.add(currentLocation);
            googleMap.addPolyline(polylineOptions);
        }
    }

    /**
     * This method is for move camera on map after location changes
     */
    private void moveCamera( LatLng itemLocation,final float cameraPositionBearing) {
        if (itemLocation != null && googleMap != null) {
            // Keeps the current zoom and tilt and changes only the bearing and target.
            CameraPosition currentPlace = CameraPosition.builder(googleMap.getCameraPosition()).bearing(cameraPositionBearing).target(itemLocation).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 3000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    LogUtils.logMessage("CameraPathDraw", "FINISH");
                    // About 3 s after the 3 s pan ends or is cancelled, the trail is extended with
                    // the driver position read at that moment.
                    new Handler().postDelayed(this::redrawAfterFinish, 3000L);
                }

                private void redrawAfterFinish() {
                    updateRouteLine(driverLatLng);
                }

                @Override
                public void onCancel() {
                    LogUtils.logMessage("CameraPathDraw", "cancelling camera");
                    new Handler().postDelayed(this::redrawAfterCancel, 3000L);
                }

                private void redrawAfterCancel() {
                    updateRouteLine(driverLatLng);
                }
            });
        }
    }

    /**
     * This method is for draw path after cab moving and in case of destination changed also
     */
    private void drawRoute( LatLng driverLocation, LatLng pickupLatLng,final LatLng destinationLatLng, final float bearing) {
        if (googleMap != null) {
            // Rebuilt on every call: the driver first, then the next stop.
            routePoints.clear();
            boolean isInit = false;
            if (driverLocation != null) {
                // driverMarker carries the car image and follows the driver position. It is
                // created once and then animated.
                if (driverMarker == null) {
                    BitmapDescriptor carIcon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(driverCarImage.getDrawable()));
                    driverMarker = googleMap.addMarker(new MarkerOptions().position(driverLocation).icon(carIcon));
                    driverMarker.setAnchor(0.5f, 0.5f);
                }
                // The marker slides from where it is to the new position over 3 s.
                animateDriverMarker(driverMarker, driverLocation, new MarkerAnimator.Linear(), bearing);
                // Bearing from the marker's current position toward the new one; a NaN result, or
                // followCamera still being set, skips the pan.
                float computedBearing = computeBearing(driverMarker.getPosition(), driverLocation);
                if (!Float.isNaN(computedBearing) && !followCamera) {
                    moveCamera(driverLocation, computedBearing);
                }
                routePoints.add(driverLocation);
            }
            // pickupMarker uses the user pin at the pickup point. Creating it marks the first
            // draw, so isInit is true only once per fragment.
            if (pickupMarker == null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.loadBitmap(activity, R.drawable.user_pin));
                pickupMarker = googleMap.addMarker(new MarkerOptions().position(pickupLatLng).icon(icon).anchor(0.5f, 0.5f));
                isInit = true;
            }
            // The destination pin is drawn whenever a destination is known, whatever the status;
            // only the route points depend on the status.
            if (destinationLatLng != null) {
                if (destinationMarker == null) {
                    showDestinationMarker(destinationLatLng);
                } else {
                    destinationMarker.setPosition(destinationLatLng);
                }
            }
            // Status 4 and 6 head for the destination and every other status for the pickup; in
            // status 4 or 6 without a destination only the driver is in the list.
            if (activity.appSession.getTripStatus() == 4 || activity.appSession.getTripStatus() == 6) {
                if (destinationLatLng != null) {
                    routePoints.add(destinationLatLng);
                }
            } else {
                routePoints.add(pickupLatLng);
            }
            // The first draw fits all points; later draws only turn the camera toward the next
            // stop.
            if(isInit){
                // newLatLngBounds can throw before the map view is laid out; the catch logs it so
                // the markers already placed stay drawn.
                try{zoomToRoute(false, routePoints);}
                catch (Exception e){
                    LogUtils.logException("tripFragment", e);
                }
            }else {
                turnCameraTowardNextStop();
            }
        }
    }

    /**
     * This method is for updating new destination location from pop-up dialog
     */
    private void updateDestination(final LatLng latLng, final String address) {
        // The caller moves the pin after this call; a failed change puts it back here.
        final LatLng previous = destinationLatLng;
        DialogUtils.showLoading(activity, activity.getString(R.string.msg_waiting_for_update_destination), false, null);
        JSONObject object = new JSONObject();
        try {
            object.put("trip_id", activity.sessionPrefs.getTripId());
            object.put("user_id", activity.sessionPrefs.getUserId());
            object.put("d_latitude", latLng.latitude);
            object.put("d_longitude", latLng.longitude);
            object.put("token", activity.sessionPrefs.getToken());
            object.put("destination_address", address);
            Call<UpdateDestinationResponse> call = ApiClient.getClient().create(ApiService.class).updateDestination(ApiClient.toRequestBody(object));
            call.enqueue(new Callback<UpdateDestinationResponse>() {
                @Override
                public void onResponse(Call<UpdateDestinationResponse> call, Response<UpdateDestinationResponse> response) {
                    if (ResponseValidator.getInstance().isValid(response)) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                DialogUtils.showMessage(response.body().getMessage(), activity);
                                destinationAddressView.setText(DialogUtils.formatText(address));
                                // The route is redrawn only in status 4 or 6, from the pickup to
                                // the location the server returns as [latitude, longitude].
                                if (activity.appSession.getTripStatus() == 6 || activity.appSession.getTripStatus() == 4) {
                                    routeDrawer.draw(pickupLatLng, new LatLng(response.body().getLocation().get(0), response.body().getLocation().get(1)), activity.sessionPrefs.isEtaEnabled());
                                }
                                // Lets the next driver update turn the camera again.
                                followCamera = true;
                                DialogUtils.hideLoading();
                                notifyEtaShared();
                            } else {
                                DialogUtils.showMessage(response.body().getErrorMessage(), activity);
                                DialogUtils.hideLoading();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateDestinationResponse> call, Throwable error) {
                    LogUtils.logThrowable(TripFragment.class.getSimpleName(), error);
                    DialogUtils.hideLoading();
                    // On a transport failure the pin goes back to the old position, or is removed
                    // when there was no destination before.
                    destinationLatLng = previous;
                    if (previous != null) {
                        destinationMarker.setPosition(previous);
                    } else {
                        destinationMarker.remove();
                        destinationMarker = null;
                    }
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("MapFragment", e);
        }
    }

    /**
     * This method is for animate driver marker to move it from one location to another
     */
    private void animateDriverMarker(final Marker driverMarker, final LatLng latLng,
                                                                                        final MarkerAnimator markerAnimator, final float centerBearing) {
        if (driverMarker != null) {
            // The start is read when the call is made, so an update arriving mid-animation starts
            // from the marker's part-way position.
            final LatLng startPosition = driverMarker.getPosition();
            final LatLng endPosition =new LatLng(latLng.latitude, latLng.longitude);
            driverMarker.getRotation();
            new MarkerAnimator.Spherical();
            // A fraction runs from 0 to 1 linearly over 3000 ms; each frame updateMarkerPosition
            // maps it to a point between the start and end captured here.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(3 * 1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(animation -> updateMarkerPosition(markerAnimator, startPosition, endPosition, driverMarker, animation));
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Static, so it holds no reference to the fragment; each frame moves the marker to the
     * interpolated point and keeps its anchor centred. Any exception in a frame is swallowed and
     * that frame is skipped.
     */
    private static void updateMarkerPosition(final MarkerAnimator markerAnimator, final LatLng startPosition,final LatLng endPosition,final Marker driverMarker, final ValueAnimator valueAnimator) {
        try {
            final float fraction = valueAnimator.getAnimatedFraction();
            final LatLng position = markerAnimator.interpolate(fraction, startPosition, endPosition);
            driverMarker.setPosition(position);
            driverMarker.setAnchor(0.5f,0.5f);
        } catch (Exception ex) {
            //Ignore the exception
        }
    }

    /**
     * This method is for show Waiting dialog
     *
     * @param message : message shown in the dialog
     */
    private void showWaitingMessage(final String message) {
        // An open dialog is reused by changing its text, so consecutive statuses appear in one
        // dialog.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.setMessage(message);
            return;
        }
        waitingDialog = new WaitingDialog(activity, message) {
            @Override
            public void onDismissRequested() {
                // Closing the dialog also stops the status sound, through hideWaitingDialog.
                hideWaitingDialog();
            }
        };
        // When the activity is finishing, the dialog is built but not shown.
        if (!activity.isFinishing()) {
            waitingDialog.show();
        }
    }

    /**
     * This method is for setting Payment options between Cash or Card
     */
    private void setupPaymentOptions(final ArrayList<PaymentGateway> paymentMethods) {
        // With no cards, the card panel hides, the payment button stops responding and the list
        // becomes a single cash entry with id 1.
        if (activity.sessionPrefs.getCardCount() == 0) {
            cardPanel.setVisibility(View.GONE);
            paymentFab.setClickable(false);
            paymentMethods.clear();
            final PaymentGateway paymentGateway = new PaymentGateway();
            paymentGateway.setId(1);
            paymentGateway.setName(activity.getResources().getString(R.string.text_cash));
            paymentMethods.add(paymentGateway);
        } else if (activity.sessionPrefs.getCashCount() == 0) {
            cashPanel.setVisibility(View.GONE);
            paymentFab.setClickable(false);
        } else {
            // With both, a cash entry with id 1 is appended to the server's list.
            final PaymentGateway paymentGateway = new PaymentGateway();
            paymentGateway.setId(1);
            paymentGateway.setName(activity.getResources().getString(R.string.text_cash));
            paymentMethods.add(paymentGateway);
        }
        // Payment type 0 is card and 1 is cash; setPaymentIcons also writes the type back to the
        // session.
        setPaymentIcons(activity.appSession.getPaymentType() == 0);
    }

    /**
     * This method is for fitting the camera to all route points
     */
    private void zoomToRoute(boolean useAnimation, ArrayList<LatLng> latLngs) {
        if (latLngs == null || latLngs.isEmpty()) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng latLng : latLngs) {
            bounds.include(latLng);
        }
        // Padding from resources keeps the markers off the map edges. The fit is animated when the
        // user taps the target button and instant on the first draw.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), activity.getResources().getDimensionPixelOffset(R.dimen.map_padding));
        if (useAnimation) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Shows the trip's total distance, in the trip's unit, in the car number field.
     */
    private void showTotalDistance(final double distance) {
        // Called with 0 when the ride starts and from each socket update in status 6.
        carNumberView.setText(String.format("%s %s", activity.contentParser.numberFormat.format(distance), DialogUtils.getUnitLabel(activity, activity.appSession.getUnit())));
    }

    /**
     * This method is for update Map marker and camera according to current trip status
     *
     * @param status : trip status provide by server only
     */
    private void updateTripStatus(final int status) {
        // Each case runs its handler only when tripStatus equals the server status, and the
        // handler advances tripStatus, so repeated refreshes with the same status replay no
        // dialogs or sounds. Example: statuses 2, 2, 4 run onDriverStarted once, then
        // onDriverArrived.
        switch (status) {
            case 1:
                // Status 1 only primes tripStatus so that a later status 2 fires onDriverStarted.
                tripStatus = 2;
                break;
            case 2:
                if (tripStatus == status) {
                    onDriverStarted();
                }
                break;
            case 4:
                if (tripStatus == status) {
                    onDriverArrived();
                }
                // The wait timer check runs on every refresh in status 4, not only on the
                // transition, so it starts whenever a wait time exists and no timer is running.
                if (activity.appSession.getWaitTime() > 0.0 && !waitTimerRunning) {
                    startWaitTimer(activity.appSession.getWaitTimeSeconds());
                }
                break;
            case 6:
                if (tripStatus == status) {
                    onTripStarted();
                }
                // The socket subscription and the destination lock both follow the session's
                // ride-active flag; the destination stays editable only while that flag is false.
                subscribeTripUpdates(AppSession.getInstance().isRideActive());
                setDestinationLocked(AppSession.getInstance().isRideActive());
                dismissCancelTripDialog();
                break;
            case 9:
                // Status 9 either opens the tip dialog (still waiting for a tip, tip status 0) or
                // leaves the screen once tip status is 1; other combinations do nothing.
                if (activity.appSession.isWaitingForTip() && activity.appSession.getTipStatus() == 0) {
                    showTipDialog();
                } else if (activity.appSession.getTipStatus() == 1) {
                    onTripEnded();
                }
                break;
        }
    }

    /**
     * Sends a map place link built from the latitude and longitude to the server as the SOS
     * message. The loading dialog from sendSos is hidden on failure and on each answer that passes
     * the validator.
     */
    private void shareLocation(final Location location) {
        StringBuilder stringBuilder = new StringBuilder()
                .append("https://www.google.co.in/maps/place/")
                .append(location.getLatitude())
                .append(",").append(location.getLongitude());
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", activity.sessionPrefs.getUserId());
            params.put("token", activity.sessionPrefs.getToken());
            params.put("map", stringBuilder.toString());
            Call<BaseResponse> responseCall = ApiClient.getClient().create(ApiService.class).shareLocation(ApiClient.toRequestBody(params));
            responseCall.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (ResponseValidator.getInstance().isValid(response)) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                DialogUtils.hideLoading();
                                DialogUtils.showMessage(response.body().getMessage(), activity);
                            } else {
                                DialogUtils.showMessage(response.body().getErrorMessage(), activity);
                                DialogUtils.hideLoading();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable error) {
                    LogUtils.logThrowable(TripFragment.class.getSimpleName(), error);
                    DialogUtils.hideLoading();
                    DialogUtils.showMessage(activity.getResources().getString(R.string.error_code_unknown), activity);
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("MainDrawerActivity", e);
        }
    }


    /**
     * Creates a new destination pin and stores it in the field; callers check destinationMarker
     * first so only one exists. Needs googleMap to be ready.
     */
    private void showDestinationMarker(final LatLng destinationLatLng) {
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.loadBitmap(activity, R.drawable.destination_pin));
        destinationMarker = googleMap.addMarker(new MarkerOptions().position(destinationLatLng).icon(icon).anchor(0.5f, 0.5f));
    }

    /**
     * Calls getDistanceMatrix on a client built for AppConfig.googleUrl, with origin and
     * destination each written as "latitude,longitude", e.g. "12.5,77.6", and the key stored in
     * the session.
     */
    private void fetchEta( final LatLng originLatLng, final LatLng destinationLatLng) {
        DialogUtils.showLoading(activity, "", false, null);
        final String origins = originLatLng.latitude + "," + originLatLng.longitude;
        final String destinations = destinationLatLng.latitude + "," + destinationLatLng.longitude;
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("origins", origins);
        parameters.put("destinations", destinations);
        parameters.put("key", activity.sessionPrefs.getGoogleKey());
        Call<ResponseBody> responseCall = (new ApiClient()).baseUrl(AppConfig.googleUrl).create(ApiService.class).getDistanceMatrix(parameters);
        responseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                etaShareable = true;
                if (ResponseValidator.getInstance().isValid(response)) {
                    DialogUtils.hideLoading();
                    // parseDistanceMatrix gives the destination address and the text placed after
                    // the "in" label; a null result shares nothing.
                    HashMap<String, String> matrix = activity.contentParser.parseDistanceMatrix(response);
                    if (matrix != null) {
                        String shareText = activity.getResources().getString(R.string.text_i_will_reach) +
                                " " + matrix.get("destination_addresses") +
                                " " + activity.getResources().getString(R.string.text_with) +
                                " " + activity.appSession.getFirstName() + " " +
                                activity.appSession.getLastName() + " " +
                                activity.getResources().getString(R.string.text_in) +
                                " " + matrix.get("text");
                        shareText(shareText);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                LogUtils.logThrowable(MapFragment.class.getSimpleName(), error);
                DialogUtils.hideLoading();
                etaShareable = true;
            }
        });
    }

    /**
     * This method is for apply promo code.
     *
     * @param promo_code : Code put by rider.
     */
    private void applyPromoCode(final String promo_code) {
        DialogUtils.showLoading(activity, activity.getResources().getString(R.string.msg_waiting_for_apply_promo), false, null);
        JSONObject params = new JSONObject();
        try {
            params.put("promocode", promo_code);
            params.put("user_id", activity.sessionPrefs.getUserId());
            params.put("token", activity.sessionPrefs.getToken());
            params.put("trip_id", activity.sessionPrefs.getTripId());
            Call<PromoResponse> responseCall = ApiClient.getClient().create(ApiService.class).applyPromo(ApiClient.toRequestBody(params));
            responseCall.enqueue(new Callback<PromoResponse>() {
                @Override
                public void onResponse(Call<PromoResponse> call, Response<PromoResponse> response) {
                    if (ResponseValidator.getInstance().isValid(response)) {
                        if (response.body() != null) {
                            // Success closes the promo dialog and marks the promo applied; an
                            // error message keeps the dialog open so the code can be corrected.
                            if (response.body().isSuccess()) {
                                if (promoDialog != null && promoDialog.isShowing()) {
                                    promoDialog.dismiss();
                                }
                                DialogUtils.showMessage(response.body().getMessage(), activity);
                                setPromoApplied(true);
                            } else {
                                DialogUtils.showMessage(response.body().getErrorMessage(), activity);
                            }
                            DialogUtils.hideLoading();
                        }
                    }
                }

                @Override
                public void onFailure(Call<PromoResponse> call, Throwable error) {
                    LogUtils.logThrowable(TripFragment.class.getSimpleName(), error);
                    DialogUtils.hideLoading();
                    DialogUtils.showMessage(activity.getResources().getString(R.string.error_code_unknown), activity);
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("tripFragment", e);
        }
    }

    /**
     * This method is for selecting payment type card or cash
     *
     * @param isCard : Is the card is selected of cash as payment type.
     */
    private void setPaymentIcons(final boolean isCard) {
        // Sets the button image and label and stores the type in the session, 0 for card and 1 for
        // cash.
        if (isCard) {
            paymentFab.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.card_white));
            paymentLabel.setText(activity.getResources().getString(R.string.text_card));
            activity.appSession.setPaymentType(0);
        } else {
            paymentFab.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.cash_white));
            paymentLabel.setText(activity.getResources().getString(R.string.text_cash));
            activity.appSession.setPaymentType(1);
        }
    }

    /**
     * This method is for changing payment method.
     *
     * @param paymentType : types are cash or card
     */
    private void changePaymentMethod(final int paymentType) {
        DialogUtils.showLoading(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        JSONObject params = new JSONObject();
        try {
            params.put("trip_id", activity.sessionPrefs.getTripId());
            params.put("user_id", activity.sessionPrefs.getUserId());
            params.put("token", activity.sessionPrefs.getToken());
            params.put("payment_type", paymentType);
            Call<BaseResponse> responseCall = ApiClient.getClient().create(ApiService.class).changePaymentType(ApiClient.toRequestBody(params));
            responseCall.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // Example: switching from card to cash sends 1; if the server refuses, the
                    // session goes back to 0 and the card icon returns.
                    if (ResponseValidator.getInstance().isValid(response)) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                DialogUtils.showMessage(response.body().getMessage(), activity);
                                setPaymentIcons(paymentType == 0);
                                // When the session's promo count for the new type is 0 (card count
                                // for type 0, cash count for type 1), the applied promo is
                                // removed.
                                if ((activity.sessionPrefs.getCardPromoCount() == 0 && paymentType == 0) || (activity.sessionPrefs.getCashPromoCount() == 0 && paymentType == 1)) {
                                    removePromoCode();
                                }
                                notifyEtaShared();
                            } else {
                                // On failure the icons are set again from the stored session type.
                                // The payment buttons stored the new type already: put the previous one back.
                                AppSession.getInstance().setPaymentType(1 - paymentType);
                                setPaymentIcons(AppSession.getInstance().getPaymentType() == 0);
                                DialogUtils.showMessage(response.body().getErrorMessage(), activity);
                            }
                            DialogUtils.hideLoading();
                        }
                    }
                }

                @Override
                public void onFailure(final Call<BaseResponse> call, final Throwable error) {
                    LogUtils.logThrowable(TripFragment.class.getSimpleName(), error);
                    DialogUtils.hideLoading();
                    // Not changed on the server: the icons and the session go back to the previous type.
                    setPaymentIcons(paymentType == 1);
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("MapFragment", e);
        }
    }

    /**
     * This method is for sharing text to other with ETA
     *
     * @param text: Trip related details will be share
     */
    private void shareText(final String text) {
        // Opens the system share chooser; the ETA button is re-enabled as soon as the chooser is
        // launched.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.text_wait_share_eta)));
        etaShareable = true;
    }

    /**
     * This method is for set promo applied condition to displayed cancel promo option
     *
     * @param isApplied : True or False
     */
    private void setPromoApplied(final boolean isApplied) {
        // The button's tag holds the applied flag; onClick reads it to choose between removing the
        // promo and opening the promo dialog, and to warn before a payment change.
        if (isApplied) {
            promoButton.setText(String.format("%s %s", activity.getResources().getString(R.string.text_promo_applied), activity.getResources().getString(R.string.text_tap_to_remove)));
            promoButton.setTag(true);
        } else {
            promoButton.setText(activity.getResources().getString(R.string.text_have_promocode));
            promoButton.setTag(false);
        }
    }

    /**
     * This method is for starting wait timer of cab for further waiting charges.
     *
     * @param seconds : seconds already waited, negative while the wait time has not started
     */
    private void startWaitTimer(final int seconds) {
        if (!waitTimerRunning) {
            LogUtils.logMessage("SECONDS", String.valueOf(seconds));
            LogUtils.logMessage("WaitTimeCountDownTimerStart", "Start");
            showWaitPanel(true);
            waitTimerRunning = true;
            if (waitTimer != null) {
                waitTimer = null;
            }
            // A 24-hour countdown serves only as a 1 s ticker; its remaining time is ignored, and
            // elapsed counts up from the given seconds.
            waitTimer = (new CountDownTimer(86400000L, 1000L) {
                long elapsed = seconds;

                @Override
                public void onTick(final long millisUntilFinished) {
                    // Example: seconds = -3 shows 2s, 1s, 0s; at 1 the label switches to the wait
                    // time and the count goes on 1s, 2s. Negative values are shown without the
                    // sign.
                    elapsed = elapsed + 1L;
                    if (elapsed > 0) {//Switch the label once the wait time is counting.
                        String onTripLabel = waitTimeLabel.getText().toString();
                        // The label changes only from the "starts after" text, so later ticks
                        // leave it alone.
                        if (TextUtils.equals(onTripLabel, activity.getResources().getString(R.string.text_wait_time_start_after))) {
                            waitTimeLabel.setText(activity.getResources().getString(R.string.text_wait_time));
                        }
                    }
                    waitTimeValue.setText(elapsed < 0 ? String.format("%ss", String.valueOf(elapsed * -1)) : String.format("%ss", String.valueOf(elapsed)));
                }

                @Override
                public void onFinish() {
                    waitTimerRunning = false;
                }
            });
            waitTimer.start();
        }
    }

    private void showWaitPanel(final boolean isVisible) {
        // The wait panel takes the trip number panel's place; hiding it brings back both the trip
        // number and the car details panel.
        if (isVisible) {
            tripNoPanel.setVisibility(View.GONE);
            waitTimePanel.setVisibility(View.VISIBLE);
        } else {
            waitTimePanel.setVisibility(View.GONE);
            tripNoPanel.setVisibility(View.VISIBLE);
            carDetailPanel.setVisibility(View.VISIBLE);
        }
    }

    private void setDestinationLocked(final boolean locked) {
        // Locking only stops the address view from taking the clicks that open the destination
        // search.
        destinationAddressView.setClickable(!locked);
    }

    /**
     * This method is for starting trip timer
     *
     * @param minutes : minutes already passed in the trip
     */
    private void startTripTimer(int minutes) {
        // Does nothing while the fragment is not attached, since each tick uses the activity.
        if (isAdded()) {
            LogUtils.logMessage("MINUTE", minutes + "");
            LogUtils.logMessage("TripTimeCounter", "Start");
            // tripTimerRunning prevents a second Timer when fetchTripDetail runs again. Every trip
            // refresh in status 6 calls this method.
            if (!tripTimerRunning) {
                tripTimerRunning = true;
                if (tripTimer != null) {
                    tripTimer = null;
                }
                tripTimer = new Timer();
                // The first tick comes after 1 s, then one every 60 s, each posted to the UI
                // thread. Example: minutes = 12 shows 12 mins after 1 s and 13 mins a minute
                // later.
                tripTimer.scheduleAtFixedRate(new TimerTask() {
                    int minutesElapsed = minutes;

                    @Override
                    public void run() {
                        activity.runOnUiThread(this::advanceMinute);
                    }

                    private void advanceMinute() {
                        showElapsedMinutes(minutesElapsed);
                        minutesElapsed = minutesElapsed + 1;
                    }
                }, 1000L, 60000L);
            }
        }
    }

    private void showElapsedMinutes(final int minutes) {
        // Writes into the car model view, which onTripStarted relabels for the trip time.
        carModelView.setText(String.format("%s %s", activity.contentParser.numberFormat.format(minutes), activity.getResources().getString(R.string.text_unit_mins)));
    }

    private void subscribeTripUpdates(final boolean isRideInProgress) {
        if (isAdded()) {
            // This does nothing unless the socket is connected and a trip id exists. onSocketConnected
            // calls it again once the socket connects.
            if (tripSocket != null && tripSocket.isConnected() && !TextUtils.isEmpty(activity.sessionPrefs.getTripId())) {
                // The room name is the trip id in single quotes, e.g. trip 42 gives '42'.
                final String roomName = String.format("'%s'", activity.sessionPrefs.getTripId());
                if (isRideInProgress) {
                    // Joined once: socket.io's on() would add the same listener again.
                    tripSocket.getSocket().off(roomName, tripListener);
                    tripSocket.getSocket().on(roomName, tripListener);

                } else {
                    // Leaving removes only this listener from the room's event.
                    tripSocket.getSocket().off(roomName, tripListener);
                }
            }
        }
    }

    /**
     * Handles status 2 once: expects 4 next, shows the started message, plays the status sound and
     * closes any cancel dialog.
     */
    private void onDriverStarted() {
        tripStatus = 4;
        showWaitingMessage(activity.getResources().getString(R.string.text_driver_started));
        playBulletin();
        dismissCancelTripDialog();
    }

    /**
     * Handles status 4 once and expects 6 next; it also loads the driver route so the route and
     * trail are ready before the ride.
     */
    private void onDriverArrived() {
        tripStatus = 6;
        showWaitingMessage(activity.getResources().getString(R.string.text_driver_arrvied));
        playArrived();
        loadDriverRoute();
        dismissCancelTripDialog();
    }

    /**
     * Handles status 6 once and expects 9: stops the wait timer and the arrived sound, turns the
     * cancel button into SOS, relabels the car fields as total time and distance, and starts the
     * distance at 0.
     */
    private void onTripStarted() {
        stopWaitTimer();
        stopArrived();
        tripStatus = 9;
        cancelTripButton.setText(activity.getResources().getString(R.string.text_sos));
        showWaitingMessage(activity.getResources().getString(R.string.text_trip_started));
        playBulletin();
        carIdView.setText(activity.getResources().getString(R.string.text_total_time));
        plateNoView.setText(activity.getResources().getString(R.string.text_total_distance));
        // The car details are hidden, and their views now show the elapsed time and the distance.
        carDetailPanel.setVisibility(View.GONE);
        showTotalDistance(0);
        loadDriverRoute();
        dismissCancelTripDialog();
    }

    private void onTripEnded() {
        // Trip type 1 returns to the map screen; any other type opens the invoice.
        int tripType = activity.appSession.getTripType();
        hideWaitingDialog();
        if (tripType == 1) {
            activity.showMapFragment();
        } else {
            activity.showInvoice();
        }
    }

    private void shareEta() {
        // The ETA is shared only during the ride (status 6) and with a destination; each refusal
        // re-enables the button and shows why.
        etaShareable = false;
        if (activity.appSession.getTripStatus() == 6) {
            if (destinationLatLng != null) {
                // The origin is the driver's last position, else the pickup point.
                fetchEta(driverLatLng != null ? driverLatLng : pickupLatLng, destinationLatLng);
            } else {
                etaShareable = true;
                DialogUtils.showError(activity.getResources().getString(R.string.msg_with_out_destination_eta_not_share), activity);
            }
        } else {
            etaShareable = true;
            DialogUtils.showError(activity.getResources().getString(R.string.msg_share_et_after_trip_start), activity);
        }
    }

    private void setupMap() {
        // The map toolbar and the my-location button are off, and the top and bottom padding keep
        // camera targets and bounds fits inside the padded area.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setPadding(0, activity.getResources().getDimensionPixelOffset(R.dimen.map_trip_padding_top), 0, activity.getResources().getDimensionPixelOffset(R.dimen.map_trip_padding_bottom));
        MapStyleOptions mapTheme = MapStyleOptions.loadRawResourceStyle(activity, R.raw.styleable_map);
        googleMap.setMapStyle(mapTheme);
    }


    private void hideWaitingDialog() {
        // Only an open dialog is dismissed and dropped, and the status sound stops with it.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
            waitingDialog = null;
            stopBulletin();
        }
    }

    /**
     * This method is for CancelTrip dialog on Cancel dialog
     */
    private void dismissCancelTripDialog() {
        // Called on each transition from driver started onward, so the reason dialog closes once
        // the trip moves on.
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }

    /**
     * This method is for hide Payment panels from user. Such as Card or Cash panel.
     */
    private void hidePaymentPanels() {
        Animation slideUp;
        // Only one panel is animated, the cash panel when it is visible and the card panel
        // otherwise.
        if (cashPanel.getVisibility() == View.VISIBLE) {
            slideUp = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            cashPanel.startAnimation(slideUp);
        } else {
            slideUp = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            cardPanel.startAnimation(slideUp);
        }
        // After 300 ms both panels are hidden, whichever one was animated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cardPanel.setVisibility(View.GONE);
                cashPanel.setVisibility(View.GONE);
            }
        }, 300);
        // The flag drops right away, before the panels are gone.
        paymentPanelVisible = false;
    }

    /**
     * This method is for display promo alert popup dialog.
     */
    private void showPromoDialog() {
        if (!activity.isFinishing()) {
            if (promoDialog != null && promoDialog.isShowing()) {
                return;         //Just prevent consecutive click on promo button
            }
            promoDialog = new PasswordVerifyDialog(activity, activity.getResources().getString(R.string.text_promo_apply),
                    activity.getResources().getString(R.string.text_apply), activity.getResources().getString(R.string.text_cancel),
                    activity.getResources().getString(R.string.text_enter_promo_hint), false) {
                @Override
                public void onNoClicked() {
                    this.dismiss();
                }

                @Override
                public void onCancelClicked() {
                    //nothing at the moment
                }

                @Override
                public void onYesClicked(final EditText passwordEditText) {
                    String promo_code = passwordEditText.getText().toString();
                    if (!promo_code.isEmpty()) {
                        // The dialog stays open while the request runs; applyPromoCode closes it
                        // on success.
                        applyPromoCode(promo_code);
                    } else {
                        DialogUtils.showError(activity.getResources().getString(R.string.text_enter_promo_code), activity);
                    }
                }
            };
            // Letters are capitalized as they are typed.
            promoDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            promoDialog.show();
        }
    }

    /**
     * This method is used for removing the applied promo code of the trip.
     */
    private void removePromoCode() {
        // Needs tripDetail from a refresh; when the trip has no promo id, nothing is sent.
        if (!TextUtils.isEmpty(tripDetail.getTrip().getPromoId())) {
            DialogUtils.showLoading(activity, activity.getResources().getString(R.string.msg_waiting_for_apply_promo), false, null);
            JSONObject params = new JSONObject();
            try {
                params.put("promo_id", tripDetail.getTrip().getPromoId());
                params.put("user_id", activity.sessionPrefs.getUserId());
                params.put("token", activity.sessionPrefs.getToken());
                params.put("trip_id", activity.sessionPrefs.getTripId());
                Call<BaseResponse> responseCall = ApiClient.getClient().create(ApiService.class).removePromo(ApiClient.toRequestBody(params));
                responseCall.enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // Loading is hidden before validation, so it closes on any response.
                        DialogUtils.hideLoading();
                        if (ResponseValidator.getInstance().isValid(response)) {
                            if (response.body() != null) {
                                if (response.body().isSuccess()) {
                                    DialogUtils.showMessage(response.body().getMessage(), activity);
                                    setPromoApplied(false);
                                } else {
                                    DialogUtils.showMessage(response.body().getErrorMessage(), activity);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable error) {
                        LogUtils.logThrowable(TripFragment.class.getSimpleName(), error);
                        DialogUtils.hideLoading();
                    }
                });
            } catch (JSONException e) {
                LogUtils.logException("tripFragment", e);
            }
        }
    }

    /**
     * This method is for show Cancel dialog popup while cancel trip.
     */
    private void showCancelTripDialog() {
        if (!activity.isFinishing()) {
            if (cancelDialog != null && cancelDialog.isShowing()) {
                return;
            }
            cancelDialog = new Dialog(activity);
            cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            cancelDialog.setContentView(R.layout.dialog_cancle_trip_reason);
            final LinearLayout cancelChargePanel = cancelDialog.findViewById(R.id.llCancelCharge);
            final MyFontEdittextView etOtherReason = cancelDialog.findViewById(R.id.etOtherReason);
            final RadioButton rbReasonOne = cancelDialog.findViewById(R.id.rbReasonOne);
            final RadioButton rbReasonTwo = cancelDialog.findViewById(R.id.rbReasonTwo);
            final RadioButton rbReasonThree = cancelDialog.findViewById(R.id.rbReasonThree);
            final RadioButton rbReasonOther = cancelDialog.findViewById(R.id.rbReasonOther);
            final RadioGroup rgDialogReason = cancelDialog.findViewById(R.id.dialogRadioGroup);
            MyFontTextViewMedium tvCancelCharge = cancelDialog.findViewById(R.id.tvCancelCharge);
            // The cancellation charge shows only in status 4, formatted with currencyFormat, which
            // a refresh must already have set.
            if (activity.appSession.getTripStatus() == 4) {
                tvCancelCharge.setText(currencyFormat.format(activity.appSession.getCancelCharge()));
                cancelChargePanel.setVisibility(View.VISIBLE);
            }
            cancelDialog.findViewById(R.id.btnIamSure).setOnClickListener(view -> submitCancelReason(rbReasonOther, etOtherReason, view));
            cancelDialog.findViewById(R.id.btnCancel).setOnClickListener(view -> dismissCancelReasonDialog(view));
            rgDialogReason.setOnCheckedChangeListener((radioGroup, checkedId) -> onReasonChecked(rbReasonOne, etOtherReason, rbReasonTwo, rbReasonThree, radioGroup, checkedId));
            WindowManager.LayoutParams lp = cancelDialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            cancelDialog.getWindow().setAttributes(lp);
            cancelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable by back or outside taps; only the two buttons close it.
            cancelDialog.setCancelable(false);
            cancelDialog.show();
        }
    }

    /**
     * This method is for to initilize the SoundPool class for playing bulletin sound.
     */
    private void initSoundPool() {
        // API 21 and later build the pool with notification-ringtone attributes, while older
        // versions use the legacy constructor; both allow one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build();
            soundPool.setOnLoadCompleteListener(this::onSoundLoaded);
        }
        else{
            soundPool = new SoundPool(1,
                    AudioManager.STREAM_MUSIC,
                    1);
            soundPool.setOnLoadCompleteListener(this::onSoundLoaded);
        }
        // Loading is asynchronous: soundLoaded stays false until onSoundLoaded runs, and until
        // then both play methods do nothing.
        bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
        arrivedSoundId = soundPool.load(activity, R.raw.driver_arrived_at_pickup, 1);
    }

    /**
     * This method is for show SOS dialog popup on screen.
     */
    private void showSosDialog() {
        if (!activity.isFinishing()) {
            // A 10 s countdown shows the seconds left as the dialog message and sends the SOS by
            // itself when it ends; Send sends at once and Cancel stops it.
            final CountDownTimer countDownTimer = new CountDownTimer(10000L, 1000L) {
                @Override
                public void onTick(final long millisUntilFinished) {
                    long seconds = millisUntilFinished / 1000L;
                    sosDialog.setMessage(String.valueOf(seconds));
                }

                @Override
                public void onFinish() {
                    sosDialog.dismiss();
                    sendSos();
                }
            };
            sosDialog = new BigLabelDialog(activity, activity.getResources().getString(R.string.text_sos), "", activity.getResources().getString(R.string.text_send), activity.getResources().getString(R.string.text_cancel)) {
                @Override
                public void onYesClicked() {
                    countDownTimer.cancel();
                    dismiss();
                    sendSos();
                }

                @Override
                public void onNoClicked() {
                    countDownTimer.cancel();
                    dismiss();
                }
            };
            MyFontTextView msgTextView = sosDialog.findViewById(R.id.tvDialogMessage);
            // The message view gets the general text size, since it only shows the countdown
            // number.
            msgTextView.setTextSize(activity.getResources().getDimension(R.dimen.size_general));
            sosDialog.show();
            countDownTimer.start();
        }
    }

    /**
     * This method is for registering tripReceiver on specific broadcast event
     */
    private void registerTripReceiver() {
        // Local broadcasts only: onStart registers and onStop unregisters, so updates arrive only
        // while the screen is visible, and the refresh in onStart covers the time in between.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("eber.client.TRIP_START");
        intentFilter.addAction("eber.client.TRIP_END");
        intentFilter.addAction("eber.client.PROVIDER_STARTED");
        intentFilter.addAction("eber.client.PROVIDER_ARRIVED");
        intentFilter.addAction("eber.client.WAITING_FOR_TIP");
        intentFilter.addAction("eber.client.TRIP_CANCEL_BY_PROVIDER");
        broadcastManager.registerReceiver(tripReceiver, intentFilter);
    }

    /**
     * This method is for fetching drivers route
     */
    private void loadDriverRoute() {
        // Runs only when ETA is enabled in the session.
        if (activity.sessionPrefs.isEtaEnabled()) {
            JSONObject object = new JSONObject();
            try {
                object.put("token", activity.sessionPrefs.getToken());
                object.put("user_id", activity.sessionPrefs.getUserId());
                object.put("trip_id", activity.sessionPrefs.getTripId());
                Call<DriverRouteResponse> driverRouteResponseCall = ApiClient.getClient().create(ApiService.class).getDriverRoute(ApiClient.toRequestBody(object));
                driverRouteResponseCall.enqueue(new Callback<DriverRouteResponse>() {
                    @Override
                    public void onResponse(Call<DriverRouteResponse> call, Response<DriverRouteResponse> response) {
                        if (ResponseValidator.getInstance().isValid(response)) {
                            if (response.body() != null && response.body().isSuccess()) {
                                String encodedRoute = response.body().getData().getEncodedRoute();
                                if (destinationLatLng != null) {
                                    // Without an encoded route, RouteDrawer draws from the pickup
                                    // to the destination; otherwise the encoded route is handed to
                                    // its FetchRouteTask.
                                    if (TextUtils.isEmpty(encodedRoute)) {
                                        routeDrawer.draw(pickupLatLng, destinationLatLng, activity.sessionPrefs.isEtaEnabled());
                                    } else {
                                        routeDrawer.new FetchRouteTask().execute(encodedRoute);
                                    }
                                } else {
                                    LogUtils.logMessage("tripFragment", "destLatLng = " + destinationLatLng);
                                }
                                // Each point is [latitude, longitude]; all are appended to the
                                // trail options, which updateRouteLine draws later.
                                List<List<Double>> points = response.body().getData().getPoints();
                                int size = points.size();
                                for (int i = 0; i < size; i++) {
                                    List<Double> position = points.get(i);
                                    LatLng latLng = new LatLng(position.get(0), position.get(1));
                                    polylineOptions.add(latLng);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DriverRouteResponse> call, Throwable error) {
                        LogUtils.logThrowable(TripFragment.class.getSimpleName(), error);
                    }
                });
            } catch (JSONException e) {
                LogUtils.logException("MainDrawerActivity", e);
            }
        }
    }

    /**
     * This method is for initilize Polyline Options.
     */
    private void initPolyline() {
        // Trail colour comes from resources and the width is 15 px.
        polylineOptions = new PolylineOptions();
        polylineOptions.color(androidx.core.content.res.ResourcesCompat.getColor(activity.getResources(), R.color.color_app_red_path, null));
        polylineOptions.width(15.0F);
    }

    /**
     * This method is for stopping the wait timer.
     */
    private void stopWaitTimer() {
        LogUtils.logMessage("WaitTimeCountDownTimerStart", "Stop");
        // Also brings back the trip number and car panels; does nothing when no wait timer runs.
        if (waitTimerRunning) {
            showWaitPanel(false);
            waitTimerRunning = false;
            waitTimer.cancel();
        }
    }

    /**
     * This method is for sending sos message to server.
     */
    private void sendSos() {
        // The loading dialog stays up while the last location is fetched and sent; shareLocation
        // hides it.
        DialogUtils.showLoading(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        activity.locationHelper.getLastLocation(activity, location -> shareLocation(location));
    }

    @Override
    public void onAction() {

    }

    @Override
    public void onLocationUpdate(final Location location) {
        //nothing at the moment
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        LogUtils.logMessage("tripFragment", "GoogleMapReady");
        // Only stores and styles the map; markers and routes wait for a refresh, which checks
        // googleMap.
        this.googleMap = googleMap;
        setupMap();
    }

    /**
     * This method is for replacing the drawn route with the new one
     *
     * @param polyline : options of the new route
     */
    @Override
    public void onRouteChanged(final PolylineOptions polyline) {
        if (polyline != null) {
            // Only one route line exists: the old one is removed before the new one is added, and
            // a null route keeps the current line.
            if (routePolyline != null) {
                routePolyline.remove();
            }
            routePolyline = googleMap.addPolyline(polyline);
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

    }

    /**
     * Called when the app comes to the foreground or goes to the background.
     */
    @Override
    public void onToggle(final boolean isForeground) {
        // Coming back to the foreground refreshes the whole trip; going to the background only
        // hides the loading dialog.
        if (isForeground) {
            fetchTripDetail();
        } else {
            DialogUtils.hideLoading();
        }
    }

    /**
     * This method is for play bulletin sound
     */
    public void playBulletin() {
        LogUtils.logMessage("LOADED", String.valueOf(soundLoaded));
        // Plays the status sound once (loop 0, full volume, normal rate) only if loaded, not
        // marked playing and enabled in settings; the stream id is kept so stopBulletin can stop
        // it.
        if (soundLoaded && !soundPlaying) {
            if (activity.sessionPrefs.isTripStatusSoundEnabled()) {
                playingStreamId = soundPool.play(bulletinSoundId, 1, 1, 1, 0, 1);
                soundPlaying = true;
            }
        }
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        LogUtils.logMessage(TripFragment.class.getCanonicalName(), "message = " + snapshot.getValue());
        int visibility = View.GONE;
        // The badge shows when any chat message under the trip is unread and has type 11, and
        // hides otherwise; the first match ends the scan.
        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
            ChatMessage message = dataSnapshot.getValue(ChatMessage.class);
            if (message != null && !message.isIs_read() && message.getType() == 11) {
                visibility = View.VISIBLE;
                break;
            }
        }
        messageBadge.setVisibility(visibility);
    }

    /**
     * This method is for play arrived sound if driver is arrive at user's location.
     */
    public void playArrived() {
        LogUtils.logMessage("LOADED", String.valueOf(soundLoaded));
        // Same rules as playBulletin but gated by the arrived-sound setting; it shares
        // soundPlaying, so it stays silent while the status sound is marked playing.
        if (soundLoaded && !soundPlaying) {
            if (activity.sessionPrefs.isDriverArrivedSoundEnabled()) {
                playingStreamId = soundPool.play(arrivedSoundId, 1, 1, 1, 0, 1);
                soundPlaying = true;
            }
        }
    }

    @Override
    public void onSocketConnected() {
        // Joins the trip room whenever the socket connects, so a reconnect restores the updates.
        subscribeTripUpdates(true);
    }

    @Override
    public void onSocketDisconnected() {
        // subscribeTripUpdates acts only while the socket reports connected, so after a disconnect
        // this call may change nothing.
        subscribeTripUpdates(false);
    }

    /**
     * This method is for stop arrived sound after trip started.
     */
    public void stopArrived() {
        // stopArrived and stopBulletin do the same thing: either one stops whichever stream
        // playingStreamId holds.
        if (soundPlaying) {
            soundPool.stop(playingStreamId);
            soundPlaying = false;
        }
    }

    /**
     * This method is for stop bulletin sound.
     */
    public void stopBulletin() {
        if (soundPlaying) {
            soundPool.stop(playingStreamId);
            soundPlaying = false;
        }
    }

    /**
     * This method is added when Fragment is created and contain all the instances of Fragment
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.stopScheduler();
        activity.setToolbarBackgroundAndElevation(false, R.color.color_white, 0);
        // The map view needs the lifecycle forwarded, onCreate here and the rest in the methods
        // below; getMapAsync later calls onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // This loading dialog stays up until fetchTripDetail hides it.
        DialogUtils.showLoading(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        paymentContainer.setVisibility(View.VISIBLE);
        paymentFab.setOnClickListener(this);
        registerLocationListener();
        cancelTripButton.setText(activity.getResources().getString(R.string.text_cancel_trip));
        cancelTripButton.setOnClickListener(this);
        callDriverButton.setOnClickListener(this);
        etaShareButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        promoButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        targetFab.setOnClickListener(this);
        destinationAddressView.setOnClickListener(this);
        // routePoints, the receiver, the broadcast manager, the route drawer and the payment list
        // must exist before onStart runs fetchTripDetail and registers the receiver.
        routePoints = new ArrayList<>();
        tripReceiver = new TripStatusReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        routeDrawer = new RouteDrawer(activity, this);
        loadPaymentMethods();
        // The destination starts locked; status 6 unlocks it only while the ride is not active.
        setDestinationLocked(true);
        initChatChannel();
        // The socket is a shared instance; this fragment becomes its connection listener until
        // onDestroy clears it.
        tripSocket = TripSocket.getInstance();
        tripSocket.setConnectionListener(this);
        initPolyline();
    }

    /**
     * This method is for cancel trip.
     *
     * @param cancelTripResponse: Cancel trip api reponse.
     */
    @Override
    public void onCancelTrip(final BaseResponse cancelTripResponse) {
        // Called by the activity with the cancel answer. Success sets the session's cancel status
        // to 2, emits the socket event and returns to the map screen; failure keeps the trip
        // screen and shows the server's error.
        if (cancelTripResponse.isSuccess()) {
            activity.dismissLoading();
            hideWaitingDialog();
            activity.appSession.setTripCancelStatus(2);
            DialogUtils.showMessage(cancelTripResponse.getMessage(), activity);
            notifyEtaShared();
            activity.showMapFragment();
        } else {
            DialogUtils.showMessage(cancelTripResponse.getErrorMessage(), activity);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.ivSelectPayment:
                // While a promo is applied, a payment change first warns that the promo becomes
                // void.
                if (promoButton.getTag() != null && (boolean) promoButton.getTag()) {
                    showPromoVoidDialog();
                } else {
                    showPaymentSelectDialog();
                }
                return;
            case R.id.ivTripTargetLocation:
                followCamera = true;
                if (routePoints != null) {
                    zoomToRoute(true, routePoints);
                }
                return;
            case R.id.tvDestinationAddress:
                showDestinationDialog();
                return;
            case R.id.btnTripCancel:
                // Once the ride has started (tripStatus 9) this button is SOS and first checks for
                // emergency contacts.
                if (tripStatus == 9) {
                    requestEmergencyContact();
                } else {
                    showCancelTripDialog();
                }
                return;
            case R.id.ivBtnCard:
                // Card is requested only when cash is current; the icons change before the
                // request, and changePaymentMethod reverts them if it fails.
                if (activity.appSession.getPaymentType() == 1) {
                    setPaymentIcons(true);
                    hidePaymentPanels();
                    changePaymentMethod(0);
                    return;
                }
                break;
            case R.id.ivBtnCash:
                if (activity.appSession.getPaymentType() == 0) {
                    setPaymentIcons(false);
                    hidePaymentPanels();
                    changePaymentMethod(1);
                    return;
                }
                break;
            case R.id.ivBtnPromo:
                // A true tag means a promo is applied, so the tap removes it; otherwise the promo
                // entry dialog opens.
                if (promoButton.getTag() != null && (boolean) promoButton.getTag()) {
                    removePromoCode();
                    return;
                }
                showPromoDialog();
                return;
            case R.id.ivEtaShare:
                // etaShareable blocks repeat taps while an ETA request is open. Its answer and the
                // error paths in shareEta set it back.
                if (etaShareable) {
                    shareEta();
                }
                return;
            case R.id.btnChat:
                openChat();
                return;
            case R.id.btnCallDriver:
                activity.dialNumber(activity.appSession.getDriverPhone());
                return;
            default:
                return;
        }
        // Reached only when the already selected payment type is clicked
        hidePaymentPanels();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.setToolbarIcon(null, null);
        // Sounds start loading early so they are ready for the first status handler.
        initSoundPool();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Every view field used later is bound here, so the other lifecycle methods rely on this
        // running first.
        View view = inflater.inflate(R.layout.fragment_trip, container, false);
        driverNameView = view.findViewById(R.id.tvDriverName);
        carNumberView = view.findViewById(R.id.tvCarNumber);
        carModelView = view.findViewById(R.id.tvCarModal);
        callDriverButton = view.findViewById(R.id.btnCallDriver);
        driverPhoto = view.findViewById(R.id.ivDriverPhoto);
        mapView = view.findViewById(R.id.tripMapView);
        cardPanel = view.findViewById(R.id.llMapCard);
        cashPanel = view.findViewById(R.id.llMapCash);
        plateNoView = view.findViewById(R.id.tvLabelPlateNo);
        carIdView = view.findViewById(R.id.tvLabelCarId);
        final LinearLayout driverDetail = view.findViewById(R.id.llDriverDetail);
        cardButton = view.findViewById(R.id.ivBtnCard);
        cashButton = view.findViewById(R.id.ivBtnCash);
        paymentFab = view.findViewById(R.id.ivSelectPayment);
        paymentLabel = view.findViewById(R.id.tvSelectPayment);
        paymentContainer = view.findViewById(R.id.llSelectPayment);
        promoButton = view.findViewById(R.id.ivBtnPromo);
        targetFab = view.findViewById(R.id.ivTripTargetLocation);
        tripNumberView = view.findViewById(R.id.tvTripNumber);
        waitTimePanel = view.findViewById(R.id.llWaitTime);
        carDetailPanel = view.findViewById(R.id.llCarAndTimeDetail);
        tripNoPanel = view.findViewById(R.id.llTripNo);
        waitTimeLabel = view.findViewById(R.id.tvWaitTimeLabel);
        waitTimeValue = view.findViewById(R.id.tvWaitTimeValue);
        etaShareButton = view.findViewById(R.id.ivEtaShare);
        paymentSpinner = view.findViewById(R.id.tripPaymentSpinner);
        driverCarImage = view.findViewById(R.id.ivDriverCar);
        cancelTripButton = view.findViewById(R.id.btnTripCancel);
        pickupAddressView = view.findViewById(R.id.tvPickupAddress);
        destinationAddressView = view.findViewById(R.id.tvDestinationAddress);
        chatButton = view.findViewById(R.id.btnChat);
        messageBadge = view.findViewById(R.id.ivHaveMessage);
        ratingView = view.findViewById(R.id.tvRatting);
        return view;
    }

    @Override
    public void onDestroy() {
        // Releases the sound pool and clears the socket listener; the socket itself is
        // disconnected in onStop.
        mapView.onDestroy();
        tripSocket.setConnectionListener(null);
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onSocketConnected joins the trip room once the socket connects, and fetchTripDetail
        // rebuilds the screen from the server's state.
        tripSocket.connect();
        fetchTripDetail();
        activity.setActionListener(this);
        activity.sessionPrefs.setTripScreenActive(false);
        activity.dismissLoading();
        // Registered on every start and unregistered on every stop, keeping the pair balanced.
        registerTripReceiver();
        if (chatChannel != null) {
            chatChannel.addValueEventListener(this);
        }
        activity.setDrawerToggleListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart for the socket, receiver, chat listener and drawer listener, and stops
        // both timers; their counts resume from session values on the next refresh.
        tripSocket.disconnect();
        stopWaitTimer();
        broadcastManager.unregisterReceiver(tripReceiver);
        if (chatChannel != null) {
            chatChannel.removeEventListener(this);
        }
        activity.setDrawerToggleListener(null);
        stopTripTimer();
    }

    /**
     * This Receiver for Trip realted notification like :- Driver Started, Driver Arrived, Trip Started, Trip ended, trip cancel by driver.
     */
    public class TripStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ignored when the activity is finishing or the fragment is detached. Five actions
            // only trigger a full refresh and let updateTripStatus decide what changed; a cancel
            // by the driver shows the cancelled dialog and the map screen.
            if (!activity.isFinishing() && isAdded()) {
                switch (intent.getAction()) {
                    case "eber.client.PROVIDER_STARTED":
                    case "eber.client.PROVIDER_ARRIVED":
                    case "eber.client.TRIP_START":
                    case "eber.client.TRIP_END":
                    case "eber.client.WAITING_FOR_TIP":
                        fetchTripDetail();
                        break;
                    case "eber.client.TRIP_CANCEL_BY_PROVIDER":
                        activity.showTripCancelledDialog();
                        activity.showMapFragment();
                        break;
                }
            }
        }
    }
}
