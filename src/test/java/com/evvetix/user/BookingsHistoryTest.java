/*
 * Covers the bookings list, the trip history and the history detail screens against the
 * replacement server. Trips are created through the app's own ApiService with the stored session,
 * or driven to completion through the server's control calls in drivenTrip(). Each screen is then
 * started directly, and its rows, dialogs and toasts are checked. Checks that depend on the clock
 * set Robolectric's SystemClock to real time and format with the server's or the default time
 * zone. The last test prepares dialogs and screens, then expects each failing call to be reported
 * to the user.
 */
package com.evvetix.user;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.server.Store;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.PreferenceHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Bookings, trip history, trip history detail. */
public class BookingsHistoryTest extends AppTestCase {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    @Test
    public void bookingsListedAndCancelledWithReason() throws Exception {
        signIn();
        // Now rounded down to a whole minute, then one day ahead. For example, 10:07:42 becomes
        // 10:07:00 tomorrow, so the h:mm time on the row matches exactly.
        long soon = System.currentTimeMillis() / 60_000 * 60_000 + DAY;
        // The later booking is created first, so row 0 being Union Square shows that the list is
        // ordered by start time, not by creation.
        String later = createTrip("Ferry Building", soon + DAY);
        String first = createTrip("Union Square", soon);
        BookingActivity screen = start(BookingActivity.class);
        RecyclerView list = screen.findViewById(R.id.rcvBooking);
        waitUntil("two bookings", () -> list.getChildCount() == 2);
        // The ongoing-trip card is hidden because only scheduled bookings exist.
        assertEquals(View.GONE, screen.findViewById(R.id.cvOngoingTrip).getVisibility());
        View row = list.getChildAt(0);
        assertEquals("Union Square", text(row, R.id.tvBookingAddress));
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.US);
        // Both formatters use the server's time zone, the zone the row's date and time are
        // expected in.
        time.setTimeZone(TimeZone.getTimeZone(server.store().settings.timeZone));
        month.setTimeZone(time.getTimeZone());
        assertEquals(time.format(soon), text(row, R.id.tvBookingTime));
        // The day carries an English ordinal suffix, e.g. 3rd or 21st, followed by month and year.
        assertTrue(text(row, R.id.tvBookingDate).matches("\\d{1,2}(st|nd|rd|th) " + month.format(soon)));

        // No reason chosen: toast, the dialog stays. "Other" sends the typed text.
        touchRow(list, 0);
        // The reason dialog opened by the touch is read as the newest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnIamSure).performClick();
        // With no reason chosen, the app shows a toast and sends nothing, so the dialog stays
        // open.
        assertEquals(screen.getString(R.string.msg_plz_give_valid_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.rbReasonOther).performClick();
        ((TextView) dialog.findViewById(R.id.etOtherReason)).setText("Plans changed");
        dialog.findViewById(R.id.btnIamSure).performClick();
        Store.Trip cancelled = server.store().trip(first);
        // Both the server's flag and the list shrinking to one row must hold; the row left is the
        // later booking.
        waitUntil("the booking cancelled", () -> cancelled.cancelled && list.getChildCount() == 1);
        assertEquals("Plans changed", cancelled.cancelReason);
        assertFalse(dialog.isShowing());
        assertEquals("Ferry Building", text(list.getChildAt(0), R.id.tvBookingAddress));

        // Refused by the server (cancelled elsewhere): the error is shown, the row stays.
        server.store().trip(later).cancelled = true;
        // Past GestureDetector's double-tap window of the last tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Row 0 is now the later booking, which was just marked cancelled in the store, so the
        // server refuses the app's cancel.
        touchRow(list, 0);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rbReasonTwo).performClick();
        dialog.findViewById(R.id.btnIamSure).performClick();
        waitUntil("the refusal", () -> alertMessage() != null);
        assertEquals("This trip can no longer be cancelled", alertMessage());
        // The refusal text appears in a message dialog, and the adapter still holds the one
        // booking.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void ongoingTripCardLeadsBackToTheTrip() throws Exception {
        signIn();
        createTrip("Union Square", System.currentTimeMillis() + DAY);
        // bookTrip(1) creates a current trip that is still searching, next to a scheduled booking
        // for tomorrow.
        String current = bookTrip(1);
        loadTripStatus(); // still searching: no card
        BookingActivity searching = start(BookingActivity.class);
        assertEquals(View.GONE, searching.findViewById(R.id.cvOngoingTrip).getVisibility());

