/*
 * Lists the signed-in user's bookings and lets the user cancel one with a reason; it also shows a
 * card for a trip in progress, built from the values in appSession. loadBookings fetches the trips
 * into bookingList and installs the adapter. Tapping a row stores its index and opens the reason
 * dialog. Confirming sends the cancel request, and on success the same index is removed from
 * bookingList. Both requests run asynchronously through Retrofit. Each one shows the progress
 * dialog first and decides in its callback whether the list or the empty text is shown.
 */
package com.evvetix.user;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.adapter.BookingTripAdapter;
import com.evvetix.user.interfaces.ConnectivityListener;
import com.evvetix.user.interfaces.ForegroundListener;
import com.evvetix.user.listeners.OnItemClickListener;
import com.evvetix.user.listeners.RecyclerItemTouchListener;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.components.MyTitleFontTextView;
import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.BookingsResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingActivity extends BaseActivity {

    /**
     * Shared by both requests: loadBookings appends the fetched trips and the adapter displays
     * them, and a successful cancel removes an entry by index, so list positions must match
     * adapter positions.
     */
    private ArrayList<Trip> bookingList;
    private RecyclerView recyclerView;
    private BookingTripAdapter bookingAdapter;

    /**
     * Written by the row tap before the dialog opens, and read later in the cancel callback to
     * remove that row, so it holds the last tapped position.
     */
    private int selectedPosition;
    /**
     * Set by the radio group or by the typed text, checked for emptiness when the user confirms,
     * and reset after a request is sent.
     */
    private String cancelReason = "";

    private CardView cardOngoingTrip;
    private MyFontTextView tvOngoingTripStatus;
    private MyFontTextView tvOngoingTrip;
    private MyTitleFontTextView tvNoItemBooking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_my_booking));

        recyclerView = findViewById(R.id.rcvBooking);
        cardOngoingTrip = findViewById(R.id.cvOngoingTrip);
        cardOngoingTrip.setOnClickListener(this);
        tvOngoingTrip = findViewById(R.id.tvOngoingTrip);
        MyFontTextView tvOngoingTripAddress = findViewById(R.id.tvOngoingTripAddress);
        tvOngoingTripStatus = findViewById(R.id.tvOngoingTripStatus);
        tvOngoingTrip = findViewById(R.id.tvOngoingTrip);
        tvNoItemBooking = findViewById(R.id.tvNoItemBooking);

        bookingList = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A short tap opens the cancel dialog for the trip at that row, and a long press does
        // nothing; the position indexes bookingList directly.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedPosition = position;
                showCancelReasonDialog(bookingList.get(position).getTripId());
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // loadBookings only enqueues the request, so the list is hidden here and stays hidden
        // until the response callback decides what to show.
        loadBookings();
        setListVisible(false);

        //Shows the ongoing trip layout when a trip is in progress, otherwise hides it
        if (appSession.getTripFlag() == 1 && appSession.getPaymentFlag() == 0 && appSession.getRequestFlag() == 0) {
            setOngoingTripVisible(true);
            int tripStatus = appSession.getTripStatus();
            String tripAddress = appSession.getTripAddress();

            tvOngoingTripAddress.setText(tripAddress);
            updateTripStatus(tripStatus); //setting trip status text from string resources

        } else {
            setOngoingTripVisible(false);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity on every resume, so onConnectivityChanged and
        // onForegroundChanged below receive the state changes.
        setConnectivityListener((ConnectivityListener) this);
        setForegroundListener((ForegroundListener) this);
    }

    @Override
    protected boolean validate() {
        return false;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onForegroundChanged(boolean state) {
        if (state)
            onAppForeground();
        else
            onAppBackground();
    }

    @Override
    public void onConnectivityChanged(boolean state) {
        if (state)
            hideInternetDialog();
        else
            showInternetDialog();

    }

    @Override
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Tapping the ongoing-trip card goes back through onBackPressed, so the slide-out
            // animation plays as well.
            case R.id.cvOngoingTrip:
                onBackPressed();
                break;
        }

    }

    /**
     * The reason is the label of the chosen preset button, or the typed text when "Other" is
     * chosen. cancelReason is a field, so it is cleared when the dialog opens.
     */
    private void showCancelReasonDialog(final String tripId) {
        cancelReason = "";

        final Dialog dialog = new Dialog(BookingActivity.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cancle_trip_reason);

        final RadioGroup rgReasons = dialog.findViewById(R.id.dialogRadioGroup);
        final MyFontEdittextView etOtherReason = dialog.findViewById(R.id.etOtherReason);
        View btnIamSure = dialog.findViewById(R.id.btnIamSure);
        View btnCancel = dialog.findViewById(R.id.btnCancel);

        final RadioButton rbReasonOne = dialog.findViewById(R.id.rbReasonOne);
        final RadioButton rbReasonTwo = dialog.findViewById(R.id.rbReasonTwo);
        final RadioButton rbReasonThree = dialog.findViewById(R.id.rbReasonThree);
        final RadioButton rbReasonOther = dialog.findViewById(R.id.rbReasonOther);


        // Example: with Reason Two checked, cancelReason already holds that button's label, so the
        // request is sent; with Other checked, the typed text replaces any label chosen earlier.
        btnIamSure.setOnClickListener(view -> {
            //With "Other" selected the reason is the text typed by the user
            if (rbReasonOther.isChecked()) {
                cancelReason = etOtherReason.getText().toString();
            }

            // isEmpty checks the length only, so an Other entry made only of spaces still counts
            // as a reason, while a blank entry shows a toast and leaves the dialog open.
            if (!cancelReason.isEmpty()) {
                cancelTrip(tripId, cancelReason);
                cancelReason = "";
                // The dialog closes as soon as the request is enqueued; the result is handled
                // later in cancelTrip's callback.
                dialog.dismiss();
            } else
                DialogUtils.showToast(getResources().getString(R.string.msg_plz_give_valid_reason), this);

        });

        // Closes the dialog without sending anything; the next opening clears cancelReason.
        btnCancel.setOnClickListener(view -> dismissDialog(dialog, view));

        // Choosing a preset copies its label and hides the text box; choosing Other only shows the
        // box, because its text is read when the user confirms.
        rgReasons.setOnCheckedChangeListener((radioGroup, checkedId) -> {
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
                case R.id.rbReasonOther:
                    etOtherReason.setVisibility(View.VISIBLE);
                    break;
            }
        });

        // The width is changed after setContentView so the dialog spans the screen, and the
        // transparent background lets the layout's own background show.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches do not close the dialog, so only the two buttons can
        // close it.
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * The view argument is not used; only the dialog is dismissed.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /*Cancels the trip, sending user id, trip id, cancel reason and token*/
    private void cancelTrip(final String tripId, final String reason) {

        // The progress dialog is hidden whether or not contentParser accepts the
        // response.
        // A failed call hides it too.
        DialogUtils.showProgress(BookingActivity.this, "", false, null);
        // If building the JSON throws, the catch below logs it and the request is never enqueued.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("trip_id", tripId);
            jsonObject.put("cancel_reason", reason);
            jsonObject.put("token", sessionPrefs.getToken());

            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            Call<BaseResponse> call = apiService.cancelTrip(ApiClient.toRequestBody(jsonObject));
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // The progress dialog is hidden and the body is read only once
                    // contentParser.isValid accepts the response.
                    if (contentParser.isValid(response)) {
                        DialogUtils.hideProgress();
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                // Removes the row tapped before the dialog opened. Example: with 3
                                // bookings and row 1 cancelled, 2 remain; cancelling the last one
                                // switches to the no-bookings text.
                                bookingList.remove(selectedPosition);
                                bookingAdapter.notifyDataSetChanged();
                                if (bookingList.isEmpty()) {
                                    setListVisible(false);
                                }

                            } else {
                                DialogUtils.showError(response.body().getMessage(),BookingActivity.this);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    LogUtils.logThrowable(BookingActivity.class.getSimpleName(), t);
                    DialogUtils.hideProgress();
                    DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), BookingActivity.this);
                }
            });
        } catch (JSONException e) {
            // Only the JSON building above can reach this catch; the request callbacks handle
            // network errors themselves.
            LogUtils.logException("BookingActivity", e);
        }
    }

    /**
     * Only statuses 2, 4, 6 and 9 set a text; any other value leaves the status text unchanged.
     */
    private void updateTripStatus(int tripStatus) {

        switch (tripStatus) {
            case 2:
                tvOngoingTripStatus.setText(getResources().getString(R.string.text_driver_started));
                break;
            case 4:
                tvOngoingTripStatus.setText(getResources().getString(R.string.text_driver_arrvied));
                break;
            case 6:
                tvOngoingTripStatus.setText(getResources().getString(R.string.text_trip_started));
                break;
            case 9:
                tvOngoingTripStatus.setText(getResources().getString(R.string.text_trip_completed));
                break;
        }

    }

    /*Loads the user's bookings, sending user id and token*/
    private void loadBookings() {

        // The progress dialog stays up until a callback hides it: a failure always hides it, and a
        // response hides it only when isValid accepts it.
        DialogUtils.showProgress(BookingActivity.this, "", false, null);
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", sessionPrefs.getUserId());
            obj.put("token", sessionPrefs.getToken());
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            Call<BookingsResponse> call = apiService.getBookings(ApiClient.toRequestBody(obj));
            call.enqueue(new Callback<BookingsResponse>() {
                @Override
                public void onResponse(Call<BookingsResponse> call, Response<BookingsResponse> response) {
                    if (contentParser.isValid(response)) {
                        DialogUtils.hideProgress();
                        if (response.body() != null) {
                            boolean listVisible;
                            // The success
                            // path shows the list, and any other result shows the no-bookings
                            // text, as does a success with no bookings.
                            if (response.body().isSuccess()) {
                                listVisible = true;
                                // Trips are appended rather than replacing the list, and a new
                                // adapter is attached each time. Example: 3 trips returned gives a
                                // list of 3 shown, while 0 trips shows the empty text.
                                bookingList.addAll(response.body().getTrips());
                                bookingAdapter = new BookingTripAdapter(bookingList);
                                recyclerView.setAdapter(bookingAdapter);
                                listVisible = !bookingList.isEmpty();
                            } else listVisible = false;
                            setListVisible(listVisible);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BookingsResponse> call, Throwable t) {
                    LogUtils.logThrowable(BookingActivity.class.getSimpleName(), t);
                    DialogUtils.hideProgress();
                    DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), BookingActivity.this);
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("BookingActivity", e);
        }
    }

    //Ongoing trip layout show/hide visibility
    private void setOngoingTripVisible(boolean isOngoingTrip) {

        // The label and the card are toggled together; GONE also removes them from the layout, so
        // they take no space.
        int state = isOngoingTrip ? View.VISIBLE : View.GONE;

        tvOngoingTrip.setVisibility(state);
        cardOngoingTrip.setVisibility(state);

    }

    //Empty view of the trip list
    private void setListVisible(boolean listVisible) {
        // Exactly one of the list and the no-bookings text is visible at any time.
        if (listVisible) {
            recyclerView.setVisibility(View.VISIBLE);
            tvNoItemBooking.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            tvNoItemBooking.setVisibility(View.VISIBLE);
        }
    }
}
