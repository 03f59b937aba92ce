/*
 * These tests run the trip screen from a resumed trip through status changes, payment, promo,
 * destination changes, camera fit and cancellation by either side. Each test opens a trip at a set
 * status with openTrip. It moves the trip on with server.setStatus, calling settle before each
 * change, then waits for the matching dialog. Checks then read both the views and serverTrip(), so
 * each UI action is matched to what reached the server. Markers and polylines are found on the
 * shared map, and markerAt returns null when no marker sits at a point.
 */
package com.evvetix.user;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvetix.user.utils.TripSocket;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip screen (TripFragment inside MainDrawerActivity). */
public class TripScreenTest extends TripTestCase {

    /** The resumed trip shows its driver, trip, payment and promo, and the map its markers. */
    @Test
    public void openShowsDriverTripAndMarkers() throws Exception {
        openTrip(1);
        Thread.sleep(1500); // the trip's minute timer ticks 1 s after the first fetch
        pass(3000);
        assertEquals("Priya Shah", text(R.id.tvDriverName));
        assertEquals("4.6", text(R.id.tvRatting));
        assertEquals("Honda Civic", text(R.id.tvCarModal));
        assertEquals("8XYZ456", text(R.id.tvCarNumber));
        assertEquals("1001", text(R.id.tvTripNumber));
        // The label joins text_trip_number and the number with no separator.
        assertEquals(string(R.string.text_trip_number) + "1001", home.tripNumberLabel.getText().toString());
        assertEquals("City Hall", text(R.id.tvPickupAddress));
        assertEquals("Ferry Building", text(R.id.tvDestinationAddress));
        assertEquals(string(R.string.text_cash), text(R.id.tvSelectPayment));
        // The store has no card, so the payment selector stays unclickable.
        assertFalse("no card: no payment change", view(R.id.ivSelectPayment).isClickable());
        assertEquals(string(R.string.text_have_promocode), text(R.id.ivBtnPromo));
        assertEquals(string(R.string.text_cancel_trip), text(R.id.btnTripCancel));
        assertNotNull("car at the driver", markerAt(UNION_SQUARE));
        assertNotNull("pin at the pickup", markerAt(PICKUP));
        assertNotNull("pin at the destination", markerAt(FERRY));
        // No dialog carries the loading text any more, so the loading has closed.
        assertNull("loading closed", dialogWith(string(R.string.msg_loading)));

        // The call button has a listener; tapping it keeps the trip (and at most opens the dialer).
        view(R.id.btnCallDriver).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        // Either no activity was started or it dials this number; both are accepted.
        assertTrue(dial == null || dial.getData().toString().equals("tel:+15550100102"));
        // The trip fragment is still attached under its tag, so the tap did not end the trip.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("tripFragment"));
    }

