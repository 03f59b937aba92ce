/*
 * Shared base for the app tests. Before each test it clears the app's singletons, starts a
 * replacement server and points the app's base, maps and socket URLs at it; after each test it
 * stops the server. Helpers then drive activities and dialogs under Robolectric as a device would:
 * start(), next() and startIntent() launch screens, type() and tap() act on views. waitUntil()
 * keeps draining the main looper until a condition holds, because server answers are delivered on
 * that looper. Every static helper relies on this setup having run first, and card() writes
 * straight into the running server's store.
 */
package com.evvetix.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvetix.server.ReplacementServer;
import com.evvetix.user.utils.AppConfig;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Starts the replacement server, points the app's settings at it, and drives the app's screens under
 * Robolectric as a device would: start an activity, type, tap, wait for the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * A fresh server is created for each test by startServer() and stopped by stopServer(). Tests
     * read and change its store directly to play the server's side.
     */
    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and the test errors before the server starts. The field is set to null so objects held
        // from an earlier test in the same JVM are not reused.
        for (Class<?> type : new Class<?>[]{com.evvetix.user.utils.PreferenceHelper.class,
                com.evvetix.user.models.singleton.AppSession.class, com.evvetix.user.network.ResponseValidator.class,
                com.evvetix.user.utils.CurrencyFormatter.class, com.evvetix.user.utils.TripSocket.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        FirebaseDatabase.resetForTests();
        server = ReplacementServer.start();
        // Set only after start(), because the URLs come from the running server. googleUrl points
        // at the same server, so calls the app sends there are answered locally too.
        AppConfig.baseUrl = server.baseUrl();
        AppConfig.googleUrl = server.baseUrl();
        AppConfig.socketUrl = server.socketUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs a seed user in through the app's own login call and session store, as EnterPasswordActivity
     * does: Jane Doe, phone +1 5550100001, password secret123.
     */
    protected static void signIn() throws Exception {
        // The login body as the app sends it: the phone number goes in the email field, with the
        // country code in its own field.
        org.json.JSONObject body = new org.json.JSONObject();
        body.put("email", "5550100001");
        body.put("password", "secret123");
        body.put("device_type", "android");
        body.put("login_by", "manual");
        body.put("country_phone_code", "+1");
        // initialize must run before saveUserData, which stores the login answer in the app's
        // session; a false result from saveUserData fails the test.
        com.evvetix.user.network.ResponseValidator validator = com.evvetix.user.network.ResponseValidator.getInstance();
        validator.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        retrofit2.Response<com.evvetix.user.models.responsemodels.LoginResponse> response =
                com.evvetix.user.network.ApiClient.getClient().create(com.evvetix.user.network.ApiService.class)
                        .login(com.evvetix.user.network.ApiClient.toRequestBody(body)).execute();
        if (!validator.saveUserData(response.body(), true, true)) {
            fail("seed user could not sign in");
        }
    }

    /** Runs the main looper until the condition holds (server answers arrive on it), or fails after 10 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock, not Robolectric's. Each pass idles the looper, checks,
        // then sleeps 20 ms, so a condition is tried up to about 500 times before the 10 s run
        // out.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs whatever has been posted to the main looper since the last pass,
            // including callbacks of server calls that finished on other threads.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a pass that idles and succeeds just
            // after 10 s still returns instead of failing.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass fills in the component, which turns any passed intent, extras included, into an
        // explicit start of type.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the returned activity is already on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    protected static Activity next(Activity from) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        waitUntil("a screen after " + from.getClass().getSimpleName(), () -> {
            // getNextStartedActivity removes the intent it returns, so the first start found is
            // kept and handed on.
            started[0] = Shadows.shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        return startIntent(started[0]);
    }

    @SuppressWarnings("unchecked")
    protected static Activity startIntent(Intent intent) {
        try {
            // The class comes from the intent's component, so only explicit intents can be
            // followed here.
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs what the click posted, so the next line of a test sees its
        // immediate effects; server answers still need waitUntil.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the screen shows, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children, so texts in GONE
        // or INVISIBLE sections never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button and EditText count as TextView here; empty texts are left out.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked in index order, depth first, which gives the layout order the
            // list promises.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Waits until the latest dialog shown is a {@code type} that is showing, and returns it. */
    protected static <T extends android.app.Dialog> T dialog(Class<T> type) {
        waitUntil("a " + type.getSimpleName(), () -> {
            // Only the most recent dialog is checked, so an older matching dialog no longer counts
            // once another one has opened after it.
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return type.isInstance(latest) && latest.isShowing();
        });
        return type.cast(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    protected static void type(android.app.Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    protected static void tap(android.app.Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest message dialog showing (DialogUtils.showMessage/showError), or null. */
    protected static String alertMessage() {
        // Searched newest first, skipping ProgressDialog (a subclass of AlertDialog) and dialogs
        // already closed. A null message comes back as the string "null" because of
        // String.valueOf.
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog dialog = shown.get(i);
            if (dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog)
                    && dialog.isShowing()) {
                return String.valueOf(Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage());
            }
        }
        return null;
    }

    /** Grants location and starts the app as a user does: the splash, then the screens it opens, up to the home screen. */
    protected static MainDrawerActivity openHome() {
        // Granted before the splash starts, because the home screen asks for location.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity screen = start(SplashScreenActivity.class);
        // Unlike AppStart's follow, this prints nothing. A path that never reaches the home screen
        // fails inside next()'s wait.
        while (!(screen instanceof MainDrawerActivity)) {
            screen = next(screen);
        }
        return (MainDrawerActivity) screen;
    }

    /** Books a trip now for the signed-in user through the app's create_trip call (City Hall to Pier 39); returns its id. */
    protected static String bookTrip(int paymentType) throws Exception {
        // Uses the user id and token stored by signIn(), so signIn() must run first.
        com.evvetix.user.utils.PreferenceHelper prefs =
                com.evvetix.user.utils.PreferenceHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        org.json.JSONObject body = new org.json.JSONObject().put("user_id", prefs.getUserId()).put("token", prefs.getToken())
                .put("latitude", 37.7793).put("longitude", -122.4193).put("source_address", "City Hall")
                .put("d_latitude", 37.8087).put("d_longitude", -122.4098).put("destination_address", "Pier 39")
                .put("payment_type", paymentType);
        // Runs synchronously on the test thread; the trip id is read from the parsed response
        // body.
        return com.evvetix.user.network.ApiClient.getClient().create(com.evvetix.user.network.ApiService.class)
                .createTrip(com.evvetix.user.network.ApiClient.toRequestBody(body)).execute().body().getTripId();
    }

    /** Gives Jane a card on the server, as adding one in the app would. */
    protected void card(String id, String lastFour, int isDefault) {
        com.evvetix.server.Store.Card card = new com.evvetix.server.Store.Card();
        card.id = id;
        // u1 is the id the server store uses for the seed user that signIn() logs in.
        card.userId = "u1";
        // The token is derived from the id, e.g. id c1 gives tok_c1.
        card.paymentToken = "tok_" + id;
        card.lastFour = lastFour;
        card.cardType = "visa";
        card.isDefault = isDefault;
        server.store().cards.put(id, card);
    }

    /**
     * The test device has no biometric hardware (Robolectric's default reports it present), so the
     * splash's biometric gate lets the start through, as on such a device.
     */
    @Before
    public void deviceWithoutBiometrics() {
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                org.robolectric.RuntimeEnvironment.getApplication()
                        .getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(false);
    }

    /** A finger tap on the list's row at the position (RecyclerItemTouchListener reads touches, not clicks). */
    protected static void touchRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        // Waits for the row's view holder, because the list lays out its rows only after its data
        // has arrived.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The centre of the row in the list's coordinates. For example, a row from left 0 to right
        // 400 and from top 100 to bottom 200 gives x 200 and y 150.
        float x = (row.getLeft() + row.getRight()) / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // A down at the centre and an up at the same point 50 ms later. Both are dispatched
        // through the list itself, so its touch listeners see them as a single tap.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at the position, once laid out. */
    protected static View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        // Same wait as touchRow; the returned item view holds the bound data.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
