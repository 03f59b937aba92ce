/*
 * These tests drive the trip screen through the shared TripTestCase helpers. openTrip starts a
 * trip at a given status, and the server object changes its store and pushes events to the app.
 * waitForDialog and waitUntil poll the UI, and pass lets the given milliseconds go by for the
 * screen's timers. The screen tests act on views and then read back what the app wrote into the
 * server store, such as SMS, tips and payment type. The last three tests call the
 * ResponseValidator and RouteDrawer parsers directly on hand-built input, with no screen involved.
 */
package com.evvetix.user;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.evvetix.server.Store;
import com.evvetix.user.models.datamodels.FareSummary;
import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.routing.RouteDrawer;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SOS, ETA sharing, the chat badge and the tip on the trip screen, and the rules they rest on. */
public class TripExtrasTest extends TripTestCase {

    /** SOS needs an emergency contact; its 10 s dialog can be cancelled, else sends the location to the contacts. */
    @Test
    public void sosSendsTheLocationToTheContacts() throws Exception {
        // Status 6 is the started state, the only one in which btnTripCancel acts as the SOS
        // button (TripScreenTest asserts its text_sos label at status 6).
        openTrip(6);
        waitForDialog(string(R.string.text_trip_started));
        // The GPS fix is simulated before SOS so the app has a last location to send; these
        // coordinates come back at the end of the map link asserted below.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7801);
        here.setLongitude(-122.4150);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);

        // With no contact in the store, the tap only shows the no-contact message and opens no
        // countdown.
        view(R.id.btnTripCancel).performClick();
        waitForDialog(string(R.string.text_no_emergency_contact));
        Store.Contact contact = new Store.Contact();
        contact.id = "c1";
        contact.userId = "u1";
        contact.name = "Mum";
        contact.phone = "+15550100999";
        // The contact goes straight into the server store under its id, so the next SOS tap finds
        // exactly one contact.
        server.store().contacts.put(contact.id, contact);

        view(R.id.btnTripCancel).performClick();
        // btnNo cancels the countdown; the 11 s that follow run past the 10 s delay, which proves
        // the cancelled timer never fires.
        click(waitForDialog(string(R.string.text_send)), R.id.btnNo);
        pass(11_000);
        assertTrue("cancelled: nothing sent", server.store().sms.isEmpty());

