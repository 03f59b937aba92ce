/*
 * Shows the details of one past trip on a map screen, with a rating dialog and an invoice dialog.
 * The trip id and distance unit come from the intent extras; once the map is ready, the trip is
 * requested from the server and the reply fills the text views, the driver's name and photo, the
 * route polyline, and the pickup and drop markers. The order is fixed: the map callback triggers
 * the load, binding creates the polyline options, route points are added to them, then the markers
 * are placed, the camera is fitted and the line is drawn. The trip, fare summary and currency
 * format stored from that reply are read again later by the invoice dialog, and the rating dialog
 * posts a review for the same trip id.
 */
package com.evvetix.user;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evvetix.user.adapter.InvoiceAdapter;
import com.evvetix.user.components.CustomEventMapView;
import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.components.MyFontTextViewMedium;
import com.evvetix.user.fragments.FeedbackFragment;
import com.evvetix.user.models.datamodels.DriverInfo;
import com.evvetix.user.models.datamodels.FareSummary;
import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.TripDetailResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.GlideHelper;
import com.evvetix.user.utils.LogUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TripHistoryDetailActivity extends BaseActivity implements OnMapReadyCallback {


    /**
     * Static, so every instance shares this one flag; the only write shown clears it whenever the
     * map camera goes idle.
     */
    private static boolean dirty = false;
    private CustomEventMapView mapView;
    private GoogleMap map;
    /**
     * Created on the first call to updateMarkers and moved on later calls, so each end of the trip
     * keeps a single marker.
     */
    private Marker fromMarker, toMarker;
    //tracks the camera bounds to be placed with
    private ArrayList<LatLng> routePoints;
    //poly line
    private PolylineOptions polylineOptions;

    /**
     * Filled in onCreate with the map frame's on-screen x and y, in that order.
     */
    private int[] screenLocation = new int[2];
    /**
     * Stays null until a successful detail reply arrives; the invoice dialog checks it before
     * filling fare fields.
     */
    private FareSummary fareSummary;
    /**
     * Built from the trip's currency code when the detail reply arrives, so it must be set before
     * any fare is formatted.
     */
    private NumberFormat currencyFormat;

    //params
    private String tripId;
    private TextView costText, destinationText, distanceText, tripTimeText, driverNameText, sourceText, createTimeText, dateText, tripNumberText;
    /**
     * Set by showFeedbackDialog to the views inside the newest rating dialog; submitFeedback and
     * the submit check in onClick read them from there.
     */
    private RatingBar ratingBar;
    private MyFontEdittextView feedbackComment;
    private Dialog feedbackDialog;
    private ImageView driverPhoto;
    private Trip trip;
    /**
     * Label for the unit passed in the intent, appended after the distance figure.
     */
    private String distanceUnit;
    private LinearLayout rateLayout, detailsLayout, fromToLayout;

    /**
     * Subtracting one day through Calendar handles month and year rollover, so on the first of a
     * month this gives the last day of the month before. It uses the same date format as
     * showTripDate, so the two strings can be compared directly.
     */
    private String getYesterdayDate() {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        return contentParser.dateFormat.format(c.getTime());
    }

    /**
     * Drawing poly line
     **/

    private void drawRoute() {
        // Adds whatever points polylineOptions holds at this moment, so the route points must
        // already have been added by applyTripRoute.
        map.addPolyline(polylineOptions);
    }

    /**
     * Builds a new untitled dialog on each call. The total row starts hidden and is shown only
     * after the trip and fare summary are known, so opening this before the detail reply leaves
     * the fare fields empty.
     */
    private void showInvoiceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_invoice);

        ImageView ivPaymentImage = (ImageView) dialog.findViewById(R.id.ivPaymentImage);
        TextView tvPaymentWith = (TextView) dialog.findViewById(R.id.tvPaymentWith);
        TextView tvInvoiceNumber = (TextView) dialog.findViewById(R.id.tvInvoiceNumber);
        MyFontTextViewMedium tvInvoiceTripType = (MyFontTextViewMedium) dialog.findViewById(R.id.tvInvoiceTripType);

        MyFontTextView tvInvoiceMinFareApplied = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceMinFareApplied);

        TextView tvInvoiceDistance = (TextView) dialog.findViewById(R.id.tvInvoiceDistance);
        TextView tvInvoiceTripTime = (TextView) dialog.findViewById(R.id.tvInvoiceTripTime);
        RecyclerView rcvInvoice = (RecyclerView) dialog.findViewById(R.id.rcvInvoice);
        rcvInvoice.setLayoutManager(new LinearLayoutManager(TripHistoryDetailActivity.this));
        rcvInvoice.setNestedScrollingEnabled(false);
        TextView tvInvoiceTotal = (TextView) dialog.findViewById(R.id.tvInvoiceTotal);

        TextView tvTotalText = (TextView) dialog.findViewById(R.id.tvTotalText);
        tvTotalText.setVisibility(View.GONE);
        tvInvoiceTotal.setVisibility(View.GONE);

        LinearLayout llInvoiceInfo = (LinearLayout) dialog.findViewById(R.id.llInvoiceInfo);
        llInvoiceInfo.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_white, null));
        // Elevation only exists on API 21 and later, so older devices keep the layout's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llInvoiceInfo.setElevation(0);
        }


        if (trip != null && fareSummary != null) {
            String unit = DialogUtils.getUnitLabel(TripHistoryDetailActivity.this, trip.getUnit());

            // The minimum-fare notice appears only when the trip is flagged for it and has trip
            // type 0; the typed trips listed in the switch below never show it.
            if (trip.getMinFareFlag() == 1 && trip.getTripType() == 0) {
                tvInvoiceMinFareApplied.setVisibility(View.VISIBLE);
                tvInvoiceMinFareApplied.setText(getResources().getString(R.string.start_min_fare) + " " + currencyFormat.format(fareSummary.getMinFare()) + " " + getResources().getString(R.string.text_applied));
            }

            // Payment type 1 shows the cash icon and text; any other value falls through to card.
            if (trip.getPaymentType() == 1) {
                ivPaymentImage.setImageDrawable(AppCompatResources.getDrawable(TripHistoryDetailActivity.this, R.drawable.cash));
                tvPaymentWith.setText(getResources().getString(R.string.text_payment_with_cash));
            } else {
                ivPaymentImage.setImageDrawable(AppCompatResources.getDrawable(TripHistoryDetailActivity.this, R.drawable.card));
                tvPaymentWith.setText(getResources().getString(R.string.text_payment_with_card));
            }

            tvInvoiceNumber.setText(trip.getInvoiceNumber());

            tvInvoiceDistance.setText(ResponseValidator.getInstance().numberFormat.format(trip.getDistance()) + " " + unit);
            tvInvoiceTripTime.setText(trip.getDurationMinutes() + " " + getResources().getString(R.string.text_unit_mins));
            tvInvoiceTotal.setText(currencyFormat.format(trip.getTotalFare()));


            tvInvoiceTotal.setVisibility(View.VISIBLE);
            tvTotalText.setVisibility(View.VISIBLE);

            // Types 11, 12 and 13 each get their own label. For any other type, the label appears
            // only for fixed-price trips and is hidden otherwise; for example, type 0 with a fixed
            // price shows the fixed price text.
            switch (trip.getTripType()) {
                case 11:
                    tvInvoiceTripType.setVisibility(View.VISIBLE);
                    tvInvoiceTripType.setText(getResources().getString(R.string.text_airport_trip));
                    break;

                case 12:
                    tvInvoiceTripType.setVisibility(View.VISIBLE);
                    tvInvoiceTripType.setText(getResources().getString(R.string.text_zone_trip));
                    break;

                case 13:
                    tvInvoiceTripType.setVisibility(View.VISIBLE);
                    tvInvoiceTripType.setText(getResources().getString(R.string.text_city_trip));
                    break;


                default:
                    if (trip.isFixedPrice()) {
                        tvInvoiceTripType.setVisibility(View.VISIBLE);
                        tvInvoiceTripType.setText(getResources().getString(R.string.text_fixed_price));
                    } else {
                        tvInvoiceTripType.setVisibility(View.GONE);
                    }
                    break;
            }

            // The invoice rows are built from the trip, fare summary and currency format stored by
            // the detail reply, so every amount uses the trip's own currency.
            InvoiceAdapter invoiceAdapter = new InvoiceAdapter(contentParser.createInvoiceItems(TripHistoryDetailActivity.this, trip, fareSummary, currencyFormat));
            rcvInvoice.setAdapter(invoiceAdapter);
            invoiceAdapter.notifyDataSetChanged();

        }
        // Width is widened to match the parent after the content is set, so the dialog spans the
        // screen instead of wrapping its content.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(lp);
        dialog.show();


    }

    /**
     * Returning early while a rating dialog is already open stops a second one from stacking over
     * it. Otherwise a fresh dialog is built each time, and the rating bar and comment fields are
     * rebound to its views.
     */
    private void showFeedbackDialog() {
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            return;
        }

        feedbackDialog = new Dialog(this);
        feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        feedbackDialog.setContentView(R.layout.dialog_feedback_history);

        MyFontTextView title = (MyFontTextView) feedbackDialog.findViewById(R.id.tvDriverNameDialog);
        ratingBar = (RatingBar) feedbackDialog.findViewById(R.id.feedbackDialogRatingBar);
        feedbackComment = (MyFontEdittextView) feedbackDialog.findViewById(R.id.etDialogComment);
        MyFontButton submitFeedback = (MyFontButton) feedbackDialog.findViewById(R.id.btnDialogSubmitFeedback);
        // The activity's onClick handles the submit tap, where a zero rating is rejected before
        // submitFeedback runs.
        submitFeedback.setOnClickListener(this);
        // Copies the driver name already shown on the screen, so this shows the real name only
        // after the detail reply has been bound.
        title.setText(driverNameText.getText().toString());
        WindowManager.LayoutParams lp = feedbackDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        feedbackDialog.getWindow().setAttributes(lp);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame behind it.
        feedbackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        feedbackDialog.show();
    }

    /**
     * Sends the user id, token, trip id, typed review and star rating as one JSON body. A progress
     * dialog stays up until the call either comes back valid or fails.
     */
    private void submitFeedback() {
        DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_ratting), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.userId());
            jsonObject.put("trip_id", tripId);
            jsonObject.put("review", feedbackComment.getText().toString());
            jsonObject.put("rating", ratingBar.getRating());
            jsonObject.put("token", sessionPrefs.token());
            ApiClient.getInstance().create(ApiService.class).postFeedback(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (ResponseValidator.getInstance().isValid(response)) {
                        DialogUtils.hideProgressDialog();
                        // The rating dialog is closed before the body is checked, so a server-side
                        // rejection shows its error over the detail screen.
                        feedbackDialog.dismiss();
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                DialogUtils.showToast(getResources().getString(R.string.text_succesfully_rated), TripHistoryDetailActivity.this);
                                // Hiding the rate row once a rating succeeds stops the same trip
                                // from being rated again from this screen.
                                rateLayout.setVisibility(View.GONE);
                            } else {
                                DialogUtils.showError(response.body().getMessage(), TripHistoryDetailActivity.this);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    LogUtils.logThrowable(FeedbackFragment.class.getSimpleName(), t);
                    DialogUtils.hideProgressDialog();
                    DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), TripHistoryDetailActivity.this);
                }
            });

        } catch (JSONException e) {
            LogUtils.logException("FeedbackFragment", e);
        }
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        if (isForeground) {
            onAppForeground();
        } else {
            onAppBackground();
        }
    }

    @Override
    protected boolean validate() {
        return false;
    }

    private void toggleDetails() {
        // The visibility of the from/to block is used as the toggle state, and the details block
        // is always set to match it.
        if (fromToLayout.getVisibility() == View.VISIBLE) {
            fromToLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.GONE);
        } else {
            fromToLayout.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }


    /**
     * Static because it is called from the camera idle lambda and touches only the shared static
     * flag.
     */
    private static void resetDirty() {
        dirty = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Swaps in the slide-left/slide-right animation for leaving this screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void showDriverInfo(DriverInfo driver) {
        driverNameText.setText(driver.getFirstName() + " " + driver.getLastName());
        // The photo URL is the configured base URL plus the driver's photo path, loaded at 200 by
        // 200 pixels, with the ellipse drawable shown while loading and on error.
        GlideHelper.with(this)
                .load(AppConfig.baseUrl + driver.getPhotoPath())
                .override(200, 200)
                .placeholder(R.drawable.ellipse)
                .error(R.drawable.ellipse)
                .into(driverPhoto);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip_history_detail);
        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_trip_history_detail));
        // Without extras, both tripId and distanceUnit stay null, and the later detail request is
        // sent with a null trip id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tripId = extras.getString("trip_id");
            distanceUnit = DialogUtils.getUnitLabel(this, extras.getInt("unit"));
        }

        FrameLayout mapFrameLayout = (FrameLayout) findViewById(R.id.mapFrameLayout);
        mapView = (CustomEventMapView) findViewById(R.id.mapView);
        // Only starts the map; the trip itself is requested later from setupMap, so the map is
        // never used before it exists.
        mapView.getMapAsync(this);
        costText = (TextView) findViewById(R.id.tvHistoryDetailCost);
        destinationText = (TextView) findViewById(R.id.tvFareDest);
        tripTimeText = (TextView) findViewById(R.id.tvHistoryDetailTripTime);
        distanceText = (TextView) findViewById(R.id.tvHistoryDetailDistance);

        createTimeText = (TextView) findViewById(R.id.tvHistoryTripCreateTime);
        sourceText = (TextView) findViewById(R.id.tvFareSrc);
        dateText = (TextView) findViewById(R.id.tvHistoryDetailDate);
        driverNameText = (TextView) findViewById(R.id.tvHistoryDetailDriverName);
        driverPhoto = (ImageView) findViewById(R.id.ivHistoryDetailPhotoDialog);
        tripNumberText = (TextView) findViewById(R.id.tvHistoryTripNumber);
        rateLayout = (LinearLayout) findViewById(R.id.llHistoryRate);
        detailsLayout = (LinearLayout) findViewById(R.id.llDetails);
        fromToLayout = (LinearLayout) findViewById(R.id.llFromAndTo);

        ImageView ivFullScreen = (ImageView) findViewById(R.id.ivFullScreen);
        ivFullScreen.setOnClickListener(this);


        routePoints = new ArrayList<>();
        rateLayout.setOnClickListener(this);
        tripNumberText.setOnClickListener(this);
        // The MapView needs its lifecycle calls passed on by hand. This one and onResume, onPause
        // and onDestroy below each forward to it.
        mapView.onCreate(savedInstanceState);
        mapFrameLayout.getLocationOnScreen(screenLocation);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Called from bindTripDetail before applyTripRoute adds points; each call starts an empty
     * line, so route points from any earlier bind are dropped.
     */
    private void createRouteOptions() {
        polylineOptions = new PolylineOptions();
        //road path should be red
        polylineOptions.color(ResourcesCompat.getColor(getResources(), R.color.color_app_red_path, null));
        polylineOptions.width(15.0F);
    }

    /**
     * Used when the server reports an invoice is available; it opens the same dialog as
     * onInvoiceButtonClick.
     */
    private void onInvoiceLabelClick(View view) {
        showInvoiceDialog();

    }

    private void onInvoiceButtonClick(View view) {
        showInvoiceDialog();
    }

    /**
     * The trip detail load starts from this callback through setupMap, which is what guarantees
     * that map is set before any marker or camera call.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        TripHistoryDetailActivity.this.setupMap();
    }

    private void setupMap() {

        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Returning true marks the tap as handled, so the map skips its default marker behaviour
        // of opening the info window and moving the camera.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean consumeEvent = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return consumeEvent;
            }
        });
        map.setOnCameraIdleListener(() -> resetDirty());
        loadTripDetail(tripId);
    }

    /**
     * Clears the shared point list and refills it with only the pickup and drop that are not null,
     * so the camera bounds cover the two ends of the trip and not the full polyline. If both are
     * null, zoomToRoute does nothing.
     */
    private void updateMarkers(LatLng source, LatLng destination) {
        routePoints.clear();
        if (source != null) {
            if (fromMarker == null) {
                BitmapDescriptor fromIcon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.user_pin, null)));
                fromMarker = map.addMarker(new MarkerOptions().position(source).title(getResources().getString(R.string.text_from)).icon(fromIcon).anchor(0.5F, 0.5F));
            } else {
                fromMarker.setPosition(source);
            }
            routePoints.add(source);
        }
        if (destination != null) {
            if (toMarker == null) {
                BitmapDescriptor toIcon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.destination_pin, null)));
                toMarker = map.addMarker(new MarkerOptions().position(destination).title(getResources().getString(R.string.text_to)).icon(toIcon).anchor(0.5F, 0.5F));
            } else {
                toMarker.setPosition(destination);
            }
            routePoints.add(destination);
        }
        zoomToRoute(routePoints);
    }

    /**
     * The JSON body carries the user id, token and trip id.
     */
    private void loadTripDetail(String tripId) {
        DialogUtils.showProgressDialog(TripHistoryDetailActivity.this, getResources().getString(R.string.msg_waiting_for_detail_history), false, null);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.userId());
            jsonObject.put("token", sessionPrefs.token());
            jsonObject.put("trip_id", tripId);
            ApiClient.getInstance().create(ApiService.class).getTripDetail(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<TripDetailResponse>() {


                        @Override
                        public void onResponse(Call<TripDetailResponse> call, Response<TripDetailResponse> response) {
                            // The progress dialog is hidden only inside this valid-response
                            // branch, and on failure.
                            if (contentParser.isValid(response) && response.body() != null) {
                                if (response.body().isSuccess()) {
                                    fareSummary = response.body().getFareSummary();
                                    trip = response.body().getTrip();
                                    // The currency format must be set before bindTripDetail and
                                    // the invoice dialog format any fare, which is why trip and
                                    // fareSummary are stored first.
                                    currencyFormat = currencyHelper.getCurrencyFormat(trip.getCurrencyCode());
                                    bindTripDetail(response.body());
                                    showDriverInfo(response.body().getDriverInfo());
                                    // Runs after bindTripDetail because binding creates
                                    // polylineOptions, which the route points are added to here.
                                    applyTripRoute(response.body());
                                }
                                DialogUtils.hideProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(Call<TripDetailResponse> call, Throwable t) {

                            LogUtils.logThrowable(TripHistoryDetailActivity.class.getSimpleName(), t);
                            DialogUtils.hideProgressDialog();
                            DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), TripHistoryDetailActivity.this);
                        }
                    });
        } catch (JSONException e) {

            LogUtils.logException("HistoryDetailActivity", e);
        }


    }

    /**
     * Each server route entry is a two-value list read as latitude, then longitude. For example,
     * [12.5, 77.6] becomes LatLng(12.5, 77.6).
     */
    private void applyTripRoute(TripDetailResponse response) {
        if (response.getRoutePoints() != null) {
            // This local list has the same name as the field and shadows it, so the camera point
            // list is left untouched here.
            List<List<Double>> routePoints = response.getRoutePoints();
            for (int i = 0, position = routePoints.size(); i < position; i++) {
                List<Double> pathRes = routePoints.get(i);
                LatLng point = new LatLng(pathRes.get(0), pathRes.get(1));
                polylineOptions.add(point);
            }

        }
        Trip trip = response.getTrip();
        // Pickup and drop coordinates are read the same way: index 0 is latitude and index 1 is
        // longitude.
        LatLng markerSrc = new LatLng(trip.getPickupCoordinates().get(0), trip.getPickupCoordinates().get(1));
        LatLng markerDst = new LatLng(trip.getDropCoordinates().get(0), trip.getDropCoordinates().get(1));
        updateMarkers(markerSrc, markerDst);


    }

    // zoom to the route after the completion of plotting the markers
    private void zoomToRoute(ArrayList<LatLng> arrayList) {
        LatLngBounds.Builder cameraBounds = new LatLngBounds.Builder();
        int size = arrayList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                cameraBounds.include(arrayList.get(i));
            }
            CameraUpdate cameraBoundsToZoom;
            // Screens denser than DENSITY_HIGH (240 dpi) get 180 pixels of padding around the
            // bounds, and others get none; for example, a 320 dpi device gets 180.
            if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                cameraBoundsToZoom = CameraUpdateFactory.newLatLngBounds(cameraBounds.build(), 180);
            } else {
                cameraBoundsToZoom = CameraUpdateFactory.newLatLngBounds(cameraBounds.build(), 0);//0 is the padding
            }
            map.moveCamera(cameraBoundsToZoom);
            drawRoute();
        }
    }

    /**
     * Fills the summary text views from the trip, starting a fresh polyline first. Fare and
     * distance use the stored currency format and the unit label from the intent.
     */
    private void bindTripDetail(TripDetailResponse response) {
        Trip trip = response.getTrip();
        createRouteOptions();
        costText.setText(currencyFormat.format(trip.getTotalFare()));
        destinationText.setText(trip.getDestinationName());
        sourceText.setText(trip.getSourceName());
        tripTimeText.setText(contentParser.numberFormat.format(trip.getDurationMinutes()) + " " + getResources().getString(R.string.text_unit_mins));
        distanceText.setText(contentParser.numberFormat.format(trip.getDistance()) + " " + distanceUnit);
        // Starts as the current moment, so if the server timestamp cannot be parsed, the time and
        // date labels show now instead of failing.
        Date createdDate = new Date();
        try {
            createdDate = contentParser.serverTimeFormat.parse(trip.getCreatedAt());

        } catch (ParseException e) {
            LogUtils.logException(TripHistoryDetailActivity.class.getSimpleName(), e);
        }

        createTimeText.setText(contentParser.timeFormat.format(createdDate));
        // Passes the creation date formatted with the same format showTripDate uses for today and
        // yesterday, so those string comparisons line up.
        showTripDate(contentParser.dateFormat.format(createdDate));
        tripNumberText.setText(getResources().getString(R.string.text_trip_number) + trip.getTripNumber());

        // The rate row is offered only when the trip has neither a rating nor a tip; either one
        // being non-zero hides it.
        if (trip.getRating() == 0 && trip.getTip() == 0) {
            rateLayout.setVisibility(View.VISIBLE);
        } else {
            rateLayout.setVisibility(View.GONE);
        }
        // An available invoice takes precedence over an allowed one; when neither flag is 1, no
        // invoice label is set up. Both handlers open the same dialog.
        if (trip.isInvoiceAvailable() == 1) {
            setupInvoiceLabel(getResources().getString(R.string.text_invoice), view -> onInvoiceLabelClick(view));
        } else if (trip.isInvoiceAllowed() == 1) {
            setupInvoiceLabel(getResources().getString(R.string.text_invoice), view -> onInvoiceButtonClick(view));
        }


    }

    /**
     * Shows "today" or "yesterday" when the formatted date matches either of those days. Otherwise
     * it shows a weekday name plus day and month, taking the weekday from parsing the string back
     * and reading its day number.
     */
    private void showTripDate(String orderDate) {
        Date dateToday = new Date();
        String todayDate = contentParser.dateFormat.format(dateToday);
        LogUtils.logMessage("DATE", todayDate);
        if (orderDate.equals(todayDate)) {
            dateText.setText(getResources().getString(R.string.text_today));
        } else if (orderDate.equals(getYesterdayDate())) {
            dateText.setText(getResources().getString(R.string.text_yesterday));
        } else {
            try {
                Date bookedDate = contentParser.dateFormat.parse(orderDate);
                String day = DialogUtils.getDayName(Integer.parseInt(contentParser.dayFormat.format(bookedDate)));
                dateText.setText(day + " " + contentParser.dayMonthFormat.format(bookedDate));
            } catch (ParseException ex) {
                LogUtils.logException("HistoryDetailActivity", ex);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity for foreground changes each time it resumes.
        setForegroundListener(this);
        mapView.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDialogSubmitFeedback:
                // A rating of zero shows a prompt instead of sending, so the server never gets an
                // unrated review.
                if (ratingBar.getRating() == 0) {
                    DialogUtils.showToast(getResources().getString(R.string.msg_give_ratting), this);
                } else {
                    submitFeedback();

                }
                break;
            case R.id.llHistoryRate:
                showFeedbackDialog();
                break;
            case R.id.ivFullScreen:
                toggleDetails();
                break;
        }
    }

}
