/*
 * Checks how pushes from the server reach a signed-in session: an account decline or approval
 * shows as a dialog on the open home screen, and each trip status push turns into a broadcast.
 * Both tests sign in first and need the device token stored in the test server's user record,
 * because the server can only push to a device it holds a token for. The first test takes the
 * dialog through decline, approve and a second decline. The second test puts one receiver on both
 * the local and the app-wide broadcast channels, plays a run of server events and compares the
 * received actions in order. It then delivers a raw status push.
 */
package com.evvetix.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.PreferenceHelper;
import com.pushwoosh.Pushwoosh;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.evvetix.user.SignInTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The session's pushes: account declined and approved on the open screen, and every trip status push as its broadcast. */
public class SessionPushTest extends AppTestCase {

    @Test
    public void declinedAndApprovedPushesReachTheOpenScreen() throws Exception {
        signIn();
        MainDrawerActivity home = openHome();
        String token = Pushwoosh.getInstance().getPushToken();
        // The server can only reach this device once the user's stored device token equals the
        // SDK's token, so the decline below would go nowhere if it were sent earlier.
        waitUntil("the device token", () -> token.equals(server.store().users.get("u1").deviceToken));
        // The token update call ends by showing an alert, so waiting for it means that call has
        // finished before any push is sent.
        waitUntil("the token call's message", () -> alertMessage() != null);

        server.declineUser("u1");
        BigLabelDialog declined = dialog(BigLabelDialog.class);
        assertEquals(home.getString(R.string.text_account_not_approved), text(declined, R.id.tvDialogLabel));
        server.approveUser("u1");
        // Approval only closes the dialog and starts no screen, which the next assertion checks.
        waitUntil("the dialog to close", () -> !declined.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Declined again: the dialog's only button signs out.
        server.declineUser("u1");
        // The dialog is looked up again because approval closed the first instance and a new
        // decline shows a new one.
        tap(dialog(BigLabelDialog.class), R.id.btnYes);
        assertNull(PreferenceHelper.getInstance(home).getToken());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void serverPushesBecomeTheirBroadcasts() throws Exception {
        signIn();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        String token = Pushwoosh.getInstance().getPushToken();
        // This test opens no home screen, so the token is sent straight through the API to give
        // the server a device to push to.
        ApiClient.getClient().create(ApiService.class).updateDeviceToken(ApiClient.toRequestBody(new JSONObject()
                .put("user_id", prefs.getUserId()).put("token", prefs.getToken()).put("device_token", token))).execute();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removing the shared prefix leaves bare action names to compare with the expected
                // list; the expected list's CLIENT_DECLINE and CLIENT_APPROVED show that the two
                // BaseActivity actions carry the same prefix.
                received.add(intent.getAction().substring("eber.client.".length()));
            }
        };
        IntentFilter local = new IntentFilter();
        for (String action : new String[]{"ACCEPTED", "PROVIDER_STARTED", "PROVIDER_ARRIVED", "TRIP_START", "TRIP_END",
                "NO_PROVIDER_FOUND", "TRIP_CANCEL_BY_PROVIDER", "WAITING_FOR_TIP"}) {
            local.addAction("eber.client." + action);
        }
        // Trip status actions come through the local broadcast manager, while approval and decline
        // come through the application context; one receiver on both channels collects them into a
        // single ordered list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, local);
        IntentFilter global = new IntentFilter(BaseActivity.ACTION_CLIENT_APPROVED);
        global.addAction(BaseActivity.ACTION_CLIENT_DECLINE);
        // RECEIVER_NOT_EXPORTED limits this context-registered receiver to broadcasts from the app
        // itself.
        app.registerReceiver(receiver, global, Context.RECEIVER_NOT_EXPORTED);

        // First booking: the search expires with no provider, which gives NO_PROVIDER_FOUND. The
        // second booking is accepted and then cancelled by the provider, which gives ACCEPTED and
        // then TRIP_CANCEL_BY_PROVIDER.
        String first = bookTrip(1);
        server.expireSearch(first);
        String second = bookTrip(1);
        server.acceptTrip(second, "p1");
        server.cancelByProvider(second);
        String third = bookTrip(1);
        server.acceptTrip(third, "p1");
        // Each status step has to produce exactly one broadcast, in this order, for the comparison
        // below to hold.
        server.setStatus(third, 2);
        server.setStatus(third, 4);
        server.setStatus(third, 6);
        // Tips are switched on before the trip completes, so the end of the trip gives
        // WAITING_FOR_TIP after TRIP_END.
        server.store().settings.tipsEnabled = true;
        server.completeTrip(third);
        server.declineUser("u1");
        server.approveUser("u1");
        List<String> expected = List.of("NO_PROVIDER_FOUND", "ACCEPTED", "TRIP_CANCEL_BY_PROVIDER", "ACCEPTED",
                "PROVIDER_STARTED", "PROVIDER_ARRIVED", "TRIP_START", "TRIP_END", "WAITING_FOR_TIP", "CLIENT_DECLINE",
                "CLIENT_APPROVED");
        // Waiting on the count lets broadcasts arrive asynchronously; the equality check that
        // follows then fixes their exact order, and a missing broadcast makes the wait time out.
        waitUntil("the broadcasts", () -> received.size() == expected.size());
        assertEquals(expected, received);

        // 220: the request is reset and sign-in opens as a new task.
        prefs.setTripId(third);
        // The push goes straight to this device's token, so no server event is involved.
        Pushwoosh.deliver(token, "{\"status\":\"220\"}");
        Intent[] started = new Intent[1];
        // The intent is kept through the array because getNextStartedActivity removes each intent
        // from the shadow's queue as it reads it.
        waitUntil("sign-in", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means sign-in replaces the whole back stack instead of opening
        // on top of the trip screens.
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(prefs.getTripId());
    }
}
