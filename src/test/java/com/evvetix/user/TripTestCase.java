/*
 * Base for trip-screen tests. openTrip signs in, creates a trip through the app's own Retrofit
 * client, has the server accept it and step its status, stores the admin settings as the splash
 * would, then starts the home activity and waits until the trip fragment, its map and its socket
 * listener are ready. The fields it fills (tripId, home, screen, map, prefs) are what the instance
 * helpers read, so openTrip must run before view, text, string, markerAt, loadSounds or
 * serverTrip. The static helpers find shown dialogs, drive the Robolectric main looper and compare
 * positions to within 1e-5 degrees.
 */
package com.evvetix.user;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvetix.server.Store;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.PreferenceHelper;
import com.evvetix.user.utils.TripSocket;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A live trip on the trip screen: Jane books from City Hall to the Ferry Building, driver p2 (Priya Shah, at
 * Union Square) takes it, and the home screen resumes into the trip as after the splash.
 */
abstract class TripTestCase extends AppTestCase {
    /**
     * PICKUP and FERRY become the source and destination coordinates of the trip that openTrip
     * creates.
     */
    static final LatLng PICKUP = new LatLng(37.7793, -122.4193);
    static final LatLng FERRY = new LatLng(37.7955, -122.3937);
    static final LatLng UNION_SQUARE = new LatLng(37.7880, -122.4075);

    /**
     * Set by openTrip and null until it runs; helpers that read them throw NullPointerException if
     * called earlier.
     */
    protected String tripId;
    protected MainDrawerActivity home;
    protected Fragment screen;
    protected GoogleMap map;
    protected PreferenceHelper prefs;

    /** Books the trip, lets the driver take it up to {@code status} (1, 2, 4 or 6) and opens the app. */
    protected void openTrip(int status) throws Exception {
        signIn();
        // Granted on the Robolectric application before start(), so location permission checks
        // made by the screen succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Set before the first session() call below, which reads the user id and token from it,
        // and after signIn, so it reads that sign-in.
        prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        ApiService api = ApiClient.getClient().create(ApiService.class);
        JSONObject body = session().put("latitude", PICKUP.latitude).put("longitude", PICKUP.longitude)
                .put("source_address", "City Hall").put("d_latitude", FERRY.latitude)
                .put("d_longitude", FERRY.longitude).put("destination_address", "Ferry Building").put("payment_type", 1);
        // execute() runs the call synchronously; a failed response makes body() null and the test
        // stops here with a NullPointerException.
        tripId = api.createTrip(ApiClient.toRequestBody(body)).execute().body().getTripId();
        server.acceptTrip(tripId, "p2");
        // Steps the status in order, only up to the one asked for: status 4 gives setStatus 2 then
        // 4, status 1 none (accepted only). Any other value, such as 3, stops at the last step
        // below it, here 2.
        for (int next : new int[]{2, 4, 6}) {
            if (next <= status) {
                // Settling before each change keeps a call the app still has in flight from being
                // answered after the status moves on.
                settle();
                server.setStatus(tripId, next);
            }
        }
        // What the splash does: get_admin_settings reports the running trip; then the home screen.
        ResponseValidator.getInstance().save(api.getAdminSettings(ApiClient.toRequestBody(
                session().put("device_type", "android"))).execute().body());
        home = start(MainDrawerActivity.class);
        // A non-empty driver name means the fragment has both its view and the trip's driver data
        // bound, not merely been added.
        waitUntil("the trip screen with its driver", () -> {
            screen = home.getSupportFragmentManager().findFragmentByTag("tripFragment");
            return screen != null && screen.getView() != null && text(R.id.tvDriverName).length() > 0;
        });
        ((MapView) view(R.id.tripMapView)).getMapAsync(ready -> map = ready);
        waitUntil("the map", () -> map != null);
        // The listener key is the trip id wrapped in single quotes, so trip 42 is looked up as
        // '42'; waiting for it means socket events the test sends afterwards have a listener.
        waitUntil("the trip room on the socket", () -> TripSocket.getInstance().getSocket().hasListeners("'" + tripId + "'"));
    }

