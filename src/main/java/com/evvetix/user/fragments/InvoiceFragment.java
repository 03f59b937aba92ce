/*
 * Fetches the ended trip for the stored trip id and fills the invoice: payment method, invoice
 * number, distance, duration, total, a trip-type label, a minimum-fare note and the fare rows.
 * loadInvoice sends the request. Its callback hands a complete trip and fare summary to
 * showInvoice, which also decides paymentPending. The Done button reads that flag. When it is set,
 * the button opens the payment screen and sets paymentOpened. onResume sees that flag on return
 * and loads the invoice again, so a charge made there can clear the pending state. Otherwise Done
 * moves on to the host's feedback screen.
 */
package com.evvetix.user.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.PaymentActivity;
import com.evvetix.user.R;
import com.evvetix.user.adapter.InvoiceAdapter;
import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.components.MyFontTextViewMedium;
import com.evvetix.user.models.datamodels.FareSummary;
import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.models.responsemodels.TripDetailResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Invoice of the trip that just ended (the stored trip id): payment, distance, time, fare rows and
 * total. Its button leads on to the feedback screen.
 */
public class InvoiceFragment extends BaseFragment {
    private ImageView paymentImage;
    private TextView paymentWithView, invoiceNumberView, distanceView, tripTimeView, totalView, totalTextView;
    private MyFontTextViewMedium tripTypeView;
    private MyFontTextView minFareView;
    private RecyclerView invoiceList;
    /** A card trip whose charge failed: the payment screen comes before the feedback. */
    private boolean paymentPending;
    /**
     * This is set only when the payment screen is launched from here. onResume uses it to tell
     * that return apart from any other resume.
     */
    private boolean paymentOpened;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_invoice, container, false);
        paymentImage = view.findViewById(R.id.ivPaymentImage);
        paymentWithView = view.findViewById(R.id.tvPaymentWith);
        invoiceNumberView = view.findViewById(R.id.tvInvoiceNumber);
        tripTypeView = view.findViewById(R.id.tvInvoiceTripType);
        minFareView = view.findViewById(R.id.tvInvoiceMinFareApplied);
        distanceView = view.findViewById(R.id.tvInvoiceDistance);
        tripTimeView = view.findViewById(R.id.tvInvoiceTripTime);
        invoiceList = view.findViewById(R.id.rcvInvoice);
        invoiceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The fare rows scroll with the rest of the invoice instead of scrolling inside their own
        // area.
        invoiceList.setNestedScrollingEnabled(false);
        totalView = view.findViewById(R.id.tvInvoiceTotal);
        totalTextView = view.findViewById(R.id.tvTotalText);
        // The total row shows once the invoice is loaded.
        totalView.setVisibility(View.GONE);
        totalTextView.setVisibility(View.GONE);
        // The trip-type label stays hidden unless showInvoice finds a type to name. The
        // minimum-fare note is never hidden here, so it keeps whatever visibility the layout gives
        // it.
        tripTypeView.setVisibility(View.GONE);
        MyFontButton doneButton = view.findViewById(R.id.btnInvoiceDone);
        doneButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setToolbarTitle(getString(R.string.text_invoice));
        // Each load shows a blocking loading dialog. Every path of the callback hides it again.
        loadInvoice();
    }

    @Override
    public void onClick(View v) {
        // paymentPending is false until an invoice has loaded, so tapping Done before then goes
        // straight to feedback.
        if (v.getId() == R.id.btnInvoiceDone && paymentPending) {
            // A new default card is charged what is owed; the invoice reloads on return.
            paymentOpened = true;
            startActivity(new Intent(activity, PaymentActivity.class).putExtra("is_from_invoice", true));
        } else if (v.getId() == R.id.btnInvoiceDone) {
            activity.showFeedback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so exactly one reload follows each visit to the
        // payment screen.
        if (paymentOpened) {
            paymentOpened = false;
            loadInvoice();
        }
    }

    private void loadInvoice() {
        DialogUtils.showLoading(activity, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", activity.sessionPrefs.getUserId());
            jsonObject.put("token", activity.sessionPrefs.getToken());
            // The invoice always belongs to the trip id held in the session, not to an id passed
            // to this fragment.
            jsonObject.put("trip_id", activity.sessionPrefs.getTripId());
            ApiClient.getClient().create(ApiService.class).getTripDetail(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<TripDetailResponse>() {
                        @Override
                        public void onResponse(Call<TripDetailResponse> call, Response<TripDetailResponse> response) {
                            // The dialog is hidden before the isAdded check, so it is closed even
                            // when the fragment is already gone.
                            DialogUtils.hideLoading();
                            if (!isAdded()) {
                                return;
                            }
                            // A response the validator rejects, or one with no body, shows nothing
                            // further here. Only the loading dialog is closed.
                            if (ResponseValidator.getInstance().isValid(response) && response.body() != null) {
                                if (response.body().isSuccess() && response.body().getTrip() != null
                                        && response.body().getFareSummary() != null) {
                                    // Opened after a restart, the app comes here without the trip
                                    // screen: the feedback screen reads this trip and its driver.
                                    ResponseValidator.getInstance().checkResponse(response.body());
                                    showInvoice(response.body().getTrip(), response.body().getFareSummary());
                                } else {
                                    // This also runs when the server reports success but leaves
                                    // out the trip or the fare summary.
                                    DialogUtils.showError(response.body().getErrorMessage(), activity);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<TripDetailResponse> call, Throwable t) {
                            LogUtils.logThrowable(InvoiceFragment.class.getSimpleName(), t);
                            // A network failure is only logged. The invoice stays empty and the
                            // total row stays hidden.
                            DialogUtils.hideLoading();
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(InvoiceFragment.class.getSimpleName(), e);
            DialogUtils.hideLoading();
        }
    }

    private void showInvoice(Trip trip, FareSummary fareSummary) {
        // This one formatter, chosen by the trip's currency code, formats the minimum fare, the
        // total and the fare rows, so all amounts match.
        NumberFormat currencyFormat = activity.currencyHelper.getCurrencyFormat(trip.getCurrencyCode());
        String unit = DialogUtils.getUnitLabel(activity, trip.getUnit());

        // The minimum-fare note shows only for a normal trip charged the minimum fare.
        if (trip.getMinFareFlag() == 1 && trip.getTripType() == 0) {
            minFareView.setVisibility(View.VISIBLE);
            minFareView.setText(getString(R.string.start_min_fare) + " " + currencyFormat.format(fareSummary.getMinFare())
                    + " " + getString(R.string.text_applied));
        }

        // Example: payment type 0 with isPaid 0 gives pending, and Done opens the payment screen.
        // A cash trip (type 1) is never pending, whatever isPaid says. paymentPending is
        // recomputed on every load, so a reload after a successful charge clears it.
        paymentPending = trip.getPaymentType() != 1 && trip.getIsPaid() == 0;
        // Payment type 1 is cash; every other value is card.
        if (trip.getPaymentType() == 1) {
            paymentImage.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.cash));
            paymentWithView.setText(getString(R.string.text_payment_with_cash));
        } else {
            paymentImage.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.card));
            paymentWithView.setText(getString(paymentPending ? R.string.text_payment_pending : R.string.text_payment_with_card));
        }

        invoiceNumberView.setText(trip.getInvoiceNumber());
        // Distance and duration use the validator's shared number format. Only the distance
        // carries the trip's own unit label.
        distanceView.setText(ResponseValidator.getInstance().numberFormat.format(trip.getDistance()) + " " + unit);
        tripTimeView.setText(ResponseValidator.getInstance().numberFormat.format(trip.getDurationMinutes())
                + " " + getString(R.string.text_unit_mins));
        totalView.setText(currencyFormat.format(trip.getTotalFare()));
        totalView.setVisibility(View.VISIBLE);
        totalTextView.setVisibility(View.VISIBLE);

        // Types 11, 12 and 13 each pick their own label. Any other type gets the fixed-price label
        // only when the trip says it is fixed price. Otherwise the label stays hidden.
        switch (trip.getTripType()) {
            case 11:
                showTripType(getString(R.string.text_airport_trip));
                break;
            case 12:
                showTripType(getString(R.string.text_zone_trip));
                break;
            case 13:
                showTripType(getString(R.string.text_city_trip));
                break;
            default:
                if (trip.isFixedPrice()) {
                    showTripType(getString(R.string.text_fixed_price));
                }
                break;
        }

        // The validator builds the rows from the trip and the fare summary. Each load sets a new
        // adapter, replacing any earlier rows.
        invoiceList.setAdapter(new InvoiceAdapter(ResponseValidator.getInstance()
                .createInvoiceItems(activity, trip, fareSummary, currencyFormat)));
    }

    /**
     * This shows the label and sets its text. Nothing here ever hides it again.
     */
    private void showTripType(String label) {
        tripTypeView.setVisibility(View.VISIBLE);
        tripTypeView.setText(label);
    }
}
