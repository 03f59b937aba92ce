/*
 * These tests pin down trip-screen behaviours: which sound streams are stopped, the distance with
 * its unit, a destination that holds after a reconnect, cash kept when a card is refused, and
 * loading dialogs that close when calls fail. The failure cases follow one pattern.
 * RegressionTest.offline points the app away from the server, failsAndCloses runs an action and
 * expects the named call to fail, and AppConfig.baseUrl is set back to server.baseUrl() before the
 * next step that needs the server. Sounds replaces SoundPool so that stream ids differ from sample
 * ids, which shows which id stop was called with.
 */
package com.evvetix.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.widget.EditText;
import android.widget.ListView;

import com.evvetix.user.components.MapSearchDialog;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.TripSocket;
import com.google.android.gms.maps.model.LatLng;

import io.socket.client.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Faults that once gave wrong results on the trip screen (TripFragment). */
public class TripRegressionTest extends TripTestCase {

    /** The device's SoundPool: play returns a stream id of its own (100 + sample id), and stop is recorded. */
    @Implements(SoundPool.class)
    public static class Sounds extends ShadowSoundPool {
        /**
         * The list is static, so every instance of the shadow adds to it; the test that reads it
         * clears it first so that earlier stops do not count.
         */
        static final List<Integer> stopped = new ArrayList<>();

        /**
         * Calling super keeps the shadow's playback record; the returned id is 100 + sample id, so
         * a stop given the sample id instead of the stream id would show up as a wrong number.
         */
        @Implementation
        protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerIId) {
            super._play(soundID, left, right, priority, loop, rate, playerIId);
            return 100 + soundID;
        }