    /**
     * Throws NullPointerException if prefs is still null, that is, before openTrip.
     */
    protected JSONObject session() throws Exception {
        return new JSONObject().put("user_id", prefs.getUserId()).put("token", prefs.getToken());
    }

    /**
     * Reads the trip straight from the server's store, not through the app, so a test can check
     * what the app sent.
     */
    protected Store.Trip serverTrip() {
        return server.store().trip(tripId);
    }

    /** Gives Jane a default card on the server, as adding one in the app would. */
    protected void giveCard() {
        // Stored under its id in cards, so calling this twice replaces the one entry instead of
        // adding a second card.
        Store.Card card = new Store.Card();
        card.id = "cardJ";
        card.userId = "u1";
        card.lastFour = "1111";
        card.cardType = "visa";
        card.paymentToken = "tok_j";
        card.isDefault = 1;
        server.store().cards.put(card.id, card);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The cast is unchecked: a wrong T fails with ClassCastException only where the caller
        // assigns it, and an unknown id gives null.
        return (T) screen.getView().findViewById(id);
    }

    protected String text(int id) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    protected String string(int id) {
        return home.getString(id);
    }

    /** The showing dialog with a text that contains {@code text}, or null. */
    protected static Dialog dialogWith(String text) {
        // Only dialogs still showing count, and the first one with any text containing the
        // fragment wins, so a short fragment can match an earlier dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                for (String shown : texts(dialog.getWindow().getDecorView())) {
                    if (shown.contains(text)) {
                        return dialog;
                    }
                }
            }
        }
        return null;
    }

    protected static Dialog waitForDialog(String text) {
        // A one-element array, because the lambda cannot assign a local; it keeps what the last
        // successful check found.
        Dialog[] found = new Dialog[1];
        waitUntil("a dialog with \"" + text + "\"", () -> (found[0] = dialogWith(text)) != null);
        return found[0];
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no server call is in flight and its answer has been handled, so no stale answer follows. */
    protected static void settle() {
        // The cast holds only while ApiClient's Retrofit uses an OkHttpClient as its call factory.
        okhttp3.OkHttpClient client = (okhttp3.OkHttpClient) com.evvetix.user.network.ApiClient.getClient().callFactory();
        waitUntil("the calls in flight", () -> client.dispatcher().runningCallsCount() == 0);
        // Idling after the count reaches zero runs the response callbacks those calls posted to
        // the main thread.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (timers, animations, delayed posts). */
    protected static void pass(long millis) {
        // Advances the paused main-looper clock and runs every task due by then: pass(3000) fires
        // a post delayed by 2500 ms but not one delayed by 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The trip screen's sound pool, with both clips reported loaded as the device would. */
    protected ShadowSoundPool loadSounds() throws Exception {
        // Reads the fragment's private field by name, so renaming soundPool there makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field field = screen.getClass().getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((android.media.SoundPool) field.get(screen));
        // ShadowSoundPool reports a clip as loaded only when told, so both clips the screen uses
        // are marked loaded here.
        pool.notifyResourceLoaded(R.raw.bullitin, true);
        pool.notifyResourceLoaded(R.raw.driver_arrived_at_pickup, true);
        return pool;
    }

    /** The map's marker at {@code position} (to 5 decimals), or null. */
    protected Marker markerAt(LatLng position) {
        // Returns the oldest marker within tolerance when several are near the same spot.
        for (Marker marker : map.getMarkers()) {
            if (near(marker.getPosition(), position)) {
                return marker;
            }
        }
        return null;
    }

    static boolean near(LatLng a, LatLng b) {
        // 1e-5 degrees is about a metre of latitude; both bounds are strict, and null on either
        // side is never near.
        return a != null && b != null && Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
    }

    static void assertNear(LatLng expected, LatLng actual) {
        // Unlike near, a null position here fails with NullPointerException, not an assertion
        // error.
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    protected boolean onMap() {
        return home.getSupportFragmentManager().findFragmentByTag("MapFragment") != null;
    }
}
