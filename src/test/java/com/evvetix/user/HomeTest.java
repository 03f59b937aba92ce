/*
 * Runs MainDrawerActivity through its location permission flow, its resume into a running trip,
 * its top-sheet drawer and its logout dialog, with the test server behind the API. Permission
 * results are passed in directly with request code 2. The rationale helper sets what the package
 * manager reports, and that choice decides between the retry dialog and the settings dialog.
 * Dialog checks always read the latest shown dialog, and tapDialog idles the main looper after a
 * click so posted work has run before the asserts. Drawer rows are tapped with real touch events,
 * so a hidden row really takes no tap.
 */
package com.evvetix.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.components.TopSheet;
import com.evvetix.user.utils.PreferenceHelper;
import com.pushwoosh.Pushwoosh;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's start, resume, drawer and logout. */
public class HomeTest extends AppTestCase {
    /**
     * Fine, then coarse; the result arrays passed to onRequestPermissionsResult follow this order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void startAsksForLocationUntilGrantedAndRegistersPushToken() throws Exception {
        signIn();
        MainDrawerActivity home = start(MainDrawerActivity.class);
        String token = Pushwoosh.getInstance().getPushToken();
        // The device-token call finishes later, so the test waits until the server stores the push
        // SDK's token.
        waitUntil("update_device_token", () -> token.equals(server.store().users.get("u1").deviceToken));
        assertEquals(token, PreferenceHelper.getInstance(home).getDeviceToken());
        ShadowActivity shadow = shadowOf(home);
        // 2 is the request code the screen uses for location; denials and the settings result use
        // the same code.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(LOCATION, shadow.getLastRequestedPermission().requestedPermissions);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("MapFragment"));

        // Denied while the system may still ask: the reason, then Retry asks again.
        rationale(true);
        deny(home);
        assertEquals(home.getString(R.string.msg_reason_for_permission_location), dialogText(R.id.tvDialogMessageEnable));
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        tapDialog(R.id.btnEnable);
        // A new request object is recorded, which proves that a second request was made.
        assertNotSame(first, shadow.getLastRequestedPermission());

        // Denied for good: the settings dialog opens the app's settings; granted there, the map opens.
        rationale(false);
        deny(home);
        assertEquals(home.getString(R.string.msg_permission_notification), dialogText(R.id.tvDialogMessageEnable));
        tapDialog(R.id.btnEnable);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Settings is started for result with the same code 2.
        assertEquals(2, settings.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The result code is RESULT_CANCELED, yet the map opens, so the screen checks the granted
        // permission itself.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        waitUntil("map", () -> home.getSupportFragmentManager().findFragmentByTag("MapFragment") != null);

        // Exit in the settings dialog closes the app.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        MainDrawerActivity again = start(MainDrawerActivity.class);
        deny(again);
        tapDialog(R.id.btnDisable);
        assertTrue(again.isFinishing());

        // Approximate location alone is enough: the map opens.
        MainDrawerActivity coarse = start(MainDrawerActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine denied and coarse granted still count as a grant, and the map opens.
        coarse.onRequestPermissionsResult(2, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        waitUntil("map", () -> coarse.getSupportFragmentManager().findFragmentByTag("MapFragment") != null);
    }

    @Test
    public void resumeOpensTheRunningTripWithChatInTheDrawer() throws Exception {
        signIn();
        String tripId = bookTrip(1);
        server.acceptTrip(tripId, "p1");
        MainDrawerActivity home = openHome();
        waitUntil("the trip screen", () -> home.getSupportFragmentManager().findFragmentByTag("tripFragment") != null);
        // With a running trip, the map fragment is never added.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("MapFragment"));
        assertEquals(tripId, PreferenceHelper.getInstance(home).getTripId());
        RecyclerView menu = home.findViewById(R.id.listViewDrawer);
        // Row 10 is the chat row, visible here because a trip is running.
        assertEquals(View.VISIBLE, row(menu, 10).getVisibility());
        assertEquals(ChatActivity.class.getName(), tapRow(home, menu, 10).getComponent().getClassName());
    }

    @Test
    public void drawerOpensClosesAndOpensEachScreen() throws Exception {
        signIn();
        MainDrawerActivity home = openHome();
        waitUntil("map", () -> home.getSupportFragmentManager().findFragmentByTag("MapFragment") != null);
        // The behavior on llDrawer holds the drawer's state; the navigation icon, close icon,
        // backdrop and back each change it.
        TopSheet.TopSheetBehavior sheet = TopSheet.TopSheetBehavior.from(home.findViewById(R.id.llDrawer));
        View backdrop = home.findViewById(R.id.llDrawerBg);
        navigationButton(home).performClick();
        assertEquals(TopSheet.TopSheetBehavior.STATE_EXPANDED, sheet.getState());
        // The backdrop takes clicks while the drawer is open, and tapping it closes the drawer.
        assertTrue(backdrop.isClickable());
        tap(home, R.id.ivClosedDrawerMenu);
        assertEquals(TopSheet.TopSheetBehavior.STATE_COLLAPSED, sheet.getState());
        navigationButton(home).performClick();
        backdrop.performClick();
        assertEquals(TopSheet.TopSheetBehavior.STATE_COLLAPSED, sheet.getState());
        navigationButton(home).performClick();
        // Back with the drawer open only closes the drawer and does not finish the screen.
        home.onBackPressed();
        assertEquals(TopSheet.TopSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertFalse(home.isFinishing());

        RecyclerView menu = home.findViewById(R.id.listViewDrawer);
        // The order matches rows 0 to 9; each row tap must start its screen.
        Class<?>[] screens = {ProfileActivity.class, PaymentActivity.class, BookingActivity.class, TripHistoryActivity.class,
                DocumentActivity.class, ReferralDisplayActivtiy.class, SettingActivity.class, FavouriteDriverActivity.class,
                ContactUsActivity.class, NotificationsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            navigationButton(home).performClick();
            Intent intent = tapRow(home, menu, i);
            assertEquals("item " + i, screens[i].getName(), intent.getComponent().getClassName());
            // Rows 1 and 4 also carry is_click_inside_drawer set to true.
            if (i == 1 || i == 4) {
                assertTrue("item " + i, intent.getBooleanExtra("is_click_inside_drawer", false));
            }
        }
        // Chat is only offered during a trip: its hidden cell takes no tap.
        assertEquals(View.GONE, row(menu, 10).getVisibility());
        // A real touch is used because performClick would run a GONE view's listener anyway.
        touchRow(menu, 10);
        assertNull(shadowOf(home).getNextStartedActivity());
        // Back with the drawer closed leaves the app.
        tap(home, R.id.ivClosedDrawerMenu);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutAsksFirstThenSignsOut() throws Exception {
        signIn();
        MainDrawerActivity home = openHome();
        // Waits until the token call's message has been shown, so it cannot later cover the logout
        // dialog.
        waitUntil("the token call's message", () -> alertMessage() != null);
        tap(home, R.id.btnLogOut);
        assertEquals(home.getString(R.string.text_logout), dialogText(R.id.tvDialogLabel));
        // No closes the dialog, keeps the token and starts nothing.
        tapDialog(R.id.btnNo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(PreferenceHelper.getInstance(home).getToken());
        assertNull(shadowOf(home).getNextStartedActivity());

        tap(home, R.id.btnLogOut);
        // Yes clears the token, starts MainActivity and finishes the home screen.
        tapDialog(R.id.btnYes);
        assertNull(PreferenceHelper.getInstance(home).getToken());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * Takes the toolbar's first ImageButton child as the navigation icon and fails the test if
     * there is none.
     */
    private static View navigationButton(MainDrawerActivity home) {
        for (int i = 0; i < home.toolbar.getChildCount(); i++) {
            if (home.toolbar.getChildAt(i) instanceof ImageButton) {
                return home.toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation icon");
    }

    /** A finger tap on the row; returns the screen it starts. */
    private static Intent tapRow(Activity activity, RecyclerView list, int position) {
        View row = row(list, position);
        // Centre of the row in the list's coordinates, since the row's edges are relative to its
        // parent.
        float x = (row.getLeft() + row.getRight()) / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down then an up 50 ms later at the same point, sent through the list so that
        // visibility and hit testing apply.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("row " + position + " opened nothing", intent);
        return intent;
    }

    /**
     * Sets the rationale answer for both location permissions.
     */
    private static void rationale(boolean show) {
        for (String permission : LOCATION) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, show);
        }
    }

    /**
     * Denies both location permissions with request code 2, as though the user had refused them.
     */
    private static void deny(Activity activity) {
        activity.onRequestPermissionsResult(2, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    }

    private static String dialogText(int id) {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Idling runs any work posted by the click, such as a new request or a dialog change.
     */
    private static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