    /** Each driver status shows its dialog and sound (as set in Settings); live position and distance. */
    @Test
    public void statusesShowDialogsSoundsAndTheLiveDriver() throws Exception {
        openTrip(1);
        // The arrived sound is switched off in the preferences before any status arrives.
        prefs.setDriverArrivedSound(false);
        ShadowSoundPool sounds = loadSounds();

        settle();
        server.setStatus(tripId, 2);
        waitForDialog(string(R.string.text_driver_started));
        // The bulletin sound plays once at status 2 and again at status 6, which is why the count
        // is 2 below.
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.bullitin).size());

        settle();
        server.setStatus(tripId, 4);
        waitForDialog(string(R.string.text_driver_arrvied));
        assertFalse("arrived sound is off in Settings", sounds.wasResourcePlayed(R.raw.driver_arrived_at_pickup));
        // At arrival the wait-time row appears.
        assertEquals(View.VISIBLE, view(R.id.llWaitTime).getVisibility());
        pass(2000);
        assertEquals(string(R.string.text_wait_time_start_after), text(R.id.tvWaitTimeLabel));
        // The pattern takes any value from 160 to 179 seconds, so a few seconds of timer drift do
        // not fail the test.
        assertTrue(text(R.id.tvWaitTimeValue), text(R.id.tvWaitTimeValue).matches("1[67]\\ds"));
        // At arrival the route polyline runs from the pickup to the destination.
        waitUntil("the route to the destination", () -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertNear(PICKUP, route.get(0));
        assertNear(FERRY, route.get(route.size() - 1));

        settle();
        server.setStatus(tripId, 6);
        waitForDialog(string(R.string.text_trip_started));
        assertEquals(string(R.string.text_sos), text(R.id.btnTripCancel));
        // After the start, tvLabelPlateNo reads total distance; tvCarNumber then holds the
        // distance and tvCarModal the trip time.
        assertEquals(string(R.string.text_total_distance), text(R.id.tvLabelPlateNo));
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.bullitin).size());
        // The wait-time row hides again once the trip has started.
        assertEquals(View.GONE, view(R.id.llWaitTime).getVisibility());

        LatLng moved = new LatLng(37.7850, -122.4100);
        server.pushLocation(tripId, UNION_SQUARE.latitude, UNION_SQUARE.longitude, 0);
        server.pushLocation(tripId, moved.latitude, moved.longitude, 90);
        waitUntil("the car on its new position", () -> {
            pass(500);
            // The old spot must have no marker, so the car moved rather than a second marker being
            // added.
            return markerAt(moved) != null && markerAt(UNION_SQUARE) == null;
        });
        double distance = serverTrip().distance;
        assertTrue(distance > 0);
        // The text must start with the server's double exactly as String.valueOf prints it.
        waitUntil("the distance " + distance, () -> text(R.id.tvCarNumber).startsWith(String.valueOf(distance)));
        assertTrue("distance on screen", view(R.id.tvCarNumber).isShown());
        // The trip has just started, so its time reads 0 minutes.
        waitUntil("the trip time", () -> text(R.id.tvCarModal).equals("0 " + string(R.string.text_unit_mins)));
        assertTrue("time on screen", view(R.id.tvCarModal).isShown());
    }

    /** With a card, the payment button changes cash to card, after the warning that the promo is void. */
    @Test
    public void paymentTypeChanges() throws Exception {
        // The card is given before the trip opens, so the payment selector is clickable.
        giveCard();
        openTrip(1);
        // The promo is set on the server trip directly; the status change then makes the app fetch
        // the trip and show the promo label.
        serverTrip().promoId = "promo1";
        settle();
        server.setStatus(tripId, 2);
        waitUntil("the promo label", () -> text(R.id.ivBtnPromo).startsWith(string(R.string.text_promo_applied)));

        view(R.id.ivSelectPayment).performClick();
        // Confirming the promo-void warning leads to the payment choice, where the card row is
        // picked.
        click(waitForDialog(string(R.string.msg_promo_void)), R.id.btnYes);
        click(waitForDialog(string(R.string.text_card)), R.id.llPaymentCard);
        waitForDialog("You pay by card");
        // Payment type 0 is card; the promo stays on the server trip despite the warning.
        assertEquals(0, serverTrip().paymentType);
        assertEquals(string(R.string.text_card), text(R.id.tvSelectPayment));
        assertEquals("promo1", serverTrip().promoId);
        assertTrue(view(R.id.ivSelectPayment).isClickable());
    }

    /** A wrong code is refused and can be retyped; a good one is applied, then removed by a tap. */
    @Test
    public void promoAppliedAndRemoved() throws Exception {
        openTrip(1);
        view(R.id.ivBtnPromo).performClick();
        Dialog promo = waitForDialog(string(R.string.text_promo_apply));
        EditText code = promo.findViewById(R.id.etPasswordInput);
        // An empty code is refused with the enter-code message.
        click(promo, R.id.btnPasswordYes);
        waitForDialog(string(R.string.text_enter_promo_code));
        code.setText("EXPIRED20");
        click(promo, R.id.btnPasswordYes);
        // An invalid code shows its message and keeps the dialog open for retyping.
        waitForDialog("This promo code is not valid");
        assertTrue(promo.isShowing());
        code.setText("SAVE10");
        click(promo, R.id.btnPasswordYes);
        waitForDialog("Promo code applied");
        assertFalse(promo.isShowing());
        assertEquals("promo1", serverTrip().promoId);
        assertTrue(text(R.id.ivBtnPromo).startsWith(string(R.string.text_promo_applied)));

        // The server's trip update (socket) is fetched before the user taps again.
        waitUntil("the trip with its promo", () -> com.evvetix.user.models.singleton.AppSession.getInstance().getPromoApplied() == 1);
        view(R.id.ivBtnPromo).performClick();
        waitForDialog("Promo code removed");
        // Removing the promo sets the server's promoId to an empty string.
        assertEquals("", serverTrip().promoId);
        assertEquals(string(R.string.text_have_promocode), text(R.id.ivBtnPromo));
    }

    /** The destination is locked while the ride is tracked; then a searched place becomes the destination. */
    @Test
    public void destinationChanged() throws Exception {
        openTrip(6);
        waitForDialog(string(R.string.text_trip_started));
        // The destination stays locked while the ride is marked active.
        assertFalse(view(R.id.tvDestinationAddress).isClickable());
        server.setRideActive(tripId, false);
        waitUntil("the destination unlocked", () -> view(R.id.tvDestinationAddress).isClickable());

        view(R.id.tvDestinationAddress).performClick();
        Dialog search = waitForDialog("Ferry Building");
        ((EditText) search.findViewById(R.id.etSearchAddress)).setText("Pier");
        ListView results = search.findViewById(R.id.lvSearchResults);
        waitUntil("the place list", () -> results.getCount() == 1 && results.getAdapter().getItem(0).toString().startsWith("Pier"));
        results.performItemClick(null, 0, 0);
        waitForDialog("The destination has been changed");
        LatLng pier = new LatLng(37.8087, -122.4098);
        // The address saved on the server trip comes from the chosen search result, and the screen
        // shows the same text.
        assertEquals("Pier 39, San Francisco, CA, USA", serverTrip().destinationAddress);
        assertEquals(serverTrip().destinationAddress, text(R.id.tvDestinationAddress));
        assertNear(pier, new LatLng(serverTrip().dropLat, serverTrip().dropLng));
        assertNotNull("destination pin moved", markerAt(pier));
        assertNull(markerAt(FERRY));
        // The newest polyline must end at the pier, because older lines may still be on the map.
        waitUntil("the route to the new destination", () -> {
            List<Polyline> lines = map.getPolylines();
            List<LatLng> points = lines.isEmpty() ? null : lines.get(lines.size() - 1).getPoints();
            return points != null && near(pier, points.get(points.size() - 1));
        });
    }

    /** Each trip update fetches the trip once: the room keeps one listener. */
    @Test
    public void tripUpdatesKeepOneRoomListener() throws Exception {
        openTrip(6);
        waitForDialog(string(R.string.text_trip_started));
        settle();
        // Only the address is changed on the server trip; setRideActive(true) then triggers the
        // update that the screen fetches.
        serverTrip().destinationAddress = "Coit Tower";
        server.setRideActive(tripId, true);
        waitUntil("the update fetched", () -> text(R.id.tvDestinationAddress).equals("Coit Tower"));
        // The room listener is keyed by the trip id in single quotes; a count of 1 shows that each
        // fetch did not add another.
        assertEquals(1, TripSocket.getInstance().getSocket().listeners("'" + tripId + "'").size());
    }

    /** After the user moved the map, the target button fits the camera to the route again. */
    @Test
    public void targetFitsTheRoute() throws Exception {
        openTrip(1);
        pass(4000);
        // The camera is moved well away from the trip so that the button has to move it back.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(37.70, -122.50), 12));
        view(R.id.ivTripTargetLocation).performClick();
        pass(100);
        CameraPosition camera = map.getCameraPosition();
        // At status 1 the camera centres on the midpoint of the driver and the pickup, within 1e-3
        // degrees.
        assertEquals((UNION_SQUARE.latitude + PICKUP.latitude) / 2, camera.target.latitude, 1e-3);
        assertEquals((UNION_SQUARE.longitude + PICKUP.longitude) / 2, camera.target.longitude, 1e-3);
    }

    /** Cancel needs a reason; after arrival the dialog shows the charge; cancelling charges it and opens the map. */
    @Test
    public void cancelWithReasonAndChargeAfterArrival() throws Exception {
        openTrip(1);
        view(R.id.btnTripCancel).performClick();
        Dialog reasons = waitForDialog("Why do you want to cancel?");
        // Before arrival there is no cancellation charge, so its row is hidden.
        assertEquals(View.GONE, reasons.findViewById(R.id.llCancelCharge).getVisibility());
        // Confirming without a reason shows the valid-reason message and leaves the dialog open.
        click(reasons, R.id.btnIamSure);
        waitForDialog(string(R.string.msg_plz_give_valid_reason));
        assertTrue(reasons.isShowing());
        click(reasons, R.id.btnCancel);
        assertFalse(reasons.isShowing());

        settle();
        server.setStatus(tripId, 2);
        waitForDialog(string(R.string.text_driver_started));
        settle();
        server.setStatus(tripId, 4);
        waitForDialog(string(R.string.text_driver_arrvied));
        settle();
        view(R.id.btnTripCancel).performClick();
        reasons = waitForDialog("Why do you want to cancel?");
        assertEquals(View.VISIBLE, reasons.findViewById(R.id.llCancelCharge).getVisibility());
        // After arrival the charge row shows 5.00, the amount later saved as the total.
        assertTrue(texts(reasons.findViewById(R.id.llCancelCharge)).toString().contains("5.00"));
        android.widget.RadioButton first = reasons.findViewById(R.id.rbReasonOne);
        first.setChecked(true);
        click(reasons, R.id.btnIamSure);
        waitForDialog("Your trip has been cancelled");
        waitUntil("the map", this::onMap);
        assertTrue(serverTrip().cancelled);
        // The reason saved on the server is the text of the chosen radio button.
        assertEquals(first.getText().toString(), serverTrip().cancelReason);
        assertEquals(5.0, serverTrip().total, 0);
    }

    /** The driver cancels; the app says so and goes back to the map. */
    @Test
    public void driverCancels() throws Exception {
        openTrip(2);
        settle();
        // The cancellation comes from the driver's side, which the server records as "provider".
        server.cancelByProvider(tripId);
        waitForDialog(string(R.string.message_trip_cancel));
        waitUntil("the map", this::onMap);
        assertEquals("provider", serverTrip().cancelledBy);
    }
}