        view(R.id.btnTripCancel).performClick();
        Dialog sos = waitForDialog(string(R.string.text_send));
        // 10.5 s is the 10 s countdown plus half a second, so the dialog must have closed on its
        // own and the send must have run.
        pass(10_500);
        assertFalse(sos.isShowing());
        // The count in the message comes from the single stored contact.
        waitForDialog("Your location has been sent to 1 contact");
        assertEquals("+15550100999", server.store().sms.get(0).phone);
        // -122.4150 shows as -122.415 because the double is printed without its trailing zero.
        assertTrue(server.store().sms.get(0).message.endsWith("https://www.google.co.in/maps/place/37.7801,-122.415"));
    }

    /** The ETA is shared only after the start; then with the Distance Matrix time from the driver to the destination. */
    @Test
    public void etaShared() throws Exception {
        // Status 4 is the driver-arrived state, which comes before the start, so sharing only
        // shows a message.
        openTrip(4);
        view(R.id.ivEtaShare).performClick();
        waitForDialog(string(R.string.msg_share_et_after_trip_start));
        settle();
        server.setStatus(tripId, 6);
        waitForDialog(string(R.string.text_trip_started));
        view(R.id.ivEtaShare).performClick();
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] chooser = new Intent[1];
        waitUntil("the share sheet", () -> (chooser[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The pattern has no regex metacharacters, so matches acts as equals here; "3 mins" is the
        // Distance Matrix duration text for the driver's route to the destination.
        assertTrue(text, text.matches("I will reach Ferry Building with Priya Shah in 3 mins"));
    }

    /** A driver's unread message shows the badge; the chat opens from the button and reading clears it. */
    @Test
    public void chatBadge() throws Exception {
        openTrip(2);
        // The badge starts hidden while there are no messages.
        assertEquals(View.GONE, view(R.id.ivHaveMessage).getVisibility());
        server.sendChat(tripId, "I am outside");
        waitUntil("the badge", () -> view(R.id.ivHaveMessage).getVisibility() == View.VISIBLE);
        view(R.id.btnChat).performClick();
        // getNextStartedActivity only records the chat intent; startIntent then really opens the
        // chat, and reading the message there clears the badge.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        startIntent(chat);
        waitUntil("the badge gone", () -> view(R.id.ivHaveMessage).getVisibility() == View.GONE);
    }

    /** At the end the tip dialog shows the fare; an empty amount is refused; the tip is sent; then the invoice. */
    @Test
    public void tipSentThenInvoice() throws Exception {
        Dialog tip = endWithTips();
        List<String> shown = texts(tip.getWindow().getDecorView());
        // The total is formatted with Locale.US and two decimals so the check does not depend on
        // the device's decimal separator; the value text follows the "Total" label in the dialog's
        // text order.
        String total = String.format(Locale.US, "%.2f", serverTrip().total);
        assertTrue(shown.toString(), shown.get(shown.indexOf("Total") + 1).endsWith(total));
        // Apply with an empty amount shows the please-enter message and leaves the dialog open.
        click(tip, R.id.btnApply);
        waitForDialog(string(R.string.text_plz_enter_amount));
        assertTrue(tip.isShowing());
        ((EditText) tip.findViewById(R.id.etTipAmount)).setText("2.5");
        click(tip, R.id.btnApply);
        waitUntil("the invoice", () -> home.getSupportFragmentManager().findFragmentByTag("InvoiceFragment") != null);
        // tipStatus is 1 after a sent tip and also after a timeout, so it marks the tip step as
        // done, not that a tip was paid.
        assertEquals(2.5, serverTrip().tip, 0);
        assertEquals(1, serverTrip().tipStatus);
    }

    /** No answer within 30 s sends no tip and opens the invoice. */
    @Test
    public void tipTimesOut() throws Exception {
        Dialog tip = endWithTips();
        // 31 s is one second past the 30 s tip window.
        pass(31_000);
        assertFalse(tip.isShowing());
        waitUntil("the invoice", () -> home.getSupportFragmentManager().findFragmentByTag("InvoiceFragment") != null);
        // After the timeout the tip stays 0.
        assertEquals(0, serverTrip().tip, 0);
        assertEquals(1, serverTrip().tipStatus);
    }

    /** Failed payment and destination changes go back (the failed promo, SOS and tip: TripRegressionTest). */
    @Test
    public void failedCallsGoBack() throws Exception {
        openTrip(6);
        waitForDialog(string(R.string.text_trip_started));
        // Marking the ride inactive on the server is what unlocks the destination field.
        server.setRideActive(tripId, false);
        waitUntil("the destination unlocked", () -> view(R.id.tvDestinationAddress).isClickable());
        // offline sends the following calls to no server (TripRegressionTest restores
        // AppConfig.baseUrl afterwards); failsAndCloses runs the action and expects the named call
        // to fail and its loading to close.
        RegressionTest.offline();
        RegressionTest.failsAndCloses("change_payment_type", () -> view(R.id.ivBtnCard).performClick());
        // The payment stays cash; type 1 is cash in the session, and type 0 is card, as
        // paymentTypeChanges in TripScreenTest shows.
        assertEquals(string(R.string.text_cash), text(R.id.tvSelectPayment));
        assertEquals(1, com.evvetix.user.models.singleton.AppSession.getInstance().getPaymentType());

        view(R.id.tvDestinationAddress).performClick();
        Dialog search = waitForDialog("Ferry Building");
        ((EditText) search.findViewById(R.id.etSearchAddress)).setText("Pier");
        android.widget.ListView results = search.findViewById(R.id.lvSearchResults);
        waitUntil("the pier", () -> results.getCount() == 1);
        RegressionTest.failsAndCloses("update_destination", () -> results.performItemClick(null, 0, 0));
        // No pin at the pier and the old pin still at the ferry show that the failed call left the
        // destination as it was.
        assertNull(markerAt(new LatLng(37.8087, -122.4098)));
        assertTrue(markerAt(FERRY) != null);
    }

    /**
     * tipsEnabled is set after openTrip but before completeTrip, so the end of the trip opens the
     * tip dialog; the returned dialog is the one that holds etTipAmount.
     */
    private Dialog endWithTips() throws Exception {
        openTrip(6);
        server.store().settings.tipsEnabled = true;
        waitForDialog(string(R.string.text_trip_started));
        settle();
        server.completeTrip(tripId);
        Dialog[] tip = new Dialog[1];
        waitUntil("the tip dialog", () -> {
            Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // The assignment inside the condition stores the found dialog; it is never null at
            // that point, so it does not change the result.
            return latest != null && latest.isShowing() && latest.findViewById(R.id.etTipAmount) != null && (tip[0] = latest) != null;
        });
        return tip[0];
    }

    /** The Distance Matrix answer gives the first destination and the first element's time, else null. */
    @Test
    public void distanceMatrixParsing() {
        ResponseValidator parser = ResponseValidator.getInstance();
        // The answer has two destinations and two elements, but only the first destination and the
        // first element's duration text are read; the second element has no value.
        HashMap<String, String> matrix = parser.parseDistanceMatrix(json("{\"status\":\"OK\",\"destination_addresses\":"
                + "[\"Pier 39\",\"Zoo\"],\"rows\":[{\"elements\":[{\"status\":\"OK\",\"duration\":{\"value\":420,"
                + "\"text\":\"7 mins\"}},{\"status\":\"OK\",\"duration\":{\"text\":\"9 mins\"}}]}]}"));
        assertEquals("Pier 39", matrix.get("destination_addresses"));
        assertEquals("7 mins", matrix.get("text"));
        // An element whose status is ZERO_RESULTS gives null even though the top-level status is
        // missing.
        assertNull("no route", parser.parseDistanceMatrix(json("{\"destination_addresses\":[\"Pier 39\"],"
                + "\"rows\":[{\"elements\":[{\"status\":\"ZERO_RESULTS\"}]}]}")));
        // A top-level status other than OK gives null, whatever the rows hold.
        assertNull("refused", parser.parseDistanceMatrix(json("{\"status\":\"INVALID_REQUEST\",\"destination_addresses\":[],\"rows\":[]}")));
        assertNull("not JSON", parser.parseDistanceMatrix(json("<html>")));
        // Response.success(null) has a null body, which also gives null rather than an exception.
        assertNull("no body", parser.parseDistanceMatrix(Response.success(null)));
    }

    /** Google's polyline encoding decodes to its points; a cut-off end is dropped. */
    @Test
    public void polylineDecoding() {
        List<LatLng> points = RouteDrawer.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertNear(new LatLng(38.5, -120.2), points.get(0));
        assertNear(new LatLng(40.7, -120.95), points.get(1));
        assertNear(new LatLng(43.252, -126.453), points.get(2));
        // The cut-off string keeps only its first complete point.
        assertEquals(1, RouteDrawer.decodePolyline("_p~iF~ps|U_ulL").size());
        // An empty string gives an empty list, not null.
        assertTrue(RouteDrawer.decodePolyline("").isEmpty());
    }

    /** Invoice rows: base, distance (with unit) and time always; other parts only when not zero, payments negative. */
    @Test
    public void invoiceItems() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Unit 0 gives the "mile" label in the distance row, and the 12 minutes appear in the time
        // row's label.
        Trip trip = ApiClient.getGson().fromJson("{\"distance\":4.2,\"unit\":0,\"duration_minutes\":12}", Trip.class);
        // The zero parts (wait time, referral and tip) must add no rows; promo and wallet must
        // show as negative amounts.
        FareSummary fare = ApiClient.getGson().fromJson("{\"base_price\":3,\"distance_price\":6.3,\"time_price\":3,"
                + "\"wait_time_price\":0,\"tax\":1.2,\"promo_payment\":2,\"referral_payment\":0,\"wallet_payment\":0.5,"
                + "\"tip_amount\":0}", FareSummary.class);
        ArrayList<Pair<String, String>> items = ResponseValidator.getInstance()
                .createInvoiceItems(context, trip, fare, NumberFormat.getCurrencyInstance(Locale.US));
        List<String> rows = new ArrayList<>();
        for (Pair<String, String> item : items) {
            rows.add(item.first + "=" + item.second);
        }
        // List equality also checks order, so the rows must come in this sequence.
        assertEquals(List.of("Base price=$3.00", "Distance price (4.2 mile)=$6.30", "Time price (12 min)=$3.00",
                "Tax=$1.20", "Promo=-$2.00", "Paid from wallet=-$0.50"), rows);
    }

    /**
     * Wraps a string in a successful Retrofit response with a JSON body, the shape the parser
     * takes.
     */
    private static Response<ResponseBody> json(String body) {
        return Response.success(ResponseBody.create(MediaType.parse("application/json"), body));
    }
}
