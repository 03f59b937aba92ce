/*
 * Drives booking from the home map against the replacement server. A location is simulated, the
 * splash leads to the home drawer, and the map fragment found by its tag is used to set pickup and
 * destination, choose payment, request, cancel or schedule. Trips the app creates are read back
 * from the server's store through currentTrip(), and the server's control calls (accept, expire)
 * play the driver's side. The search tests move the main looper's clock with idleFor, so they
 * reach the one-minute search limit without real waiting. home and map are set by openMap() or by
 * the test itself, and the helpers read them.
 */
package com.evvetix.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvetix.server.Store;
import com.evvetix.user.components.LoadingDialog;
import com.evvetix.user.components.MapSearchDialog;
import com.evvetix.user.components.OilChangeScheduleDialog;
import com.evvetix.user.fragments.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Booking on the home map. */
public class BookingTest extends AppTestCase {
    /**
     * Set by openMap(), or in the test that uses openHome(). text(), tapMap() and googleMap() need
     * map to have a view.
     */
    private MainDrawerActivity home;
    private MapFragment map;

    /** Jane signs in standing at City Hall and opens the app (the splash opens the home screen). */
    private ActivityController<MainDrawerActivity> openMap() throws Exception {
        signIn();
        // A GPS position at the pickup the tests expect, with 5 m accuracy and the current time,
        // handed to the shadow location manager before the app starts.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7793);
        here.setLongitude(-122.4193);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Only fine location is granted here, while openHome() grants coarse as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity splash = start(SplashScreenActivity.class);
        Intent[] next = new Intent[1];
        // The splash's next intent is built by hand instead of through next(), so the test keeps
        // the ActivityController and can later pause, stop, restart or resume the home screen.
        waitUntil("the home screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        ActivityController<MainDrawerActivity> controller = Robolectric.buildActivity(MainDrawerActivity.class, next[0]).setup();
        home = controller.get();
        // Waiting for the home screen's first message dialog makes sure that call's answer has
        // arrived before the map is used.
        waitUntil("the token call's message", () -> alertMessage() != null);
        waitUntil("the pickup", () -> {
            // The fragment is looked up on every pass because it may be added after the activity
            // starts. A non-empty pickup text shows that the simulated location reached the map.
            map = (MapFragment) home.getSupportFragmentManager().findFragmentByTag("MapFragment");
            return map != null && map.getView() != null && text(R.id.tvMapPickupAddress).length() > 0;
        });
        return controller;
    }

    @Test
    public void requestFromHereToASearchedPlaceUntilADriverAccepts() throws Exception {
        openMap();
        // The pickup has no address, so it shows latitude and longitude with six decimals each.
        assertEquals("37.779300, -122.419300", text(R.id.tvMapPickupAddress));
        waitUntil("the pickup marker", () -> googleMap().getMarkers().size() == 1);
        assertEquals(new LatLng(37.7793, -122.4193), googleMap().getMarkers().get(0).getPosition());

        map.getView().findViewById(R.id.tvMapDestinationAddress).performClick();
        MapSearchDialog search = dialog(MapSearchDialog.class);
        type(search, R.id.etSearchAddress, "ferry");
        ListView results = search.findViewById(R.id.lvSearchResults);
        // The server answers the search for "ferry" with exactly one prediction, and clicking row
        // 0 picks it.
        waitUntil("predictions", () -> results.getAdapter().getCount() == 1);
        results.performItemClick(null, 0, 0);
        waitUntil("the destination", () -> !search.isShowing());
        assertEquals("Ferry Building, San Francisco, CA, USA", text(R.id.tvMapDestinationAddress));
        // Marker 0 is the pickup and marker 1 the destination once one is chosen.
        assertEquals(new LatLng(37.7955, -122.3937), googleMap().getMarkers().get(1).getPosition());

        // The push does not reach the phone: the polling finds the driver.
        waitUntil("the push token", () -> server.store().users.get("u1").deviceToken != null);
        // Cleared only after the wait above. Clearing it earlier would be undone when the app's
        // token arrived.
        server.store().users.get("u1").deviceToken = null;
        tapMap(R.id.btnMapRequest);
        LoadingDialog searching = dialog(LoadingDialog.class);
        // scheduleActive is true while the search runs, and the later tests check it turns false
        // when the search ends.
        assertTrue(home.scheduleActive);
        Store.Trip trip = currentTrip();
        // Payment type 1 is what a request sends while cash is selected; the card test gets 0 once
        // a card is chosen.
        assertEquals("37.7793,-122.4193 37.779300, -122.419300 > 37.7955,-122.3937 Ferry Building, San Francisco, CA, USA; 1",
                trip.pickupLat + "," + trip.pickupLng + " " + trip.sourceAddress + " > " + trip.dropLat + "," + trip.dropLng
                        + " " + trip.destinationAddress + "; " + trip.paymentType);
        // The trip id the app keeps in its session prefs must equal the server's id for the same
        // trip.
        assertEquals(trip.id, home.sessionPrefs.getTripId());

        // Once the server accepts, the home screen adds the trip fragment, and by then the
        // searching dialog must be closed.
        server.acceptTrip(trip.id);
        waitUntil("the trip screen", () -> home.getSupportFragmentManager().findFragmentByTag("tripFragment") != null);
        assertFalse(searching.isShowing());
    }

    @Test
    public void requestNeedsALocation() throws Exception {
        signIn();
        home = openHome();
        waitUntil("the token call's message", () -> alertMessage() != null);
        waitUntil("the map", () -> (map = (MapFragment) home.getSupportFragmentManager().findFragmentByTag("MapFragment")) != null
                && map.getView() != null);
        // No fix within ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // No location was simulated in this test, so the toast appears after the ten seconds pass
        // and again when a request is tried. No trip reaches the server.
        assertEquals(home.getString(R.string.text_location_not_found), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tapMap(R.id.btnMapRequest);
        assertEquals(home.getString(R.string.text_location_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().trips.isEmpty());
    }

    @Test
    public void cardNeedsACardAndAnAddedCardIsChosen() throws Exception {
        openMap();
        RadioButton card = map.getView().findViewById(R.id.rbMapCard);
        // Choosing card with no saved card puts the selection back on cash, shows a toast and
        // opens the add-card screen for a result.
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) map.getView().findViewById(R.id.rbMapCash)).isChecked());
        assertEquals(home.getString(R.string.msg_plz_add_credit_card), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult addCard = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(32, addCard.requestCode);

        // The add-card screen is started from the captured intent, filled in and saved; the test
        // waits until it finishes.
        Activity form = startIntent(addCard.intent);
        type(form, R.id.etCardNumber, "4242 4242 4242 4242");
        type(form, R.id.etCardExpiry, "12/39");
        type(form, R.id.etCardCvv, "123");
        tap(form, R.id.btnSaveCard);
        waitUntil("the card", form::isFinishing);
        // The form's result code and data go back to the home screen with the captured intent, as
        // the system would do when the form finishes.
        shadowOf(home).receiveResult(addCard.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitUntil("card chosen", card::isChecked);

        tapMap(R.id.btnMapRequest);
        dialog(LoadingDialog.class);
        // 0 is the payment type sent for a card request, against 1 for cash in the first test.
        assertEquals(0, currentTrip().paymentType);
    }

    @Test
    public void cardsSavedOnThePaymentScreenCountWhenTheMapResumes() throws Exception {
        ActivityController<MainDrawerActivity> homeController = openMap();
        TripTestCase.settle(); // the first card read (none) is answered before the card is added
        card("c1", "4242", 1);
        // The card is added on the server only after the first card read; pausing and resuming the
        // home screen makes the map read the cards again.
        homeController.pause().resume();
        TripTestCase.settle();
        tapMap(R.id.rbMapCard);
        // Card stays checked this time, unlike the first card test, where having no card sent the
        // choice back to cash.
        assertTrue(((RadioButton) map.getView().findViewById(R.id.rbMapCard)).isChecked());
    }

    @Test
    public void cancelWhileSearchingEndsTheRequest() throws Exception {
        openMap();
        tapMap(R.id.btnMapRequest);
        LoadingDialog searching = dialog(LoadingDialog.class);
        String tripId = currentTrip().id;
        tap(searching, R.id.btnCancelTrip);
        // A poll answered after the server's cancel may close the dialog first: wait for the cancel's own answer.
        waitUntil("the cancel", () -> !searching.isShowing()
                && "Your trip has been cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // The server records who cancelled; the app's cancel button gives "user".
        Store.Trip trip = server.store().trip(tripId);
        assertTrue(trip.cancelled);
        assertEquals("user", trip.cancelledBy);
        // scheduleActive back to false after the cancel, which is what lets the next request below
        // create a new trip.
        assertFalse(home.scheduleActive);

        // A new request can follow.
        tapMap(R.id.btnMapRequest);
        dialog(LoadingDialog.class);
        assertNotEquals(tripId, currentTrip().id);
    }

    @Test
    public void noDriverPushEndsTheRequest() throws Exception {
        openMap();
        tapMap(R.id.btnMapRequest);
        LoadingDialog searching = dialog(LoadingDialog.class);
        // expireSearch ends the search on the server. The app then closes the searching dialog and
        // shows the no-driver toast.
        server.expireSearch(currentTripId());
        waitUntil("push 213", () -> !searching.isShowing());
        assertEquals(home.getString(R.string.msg_no_driver_found), ShadowToast.getTextOfLatestToast());
        assertFalse(home.scheduleActive);
        // The id of the request that ended; a new request must get a different one.
        String tripId = home.sessionPrefs.getTripId();
        tapMap(R.id.btnMapRequest);
        dialog(LoadingDialog.class);
        assertNotEquals(tripId, currentTripId());
    }

    /** A search that ends without a driver stops its minute: a new request gets a minute of its own. */
    @Test
    public void aNewRequestAfterNoDriverGetsItsOwnMinute() throws Exception {
        openMap();
        tapMap(R.id.btnMapRequest);
        dialog(LoadingDialog.class);
        String first = currentTripId();
        // 30 s into the first search's minute. If that timer kept running after the no-driver end,
        // it would fire about 30 s into the second search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        server.expireSearch(first);
        waitUntil("push 213", () -> !home.scheduleActive);
        tapMap(R.id.btnMapRequest);
        dialog(LoadingDialog.class);
        String second = currentTripId();
        // Idling 31 s reaches about 61 s after the first request: a leftover first timer would
        // have fired by now and cancelled the current (second) trip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TripTestCase.settle();
        assertFalse(server.store().trip(second).cancelled);
        // 31 + 29 = 60 s after the second request, so now the second search's own timer fires and
        // cancels it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        waitUntil("the second search's own timeout", () -> server.store().trip(second).cancelled);
    }

    /** The search's minute waits while the app is away and starts again when it comes back. */
    @Test
    public void searchTimerWaitsWhileAway() throws Exception {
        ActivityController<MainDrawerActivity> homeController = openMap();
        tapMap(R.id.btnMapRequest);
        dialog(LoadingDialog.class);
        String tripId = currentTripId();
        // pause().stop() sends the home screen to the background; 61 s later the trip is still
        // open, so the minute did not run while away.
        homeController.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TripTestCase.settle();
        assertFalse(server.store().trip(tripId).cancelled);
        // restart().resume() brings the home screen back, and a full minute after the return is
        // enough for the timer to cancel the trip.
        homeController.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitUntil("the cancel", () -> server.store().trip(tripId).cancelled);
    }

    @Test
    public void searchTimesOutAfterAMinuteAndDialsTheDispatcher() throws Exception {
        openMap();
        tapMap(R.id.btnMapRequest);
        LoadingDialog searching = dialog(LoadingDialog.class);
        String tripId = currentTripId();
        // 59 s leaves the dialog open and the trip live; one more second reaches 60 s, and the
        // timer cancels the trip on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(searching.isShowing());
        assertFalse(server.store().trip(tripId).cancelled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the cancel", () -> server.store().trip(tripId).cancelled);
        waitUntil("the searching dialog closed", () -> !searching.isShowing());
        assertFalse(home.scheduleActive);
        // After the timeout, the newest dialog is the one with the dispatcher text.
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Connecting you directly to Live Acme Dispatcher...."));
        // No dial has started right after the dialog opens. After 3.5 s more of looper time, the
        // home screen starts an ACTION_DIAL intent with the dispatcher's number.
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(555) 010-0199", dial.getData().toString());

        // The timer's cancel ended the map's request too: it can book again.
        tapMap(R.id.btnMapRequest);
        dialog(LoadingDialog.class);
        assertNotEquals(tripId, currentTripId());
    }

    @Test
    public void scheduledBookingShowsInBookings() throws Exception {
        openMap();
        tapMap(R.id.btnMapSchedule);
        OilChangeScheduleDialog form = dialog(OilChangeScheduleDialog.class);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar later = (Calendar) tomorrow.clone();
        later.add(Calendar.DAY_OF_MONTH, 1);
        // A date changed after the time asks for the time again.
        for (Calendar day : new Calendar[]{later, tomorrow}) {
            tap(form, R.id.etScheduleDate);
            DatePickerDialog datePicker = dialog(DatePickerDialog.class);
            datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            press(datePicker);
            // The time field is empty after the first date and again after the date is changed in
            // the second pass.
            assertEquals("", ((TextView) form.findViewById(R.id.etScheduleTime)).getText().toString());
            tap(form, R.id.etScheduleTime);
            TimePickerDialog timePicker = dialog(TimePickerDialog.class);
            timePicker.updateTime(10, 30);
            press(timePicker);
        }
        type(form, R.id.etMake, "Toyota");
        type(form, R.id.etModel, "Corolla");
        type(form, R.id.etYear, "2018");
        tap(form, R.id.btnOk);
        waitUntil("the booking", () -> !server.store().trips.isEmpty());
        // Only one trip exists in the store, so the first value is the booking.
        Store.Trip booking = server.store().trips.values().iterator().next();
        assertTrue(booking.isSchedule);
        assertEquals("Toyota", booking.carMake);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(booking.bookingTime);
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), when.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
        waitUntil("the message", () -> "Your trip has been scheduled".equals(alertMessage()));

        // openBooking starts the bookings screen, which is started here through next(). Its row
        // shows the pickup as raw coordinates.
        home.openBooking();
        Activity bookings = next(home);
        waitUntil("the booking listed", () -> texts(bookings.getWindow().getDecorView()).contains("37.779300, -122.419300"));
    }

    /** The dialog's positive button; its listener runs from the looper. */
    private static void press(android.app.AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) map.getView().findViewById(id)).getText().toString();
    }

    private void tapMap(int id) {
        map.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GoogleMap googleMap() {
        // A one-element array receives the map from the callback.
        GoogleMap[] out = new GoogleMap[1];
        ((com.google.android.gms.maps.MapView) map.getView().findViewById(R.id.homeMapView)).getMapAsync(m -> out[0] = m);
        // Idling the looper lets the getMapAsync callback run before out[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    private Store.Trip currentTrip() {
        // The server's open trip for u1. The wait covers the app's create call still being in
        // flight.
        waitUntil("a trip", () -> server.store().currentTrip("u1") != null);
        return server.store().currentTrip("u1");
    }

    private String currentTripId() {
        return currentTrip().id;
    }
}