        // After the accept and the status change, the status is loaded again so AppSession holds
        // the accepted trip.
        server.acceptTrip(current, "p1");
        server.setStatus(current, 2);
        loadTripStatus();
        BookingActivity screen = start(BookingActivity.class);
        // The card shows the current trip's source address and the driver-started text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cvOngoingTrip).getVisibility());
        assertEquals("City Hall", text(screen.getWindow().getDecorView(), R.id.tvOngoingTripAddress));
        assertEquals(screen.getString(R.string.text_driver_started), text(screen.getWindow().getDecorView(), R.id.tvOngoingTripStatus));
        tap(screen, R.id.cvOngoingTrip);
        // Tapping the card finishes the bookings screen, leading back to the trip.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tripHistoryFilteredByDateAndReset() throws Exception {
        signIn();
        String tripId = drivenTrip(server);
        // Robolectric's clock (android.text.format.DateUtils "today") starts in 1970; the app's own
        // code and the server use the real clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TripHistoryActivity screen = start(TripHistoryActivity.class);
        RecyclerView list = screen.findViewById(R.id.history_recycler_view);
        // Two children: a date header, then one trip row.
        waitUntil("the history", () -> list.getChildCount() == 2);
        assertEquals(screen.getString(R.string.text_today), text(list.getChildAt(0), R.id.tvHistoryDate));
        View row = list.getChildAt(1);
        Store.Trip trip = server.store().trip(tripId);
        assertTrue(text(row, R.id.tvHistoryTripNumber).endsWith(trip.tripNumber));
        assertEquals("City Hall", text(row, R.id.tvHistorySource));
        // The fare is checked with two decimals, e.g. a total of 12.5 must appear as 12.50.
        assertTrue(text(row, R.id.tvHistoryFare).contains(String.format(Locale.US, "%.2f", trip.total)));

