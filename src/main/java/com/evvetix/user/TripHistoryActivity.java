/*
 * Shows the user's trip history as a list grouped by day, optionally limited to a from/to date
 * range. onCreate wires the views and requests every trip by sending empty dates, the refresh icon
 * does the same, and the search icon sends the two picked dates once both are set. Each successful
 * reply is sorted newest first and expanded by buildDisplayList into one header Trip per local day
 * followed by that day's trips, with header indexes kept in headerPositions for the adapter. The
 * shared calendar field carries the to date from the to picker's callback to the from picker,
 * which uses it as an upper bound; the from callback borrows the calendar and then restores it.
 */
package com.evvetix.user;

import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.adapter.TripHistoryAdapter;
import com.evvetix.user.components.MyTitleFontTextView;
import com.evvetix.user.interfaces.ConnectivityListener;
import com.evvetix.user.interfaces.ForegroundListener;
import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.models.responses.TripHistoryResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.FileHelper;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryActivity extends BaseActivity {
    /**
     * Created on the first successful reply and reused after that; later replies only notify it,
     * so it must keep seeing the same displayList and headerPositions instances.
     */
    private TripHistoryAdapter tripAdapter;
    /**
     * Trips from the last valid reply, sorted in place by buildDisplayList.
     */
    private ArrayList<Trip> fetchedTrips;
    /**
     * The adapter's rows: header Trips mixed with real trips. buildDisplayList clears and refills
     * this same instance, which is what lets notifyDataSetChanged show new data.
     */
    private ArrayList<Trip> displayList;
    /**
     * Distinct local days in the order first met after sorting, so newest day first.
     */
    private ArrayList<Date> uniqueDates;
    /**
     * Ordered indexes into displayList that hold header rows, shared with the adapter.
     */
    private TreeSet<Integer> headerPositions;
    private TextView fromDateView;
    private TextView toDateView;
    private RecyclerView historyRecyclerView;
    private MyTitleFontTextView noItemText;
    /**
     * Holds the chosen to date after onToDateSet, or the current time at start and after a reset;
     * the from picker reads it as its max date.
     */
    private Calendar calendar;
    /**
     * Today's date at creation; both pickers always open on it, whatever was picked before.
     */
    private int initialDay;
    private int initialMonth;
    private int initialYear;
    /**
     * Built from picker values with the month shifted by one, because DatePicker months start at
     * zero; fields are not zero padded.
     */
    private String selectedDate;
    private boolean fromDateSelected;
    private boolean toDateSelected;
    /**
     * Start of the from day in device time, used as the to picker's min date; it is read only when
     * fromDateSelected is true.
     */
    private long fromDateMillis;
    private DatePickerDialog.OnDateSetListener fromDateListener;
    private DatePickerDialog.OnDateSetListener toDateListener;
    public FileHelper fileHelper;

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Shows the internet dialog when the connection drops and hides it when it returns.
        if (connected) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectivityListener((ConnectivityListener) this);
        setForegroundListener((ForegroundListener) this);
    }

    @Override
    public void goBack() {
        onBackPressed();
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
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the left/right slide pair when this screen is left.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // Only the two date rows and the search icon are routed; other ids fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.rlFromDate:
                showFromDatePicker();
                break;

            case R.id.rlToDate:
                showToDatePicker();
                break;

            case R.id.ivSearchHistory:
                searchTrips();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);
        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_trip_history));
        // The refresh icon clears both date labels and reloads the unfiltered history.
        setToolbarIcon(new BitmapDrawable(getResources(), DialogUtils.loadBitmap(this, R.drawable.refresh)), view -> resetFilters(view));
        fileHelper = new FileHelper(this);

        noItemText = findViewById(R.id.tvNoItemHistory);
        ImageView searchTrips = findViewById(R.id.ivSearchHistory);
        searchTrips.setOnClickListener(this);
        fromDateView = findViewById(R.id.tvFromDate);
        toDateView = findViewById(R.id.tvToDate);

        LinearLayout fromDateLayout = findViewById(R.id.rlFromDate);
        LinearLayout toDateLayout = findViewById(R.id.rlToDate);
        fromDateLayout.setOnClickListener(this);
        toDateLayout.setOnClickListener(this);

        historyRecyclerView = findViewById(R.id.history_recycler_view);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        fetchedTrips = new ArrayList<>();
        displayList = new ArrayList<>();
        headerPositions = new TreeSet<>();
        uniqueDates = new ArrayList<>();

        calendar = Calendar.getInstance();
        initialDay = calendar.get(Calendar.DAY_OF_MONTH);
        initialMonth = calendar.get(Calendar.MONTH);
        initialYear = calendar.get(Calendar.YEAR);

        fromDateListener = (datePicker, year, month, day) -> onFromDateSet(datePicker, year, month, day);

        toDateListener = (datePicker, year, month, day) -> onToDateSet(datePicker, year, month, day);
        // Empty start and end dates ask for the whole history.
        fetchTrips("", "");
    }

    @Override
    protected boolean validate() {
        return false;
    }

    private void resetFilters(View view) {
        fromDateView.setText(getResources().getString(R.string.text_from));
        toDateView.setText(getResources().getString(R.string.text_to));
        // Setting calendar back to now makes the current time the from picker's cap again.
        calendar.setTimeInMillis(System.currentTimeMillis());
        fromDateMillis = 0;
        fetchTrips("", "");
    }

    private void searchTrips() {
        // A date counts as picked only once its label no longer equals the placeholder text. Both
        // unset shows the generic message, only from unset shows the from message, and only to
        // unset shows the to message.
        if (TextUtils.equals(fromDateView.getText().toString(), getResources().getString(R.string.text_from)) ||
                TextUtils.equals(toDateView.getText().toString(), getResources().getString(R.string.text_to))) {

            if (TextUtils.equals(fromDateView.getText().toString(), getResources().getString(R.string.text_from)) &&
                    TextUtils.equals(toDateView.getText().toString(), getResources().getString(R.string.text_to))) {

                DialogUtils.showToast(getResources().getString(R.string.msg_plz_select_valid_date), this);
            } else if (TextUtils.equals(fromDateView.getText().toString(), getResources().getString(R.string.text_from))) {

                DialogUtils.showToast(getResources().getString(R.string.msg_plz_select_from_date), this);
            } else {

                DialogUtils.showToast(getResources().getString(R.string.msg_plz_select_to_date), this);
            }
        } else {
            // The label texts are sent as they stand, in the unpadded year-month-day form written
            // by the pickers.
            fetchTrips(fromDateView.getText().toString(), toDateView.getText().toString());
        }
    }

    private void onFromDateSet(DatePicker datePicker, int year, int month, int day) {
        selectedDate = (year + "-" + (month + 1) + "-" + day);
        fromDateView.setText(selectedDate);

        // Saves the calendar's current time (the to date or now) before the calendar is reused to
        // compute the from date.
        long toDateMillis = calendar.getTimeInMillis();
        // clear() zeroes the time fields, so fromDateMillis is local midnight; without it the
        // current time of day would stay in the value.
        calendar.clear();
        calendar.set(year, month, day);

        fromDateMillis = calendar.getTimeInMillis();
        // calendar goes back to the to date (or now), the from picker's cap.
        calendar.setTimeInMillis(toDateMillis);

        fromDateSelected = true;
    }

    private void onToDateSet(DatePicker datePicker, int year, int month, int day) {
        selectedDate = (year + "-" + (month + 1) + "-" + day);
        toDateView.setText(selectedDate);

        // calendar now holds the chosen to date. The from picker reads it as its upper bound, until
        // a later to date or a reset overwrites it.
        calendar.clear();
        calendar.set(year, month, day);
        toDateSelected = true;
    }

    private void fetchTrips(String fromDate, String toDate) {
        // Shown before the request; hidden in onFailure, or in onResponse once a non-null body has
        // been handled.
        DialogUtils.showProgressDialog(TripHistoryActivity.this, getResources().getString(R.string.msg_waiting_for_history), false, null);
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());

            jsonObject.put("token", sessionPrefs.getSessionToken());
            // On a key not yet present, accumulate stores the value like put, so start_date and
            // end_date go out as plain strings.
            jsonObject.accumulate("start_date", fromDate);
            jsonObject.accumulate("end_date", toDate);

            Call<TripHistoryResponse> call = ApiClient.getClient().create(ApiService.class).getTripHistory(ApiClient.toRequestBody(jsonObject));
            call.enqueue(new Callback<TripHistoryResponse>() {
                @Override
                public void onResponse(Call<TripHistoryResponse> call, Response<TripHistoryResponse> response) {
                    if (contentParser.isValid(response)) {
                        // A valid reply always drops the old trips. When isSuccess is false,
                        // hasTrips stays false and the empty state is shown.
                        fetchedTrips.clear();

                        if (response.body() != null) {
                            boolean hasTrips = false;

                            if (response.body().isSuccess()) {
                                fetchedTrips.clear();

                                fetchedTrips.addAll(response.body().getTrips());

                                // Returns the same displayList instance the adapter already holds.
                                displayList = buildDisplayList(fetchedTrips);

                                if (tripAdapter == null) {
                                    tripAdapter = new TripHistoryAdapter(TripHistoryActivity.this, displayList, headerPositions);
                                    historyRecyclerView.setAdapter(tripAdapter);
                                } else {
                                    tripAdapter.notifyDataSetChanged();
                                }

                                // The empty state follows the raw trip count, not the number of
                                // rows.
                                if (fetchedTrips.size() > 0) {
                                    hasTrips = true;
                                }
                            }

                            // Covers the unsuccessful case too, since buildDisplayList runs only
                            // on success.
                            updateEmptyState(hasTrips);
                            DialogUtils.hideProgressDialog();
                        }
                    }
                }

                @Override
                public void onFailure(Call<TripHistoryResponse> call, Throwable t) {
                    LogUtils.logThrowable(TripHistoryActivity.class.getSimpleName(), t);
                    DialogUtils.hideProgressDialog();
                    // Any transport failure gets the same generic message; the throwable is only
                    // logged.
                    DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), TripHistoryActivity.this);
                }
            });
        } catch (JSONException e) {
            // If the body cannot be built, the error is logged and no request is sent.
            LogUtils.logException("TripHistoryActivity", e);
        }
    }

    /**
     * Example: two trips on an older day and one on a newer day give [header newer, its trip,
     * header older, trip, trip] and headerPositions {0, 2}. Each day scans every trip, so cost
     * grows with days times trips, and trips within a day keep the sorted newest-first order.
     */
    private ArrayList<Trip> buildDisplayList(ArrayList<Trip> fetchedTrips) {
        displayList.clear();
        uniqueDates.clear();
        headerPositions.clear();

        // A trip date that cannot be parsed ends the build, leaving the rows added before it.
        try {
            SimpleDateFormat sdf = contentParser.dateFormat;
            Calendar dateCal = Calendar.getInstance();

            // Sort the trips according to date
            Collections.sort(fetchedTrips, (o1, o2) -> compareTrips(o1, o2));

            // The HashSet removes repeat days while uniqueDates keeps their first-seen order.
            HashSet<Date> uniqueDateHashSet = new HashSet<>();
            for (int i = 0; i < fetchedTrips.size(); i++) {
                // Grouping uses each trip's local day while sorting uses serverTimeFormat. Trips whose
                // dates parse to the same Date here share one header, and headers appear in the
                // order their first trip reached after sorting.
                Date day = localDay(sdf, fetchedTrips.get(i).getDate());
                if (uniqueDateHashSet.add(day)) {
                    uniqueDates.add(day);
                }
            }

            // Each date gets a header row followed by the trips of that date
            for (int i = 0; i < uniqueDates.size(); i++) {
                dateCal.setTime(uniqueDates.get(i));

                // A header is a bare Trip with only its date set; the adapter tells it apart by
                // its index in headerPositions.
                Trip trip = new Trip();
                // The header date is the local day start written back in the server format.
                trip.setDate(contentParser.serverTimeFormat.format(uniqueDates.get(i)));
                displayList.add(trip);
                headerPositions.add(displayList.size() - 1);

                for (int j = 0; j < fetchedTrips.size(); j++) {
                    Calendar tripCal = Calendar.getInstance();
                    tripCal.setTime(localDay(sdf, fetchedTrips.get(j).getDate()));
                    // Day Dates come from localDay, so equal compareTo means the same local day.
                    if (dateCal.getTime().compareTo(tripCal.getTime()) == 0) {
                        displayList.add(fetchedTrips.get(j));
                    }
                }
            }
        } catch (ParseException e) {
            LogUtils.logException(TripHistoryActivity.class.getSimpleName(), e);
        }

        // With a parse error part way through, this reflects only the rows built so far.
        updateEmptyState(!displayList.isEmpty());

        return displayList;
    }

    /** The start of the day, on this device's clock, of a server (UTC) time. */
    private Date localDay(SimpleDateFormat dayFormat, String serverTime) throws ParseException {
        // Formatting with dayFormat and parsing the text back keeps only the fields in its
        // pattern, so two times on the same local day give equal Dates.
        return dayFormat.parse(dayFormat.format(contentParser.serverTimeFormat.parse(serverTime)));
    }

    private int compareTrips(Trip first, Trip second) {
        String date1 = first.getDate(), date2 = second.getDate();
        // Passes each trip's raw server date string to compareDates.
        return compareDates(date1, date2);
    }

    private int compareDates(String first, String second) {
        try {
            SimpleDateFormat sdf = contentParser.serverTimeFormat;
            Date secondDate = sdf.parse(second), firstDate = sdf.parse(first);

            // Comparing second to first gives descending order, newest trip first.
            return secondDate.compareTo(firstDate);

        } catch (ParseException e) {
            LogUtils.logException(TripHistoryActivity.class.getSimpleName(), e);
        }
        // If either string fails to parse, the pair counts as equal and keeps its relative order.
        return 0;
    }

    private void updateEmptyState(boolean isNotEmpty) {
        // Shows the list when there is something to show; otherwise shows the empty message.
        if (isNotEmpty) {
            noItemText.setVisibility(View.GONE);
            historyRecyclerView.setVisibility(View.VISIBLE);
        } else {
            noItemText.setVisibility(View.VISIBLE);
            historyRecyclerView.setVisibility(View.GONE);
        }
    }

    private void showFromDatePicker() {
        // Always opens on the creation-day date rather than the last pick.
        DatePickerDialog datePickerDialog = new DatePickerDialog(TripHistoryActivity.this,
                fromDateListener, initialYear, initialMonth, initialDay);

        if (toDateSelected) {
            // calendar holds the to date, or now after resetFilters; the from callback restores
            // it after its own use.
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        } else {
            // Until a to date is picked, the from date may not be later than now.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }

        datePickerDialog.show();
    }

    private void showToDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(TripHistoryActivity.this,
                toDateListener, initialYear, initialMonth, initialDay);

        // The to date is never later than now, and never before the from day once one is picked.
        if (fromDateSelected) {
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.getDatePicker().setMinDate(fromDateMillis);
        } else {
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }

        datePickerDialog.show();
    }
}
