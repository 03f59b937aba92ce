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

    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        for (Class<?> type : new Class<?>[]{com.evvetix.user.utils.PreferenceHelper.class,
                com.evvetix.user.models.singleton.AppSession.class, com.evvetix.user.network.ResponseValidator.class,
                com.evvetix.user.utils.CurrencyFormatter.class, com.evvetix.user.utils.TripSocket.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        FirebaseDatabase.resetForTests();
        server = ReplacementServer.start();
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
        org.json.JSONObject body = new org.json.JSONObject();
        body.put("email", "5550100001");
        body.put("password", "secret123");
        body.put("device_type", "android");
        body.put("login_by", "manual");
        body.put("country_phone_code", "+1");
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
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    protected static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        waitUntil("a screen after " + from.getClass().getSimpleName(), () -> {
            started[0] = Shadows.shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        return startIntent(started[0]);
    }

    @SuppressWarnings("unchecked")
    protected static Activity startIntent(Intent intent) {
        try {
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
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the screen shows, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
