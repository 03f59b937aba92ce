/*
 * Robolectric tests for the account screens. Each test signs in against the test server, drives
 * activities and reads the server's Store directly to check what the app sent or changed. They use
 * AppTestCase helpers such as start, tap and waitUntil to wait for network results to reach the
 * views. BookingsHistoryTest.drivenTrip seeds a completed trip with a single driver. Launches of
 * other screens or apps are inspected through Robolectric shadows rather than actually run.
 */
package com.evvetix.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.server.Store;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Favourite drivers, referral credit, contact us, notifications. */
public class AccountExtrasTest extends AppTestCase {

    @Test
    public void favouriteDriverAddedAndRemoved() throws Exception {
        signIn();
        // Seeds a finished trip, so the account has exactly one past driver to offer as a
        // favourite.
        BookingsHistoryTest.drivenTrip(server);
        // The server-side user record, read later to see what the app's calls changed.
        Store.User jane = server.store().users.get("u1");
        FavouriteDriverActivity screen = start(FavouriteDriverActivity.class);
        RecyclerView list = screen.findViewById(R.id.rcvFavouriteDriver);
        waitUntil("the empty list", () -> screen.findViewById(R.id.tvNoFavourite).getVisibility() == View.VISIBLE);

        tap(screen, R.id.btnAddDriver);
        // Robolectric only records the launch. The test checks the request code and then starts
        // the add screen itself from the recorded intent.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(31, request.requestCode);
        Activity add = startIntent(request.intent);
        RecyclerView candidates = add.findViewById(R.id.rcvAddFavouriteDriver);
        waitUntil("the driver of the trip", () -> candidates.getChildCount() == 1);
        assertEquals("Daniel Reyes", name(candidates.getChildAt(0)));
        candidates.getChildAt(0).findViewById(R.id.ivAction).performClick();
        // The add screen finishes itself once the driver has been added, and sets RESULT_OK for
        // the caller.
        waitUntil("the driver added", add::isFinishing);
        assertEquals(Arrays.asList("p1"), Arrays.asList(jane.favouriteDriverIds.toArray()));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());

        // The result has to be delivered by hand because nothing routes it back in the test. The
        // list then shows the new favourite.
        Shadows.shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitUntil("the favourite listed", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        assertEquals("Daniel Reyes", name(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.ivAction).performClick();
        waitUntil("the favourite removed", () -> screen.findViewById(R.id.tvNoFavourite).getVisibility() == View.VISIBLE);
        assertTrue(jane.favouriteDriverIds.isEmpty());

        // Nobody left to add once the only driver is a favourite.
        jane.favouriteDriverIds.add("p1");
        Activity none = start(AddFavouriteDriverActivity.class);
        waitUntil("no driver to add", () -> none.findViewById(R.id.tvNoDriverToAdd).getVisibility() == View.VISIBLE);
    }

    @Test
    public void referralCreditShownAndCodeShared() throws Exception {
        signIn();
        // A credit of 5.0 from another user is expected on screen as "5.0 $".
        Store.ReferralCredit credit = new Store.ReferralCredit();
        credit.userId = "u1";
        credit.fromUserId = "u2";
        credit.amount = 5.0;
        server.store().referralCredits.add(credit);
        ReferralDisplayActivtiy screen = start(ReferralDisplayActivtiy.class);
        TextView balance = screen.findViewById(R.id.tvUserReferralCradit);
        // Waits only on the prefix because the text arrives after a network call. The exact format
        // with the currency sign is asserted on the next line.
        waitUntil("the credit", () -> balance.getText().toString().startsWith("5.0"));
        assertEquals("5.0 $", balance.getText().toString());
        assertEquals("JANE10", ((TextView) screen.findViewById(R.id.tvUserReferralCode)).getText().toString());

        tap(screen, R.id.btnShareReferralCode);
        // Sharing goes through a chooser that wraps an ACTION_SEND intent. Its text must end with
        // the referral code after a space.
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" JANE10"));
    }

    @Test
    public void contactUsOpensMailAppAndDialer() throws Exception {
        signIn();
        // The admin settings as the splash screen stores them.
        ResponseValidator.getInstance().save(ApiClient.getClient().create(ApiService.class)
                .getAdminSettings(ApiClient.toRequestBody(new JSONObject().put("device_type", "android"))).execute().body());
        // The admin settings are fetched synchronously and stored before this screen starts. The
        // screen displays the email and phone from that stored copy.
        ContactUsActivity screen = start(ContactUsActivity.class);
        assertEquals("support@evvetix.example", ((TextView) screen.findViewById(R.id.etAdminEmail)).getText().toString());
        tap(screen, R.id.etAdminEmail);
        Intent mail = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@evvetix.example", mail.getDataString());
        tap(screen, R.id.etAdminPhoneNo);
        Intent dial = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected number is taken from the store, so it follows whatever the server seed
        // holds.
        assertEquals("tel:" + server.store().settings.adminPhone, dial.getData().toString());

        // No mail app installed: a toast instead.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric finds no handler for the mailto intent. The screen
        // must therefore catch that and show the toast instead of starting an activity.
        tap(screen, R.id.etAdminEmail);
        assertEquals(screen.getString(R.string.text_no_email_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsListThePushesSent() throws Exception {
        signIn();
        NotificationsActivity empty = start(NotificationsActivity.class);
        // A fresh account has no pushes, so the empty-state text must show.
        waitUntil("the empty list", () -> empty.findViewById(R.id.tvNoNotifications).getVisibility() == View.VISIBLE);

        // After the driven trip the user has five pushes. A new screen instance is started so the
        // list loads again.
        BookingsHistoryTest.drivenTrip(server);
        NotificationsActivity screen = start(NotificationsActivity.class);
        ListView list = screen.findViewById(R.id.lvNotifications);
        waitUntil("the notifications", () -> list.getAdapter().getCount() == 5);
        List<Store.Push> pushes = server.store().pushesOf("u1");
        Store.Push last = pushes.get(pushes.size() - 1);
        // Row 0 holds the store's last push, so the list shows pushes in reverse order. Row 4 is
        // the earliest, the acceptance message.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(last.message, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The expected date uses the same pattern in the JVM's default zone and locale, so the
        // comparison holds in any time zone. Instant.parse requires the stored date in ISO-8601
        // form with a zone offset.
        assertEquals(new java.text.SimpleDateFormat("EEE, d MMM yyyy h:mm a").format(java.util.Date.from(java.time.Instant.parse(last.date))),
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Daniel has accepted your trip",
                ((TextView) list.getAdapter().getView(4, null, list).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoNotifications).getVisibility());
    }

    /**
     * Both lists put the driver name in tvDriverName, so this reads a row from either one.
     */
    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tvDriverName)).getText().toString();
    }
}