        /**
         * Only records the id; super is not called.
         */
        @Implementation
        protected void stop(int streamID) {
            stopped.add(streamID);
        }
    }

    /** The status sounds stop by the stream play gave; the running total distance shows with its unit. */
    @Test
    @Config(shadows = Sounds.class)
    public void soundsStopAndDistanceHasItsUnit() throws Exception {
        Sounds.stopped.clear();
        openTrip(1);
        // The sounds are loaded before the status changes, so each status can play and stop its
        // sound.
        loadSounds();
        settle();
        server.setStatus(tripId, 2);
        waitForDialog(string(R.string.text_driver_started));
        settle();
        server.setStatus(tripId, 4);
        waitForDialog(string(R.string.text_driver_arrvied));
        settle();
        server.setStatus(tripId, 6);
        waitForDialog(string(R.string.text_trip_started));
        // bulletin (sample 1) stopped on arrival, arrived (sample 2) stopped at the start
        assertTrue(Sounds.stopped.toString(), Sounds.stopped.containsAll(Arrays.asList(101, 102)));

        // Two pushes, first at the driver's start and then at a new point, so that the server's
        // trip distance grows above 0.
        server.pushLocation(tripId, UNION_SQUARE.latitude, UNION_SQUARE.longitude, 0);
        server.pushLocation(tripId, 37.7850, -122.4100, 90);
        // The unit label comes from the session's unit and has a leading space, matching the text
        // that follows the number on screen.
        String unit = " " + DialogUtils.getUnitLabel(home, AppSession.getInstance().getUnit());
        // After the start, tvCarNumber shows the distance; it is formatted with the validator's
        // own numberFormat so the digits match exactly.
        waitUntil("the distance with its unit", () -> serverTrip().distance > 0 && text(R.id.tvCarNumber)
                .equals(ResponseValidator.getInstance().numberFormat.format(serverTrip().distance) + unit));
    }

    /** A changed destination holds through the next driver update; a failed change closes the loading. */
    @Test
    public void changedDestinationHolds() throws Exception {
        openTrip(6);
        waitForDialog(string(R.string.text_trip_started));
        server.setRideActive(tripId, false);
        waitUntil("the destination unlocked", () -> view(R.id.tvDestinationAddress).isClickable());
        LatLng pier = new LatLng(37.8087, -122.4098);
        pickPier();
        waitForDialog("The destination has been changed");
        // A short pause lets the change finish before the reconnect.
        pass(300);
        // The socket reconnects, which joins the trip room again, and the driver moves on.
        TripSocket.getInstance().getSocket().listeners(Socket.EVENT_CONNECT).forEach(listener -> listener.call());
        LatLng moved = new LatLng(37.7850, -122.4100);
        server.pushLocation(tripId, moved.latitude, moved.longitude, 0);
        // Each poll lets 500 ms pass, so the car marker can reach its new position between checks.
        waitUntil("the car moved", () -> {
            pass(500);
            return markerAt(moved) != null;
        });
        // The pier pin is still there and the ferry pin is not, so the update after the reconnect
        // did not bring the old destination back.
        assertNotNull(markerAt(pier));
        assertNull(markerAt(FERRY));

        RegressionTest.offline();
        // The same pick, with the server out of reach, must fail the update_destination call and
        // close its loading.
        RegressionTest.failsAndCloses("update_destination", this::pickPier);
    }

    /** A refused card keeps cash, as on the server; the call button dials the driver; failed calls close the loading. */
    @Test
    public void refusedCardKeepsCashAndCallDials() throws Exception {
        openTrip(1);
        view(R.id.ivBtnCard).performClick();
        // Without a card in the store, the card button only asks for one.
        waitForDialog("Please add a card to pay by card");
        assertEquals(string(R.string.text_cash), text(R.id.tvSelectPayment));
        assertEquals(1, AppSession.getInstance().getPaymentType());

        view(R.id.btnCallDriver).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is the phone of driver "p2" in the server store.
        assertEquals("tel:" + server.store().drivers.get("p2").phone, dial.getDataString());

        RegressionTest.offline();
        RegressionTest.failsAndCloses("change_payment_type", () -> view(R.id.ivBtnCard).performClick());
        // The trip screen opened again without a connection: its first fetch fails.
        ActivityController<MainDrawerActivity> again = Robolectric.buildActivity(MainDrawerActivity.class,
                new Intent(home, MainDrawerActivity.class));
        RegressionTest.failsAndCloses("get_trip_status", again::setup);
    }

    /** Promo, SOS and tip calls that fail close the loading and say so; the tip dialog opens again. */
    @Test
    public void failedTripCallsCloseTheLoading() throws Exception {
        // Tips are enabled and a contact is added before the trip, so the end of the trip opens
        // the tip dialog and SOS opens its countdown rather than the no-contact message.
        server.store().settings.tipsEnabled = true;
        RegressionTest.addContact(server);
        openTrip(6);
        waitForDialog(string(R.string.text_trip_started));

        Dialog promo = openPromo();
        click(promo, R.id.btnPasswordYes);
        // Waiting for the session to show the promo as applied makes the next tap remove it rather
        // than open the apply dialog.
        waitUntil("the promo applied", () -> AppSession.getInstance().getPromoApplied() == 1);
        RegressionTest.offline();
        RegressionTest.failsAndCloses("remove_promo", () -> view(R.id.ivBtnPromo).performClick());
        // With the URL restored, the same tap now removes the promo.
        AppConfig.baseUrl = server.baseUrl();
        view(R.id.ivBtnPromo).performClick();
        waitForDialog("Promo code removed");
        Dialog again = openPromo();
        RegressionTest.offline();
        RegressionTest.failsAndCloses("apply_promo", () -> again.findViewById(R.id.btnPasswordYes).performClick());
        toldItFailed();

        AppConfig.baseUrl = server.baseUrl();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(PICKUP.latitude);
        here.setLongitude(PICKUP.longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        view(R.id.btnTripCancel).performClick();
        Dialog sos = waitForDialog(string(R.string.text_send));
        RegressionTest.offline();
        // btnYes sends the location at once, without waiting for the countdown.
        RegressionTest.failsAndCloses("share_location", () -> sos.findViewById(R.id.btnYes).performClick());
        toldItFailed();

        AppConfig.baseUrl = server.baseUrl();
        settle();
        server.completeTrip(tripId);
        Dialog tip = waitForDialog("Give a tip");
        RegressionTest.offline();
        // Cancelling the tip also makes a send_tip call, which fails here.
        RegressionTest.failsAndCloses("send_tip", () -> tip.findViewById(R.id.btnCancel).performClick());
        // The trip still waits for the tip: its dialog opens again.
        waitUntil("the tip dialog again", () -> dialogWith("Give a tip") != null && dialogWith("Give a tip") != tip);
    }

    /** The failure is told in a message. */
    private void toldItFailed() {
        // Dismissing the message keeps later waitForDialog calls from finding it.
        waitForDialog(string(R.string.error_code_unknown)).dismiss();
    }

    /**
     * Types the code but does not confirm it; each caller clicks btnPasswordYes itself.
     */
    private Dialog openPromo() {
        view(R.id.ivBtnPromo).performClick();
        Dialog promo = waitForDialog(string(R.string.text_promo_apply));
        ((EditText) promo.findViewById(R.id.etPasswordInput)).setText("SAVE10");
        return promo;
    }

    private void pickPier() {
        view(R.id.tvDestinationAddress).performClick();
        MapSearchDialog search = dialog(MapSearchDialog.class);
        ((EditText) search.findViewById(R.id.etSearchAddress)).setText("Pier");
        ListView results = search.findViewById(R.id.lvSearchResults);
        // Waits until the only result starts with "Pier" before the click, so the pier is what
        // gets picked.
        waitUntil("the pier in the list", () -> results.getCount() == 1 && results.getItemAtPosition(0).toString().startsWith("Pier"));
        results.performItemClick(null, 0, 0);
    }
}