        // Search needs both dates.
        tap(screen, R.id.ivSearchHistory);
        assertEquals(screen.getString(R.string.msg_plz_select_valid_date), ShadowToast.getTextOfLatestToast());
        // From is set three days back and To one day back, so the range ends before today and
        // today's trip falls outside it.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        pickDate(screen, R.id.rlFromDate, day);
        tap(screen, R.id.ivSearchHistory);
        assertEquals(screen.getString(R.string.msg_plz_select_to_date), ShadowToast.getTextOfLatestToast());
        day.add(Calendar.DATE, 2);
        pickDate(screen, R.id.rlToDate, day);
        // Calendar.MONTH is 0-based, hence the +1. Month and day are shown without padding, e.g. 3
        // and 9, not 03 and 09.
        assertEquals(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH),
                text(screen.getWindow().getDecorView(), R.id.tvToDate));
        tap(screen, R.id.ivSearchHistory);
        waitUntil("no trips before today", () -> screen.findViewById(R.id.tvNoItemHistory).getVisibility() == View.VISIBLE);

        // The toolbar icon clears the filter and reloads the full history, and the From label goes
        // back to its placeholder text.
        tap(screen, R.id.ivToolbarIcon);
        waitUntil("the history again", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals(screen.getString(R.string.text_from), text(screen.getWindow().getDecorView(), R.id.tvFromDate));

        // The click on the trip row starts the detail screen; its queued intent is read instead of
        // starting it.
        list.getChildAt(1).performClick();
        Intent detail = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(TripHistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(tripId, detail.getStringExtra("trip_id"));
        // The unit extra is passed as 1, the same value
        // tripDetailShowsRouteFareDriverInvoiceAndRates starts the detail screen with.
        assertEquals(1, detail.getIntExtra("unit", -1));
    }

    /** Trips are grouped under the day the user's clock shows, not the day of the server's UTC time. */
    @Test
    public void historyGroupsTripsByTheLocalDay() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // The default zone is Los Angeles only for this test, so the local day differs from UTC in
        // the evening. The finally block restores it for other tests in the same JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            signIn();
            Store.Trip evening = server.store().trip(drivenTrip(server));
            evening.isTripActive = 0; // rated: no longer the current trip
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            yesterday.set(Calendar.HOUR_OF_DAY, 23); // 23:00 in Los Angeles is the next day in UTC
            yesterday.set(Calendar.MINUTE, 0);
            // 23:00 yesterday local time is 06:00 or 07:00 UTC today, depending on daylight time,
            // so grouping by the UTC day would put it under today.
            evening.createdAt = yesterday.getTimeInMillis();
            String today = drivenTrip(server);
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            TripHistoryActivity screen = start(TripHistoryActivity.class);
            RecyclerView list = screen.findViewById(R.id.history_recycler_view);
            // Waits until every adapter item has a child view, because the child count is checked
            // next.
            waitUntil("the history", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
            // Four children: today's header and trip, then yesterday's header and the evening
            // trip.
            assertEquals(4, list.getChildCount());
            assertEquals(screen.getString(R.string.text_today), text(list.getChildAt(0), R.id.tvHistoryDate));
            assertTrue(text(list.getChildAt(1), R.id.tvHistoryTripNumber).endsWith(server.store().trip(today).tripNumber));
            assertEquals(screen.getString(R.string.text_yesterday), text(list.getChildAt(2), R.id.tvHistoryDate));
            // The evening trip's time is shown in the local zone as 11:00 PM.
            assertEquals("11:00 PM", text(list.getChildAt(3), R.id.tvHistoryTime));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void tripDetailShowsRouteFareDriverInvoiceAndRates() throws Exception {
        signIn();
        String tripId = drivenTrip(server);
        Store.Trip trip = server.store().trip(tripId);
        String total = String.format(Locale.US, "%.2f", trip.total);
        // The same extras the history list puts on the detail intent.
        Intent intent = new Intent().putExtra("trip_id", tripId).putExtra("unit", 1);
        TripHistoryDetailActivity screen = start(TripHistoryDetailActivity.class, intent);
        View root = screen.getWindow().getDecorView();
        // Waits on the driver name, which is filled in from the detail call's answer.
        waitUntil("the trip detail", () -> text(root, R.id.tvHistoryDetailDriverName).equals("Daniel Reyes"));
        assertTrue(text(root, R.id.tvHistoryDetailCost).contains(total));
        assertEquals("City Hall", text(root, R.id.tvFareSrc));
        assertEquals("Pier 39", text(root, R.id.tvFareDest));
        assertTrue(text(root, R.id.tvHistoryDetailDistance).endsWith(screen.getString(R.string.text_unit_km)));
        assertEquals(screen.getString(R.string.text_today), text(root, R.id.tvHistoryDetailDate));
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitUntil("the map", () -> map[0] != null);
        // Two markers for the ends of the route, and the first polyline has as many points as the
        // server holds for the trip.
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(trip.points.size(), map[0].getPolylines().get(0).getPoints().size());

        // Invoice from the toolbar label.
        tap(screen, R.id.tvToolbarRightText);
        // The invoice opened from the toolbar label is the newest dialog; its number and total
        // must match the server's trip.
        Dialog invoice = ShadowDialog.getLatestDialog();
        assertEquals(trip.invoiceNumber, text(invoice.getWindow().getDecorView(), R.id.tvInvoiceNumber));
        assertTrue(text(invoice.getWindow().getDecorView(), R.id.tvInvoiceTotal).contains(total));
        invoice.dismiss();

        // Full screen hides the details and brings them back.
        tap(screen, R.id.ivFullScreen);
        // Full screen hides the details section, and a second tap shows the route section again.
        assertEquals(View.GONE, screen.findViewById(R.id.llDetails).getVisibility());
        tap(screen, R.id.ivFullScreen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llFromAndTo).getVisibility());

        // Rating: none given is refused in the app; four stars reach the server and hide the row.
        tap(screen, R.id.llHistoryRate);
        Dialog rate = ShadowDialog.getLatestDialog();
        // Submitting with zero stars is stopped in the app with a toast.
        rate.findViewById(R.id.btnDialogSubmitFeedback).performClick();
        assertEquals(screen.getString(R.string.msg_give_ratting), ShadowToast.getTextOfLatestToast());
        ((RatingBar) rate.findViewById(R.id.feedbackDialogRatingBar)).setRating(4);
        ((TextView) rate.findViewById(R.id.etDialogComment)).setText("Smooth ride");
        rate.findViewById(R.id.btnDialogSubmitFeedback).performClick();
        // The rate row hides only after the server answers. The same Store.Trip object is then
        // read for the stored rating and comment.
        waitUntil("the rating", () -> screen.findViewById(R.id.llHistoryRate).getVisibility() == View.GONE);
        assertEquals(4.0, trip.rating, 0);
        assertEquals("Smooth ride", trip.review);
        assertEquals(screen.getString(R.string.text_succesfully_rated), ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isShowing());
    }

    /** Failed booking, history and rating calls tell the user. */
    @Test
    public void failedCallsAreTold() throws Exception {
        signIn();
        createTrip("Union Square", System.currentTimeMillis() + DAY);
        String tripId = drivenTrip(server);
        BookingActivity bookings = start(BookingActivity.class);
        // The reason dialog, detail screen and rate dialog are all set up while calls still
        // succeed, so only the final actions run after offline().
        touchRow(bookings.findViewById(R.id.rcvBooking), 0);
        Dialog reason = ShadowDialog.getLatestDialog();
        reason.findViewById(R.id.rbReasonTwo).performClick();
        TripHistoryDetailActivity detail = start(TripHistoryDetailActivity.class, new Intent().putExtra("trip_id", tripId));
        waitUntil("the trip detail", () -> text(detail.getWindow().getDecorView(), R.id.tvHistoryDetailDriverName).length() > 0);
        tap(detail, R.id.llHistoryRate);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.feedbackDialogRatingBar)).setRating(4);

        RegressionTest.offline();
        // Each line names the call expected to fail and the action that sends it; the two dialog
        // buttons are pressed with the choices made above.
        SignInTest.failsAndTells("cancel_trip", () -> reason.findViewById(R.id.btnIamSure).performClick());
        SignInTest.failsAndTells("give_rating", () -> rate.findViewById(R.id.btnDialogSubmitFeedback).performClick());
        SignInTest.failsAndTells("get_bookings", () -> start(BookingActivity.class));
        SignInTest.failsAndTells("get_trip_history", () -> start(TripHistoryActivity.class));
        SignInTest.failsAndTells("get_trip_detail", () -> start(TripHistoryDetailActivity.class, new Intent().putExtra("trip_id", tripId)));
    }

    // ---- helpers ----

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void pickDate(TripHistoryActivity screen, int row, Calendar day) {
        // Tapping the row opens a date picker, which is taken as the newest dialog.
        tap(screen, row);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming with the positive button and then idling runs the picker's listener, which
        // fills the date label.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A booking through the app's ApiService.createTrip, as MapFragment's schedule dialog sends it. */
    private static String createTrip(String source, long startTime) throws Exception {
        // A scheduled booking body: is_schedule_trip 1, start_time in milliseconds, cash, and no
        // destination.
        JSONObject body = session().put("latitude", 37.7793).put("longitude", -122.4193).put("source_address", source)
                .put("payment_type", 1).put("is_schedule_trip", 1).put("start_time", startTime)
                .put("car_make", "Toyota").put("car_model", "Corolla").put("car_year", "2019");
        String tripId = api().createTrip(ApiClient.toRequestBody(body)).execute().body().getTripId();
        // A missing trip id fails here, before a test uses it.
        assertNotNull(tripId);
        return tripId;
    }

    /** A trip driven to its end through the server's control API (cash, driver p1). */
    static String drivenTrip(com.evvetix.server.ReplacementServer server) throws Exception {
        // Booked by the signed-in user, accepted by driver p1, and given statuses 2, 4 and 6 in
        // that order. It then gets three route points from pickup to drop-off and is completed.
        String tripId = bookTrip(1);
        server.acceptTrip(tripId, "p1");
        server.setStatus(tripId, 2);
        server.setStatus(tripId, 4);
        server.setStatus(tripId, 6);
        server.pushLocation(tripId, 37.7793, -122.4193, 0);
        server.pushLocation(tripId, 37.7840, -122.4130, 0);
        server.pushLocation(tripId, 37.8087, -122.4098, 0);
        server.completeTrip(tripId);
        return tripId;
    }

    /** get_trip_status into AppSession, as the main screen does. */
    private static void loadTripStatus() throws Exception {
        // checkResponse on the parsed answer stores the trip state that the bookings screen reads
        // for its ongoing card; a false result fails the test.
        assertTrue(ResponseValidator.getInstance().checkResponse(
                api().getTripStatus(ApiClient.toRequestBody(session())).execute().body()));
    }

    private static JSONObject session() throws Exception {
        // Reads the user id and token that signIn() stored, so signIn() must run first.
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        return new JSONObject().put("user_id", prefs.getUserId()).put("token", prefs.getToken());
    }

    private static ApiService api() {
        return ApiClient.getClient().create(ApiService.class);
    }
}
