/*
 * Drives the app's screens under Robolectric through taps, typed text and dialogs, against the
 * test server in the base class's server field, and checks what the user would see. Most tests
 * follow one order: sign in, seed the server's store, start a screen, do the steps that must
 * succeed, then call offline() and pass each remaining action to failsAndCloses. offline() only
 * swaps a static base URL, so every request after it in the same test fails; that is why it always
 * comes after the successful steps. The helpers at the end seed cards and contacts, pick images,
 * dates and times through the real dialogs, and answer the contact picker through a content
 * provider. Waits go through waitUntil with a condition instead of assuming a request has finished
 * after a fixed number of steps.
 */
package com.evvetix.user;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.server.Store;
import com.evvetix.user.components.CameraChoiceDialog;
import com.evvetix.user.components.CountryCodeDialog;
import com.evvetix.user.components.OilChangeScheduleDialog;
import com.evvetix.user.components.PasswordVerifyDialog;
import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.PreferenceHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.pushwoosh.Pushwoosh;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Faults that once gave wrong results, each checked through the screen where it showed. */
public class RegressionTest extends AppTestCase {

    /** The tapped country is applied and reaches the code screen; a failed code request closes its dialog. */
    @Test
    public void registerTakesTheTappedCountry() throws Exception {
        // The country dialog lists the session's countries in the validator's order, so row 3 is
        // expected to be the +91 country with ISO "IN"; that order is part of what is checked.
        AppSession.getInstance().setCountries(validator().getCountryList());
        // With phone verification on, registering must start the code screen for a result rather
        // than finish the sign-up.
        prefs().setPhoneVerificationEnabled(true);
        // The extras describe a sign-up from a social login, with email, first name and unique id
        // already supplied.
        RegisterActivity screen = start(RegisterActivity.class, new Intent().putExtra("login_by", "google")
                .putExtra("email", "ann@example.com").putExtra("first_name", "Ann").putExtra("social_unique_id", "g-1"));
        tap(screen, R.id.tvCountryCode);
        touchRow(dialog(CountryCodeDialog.class).findViewById(R.id.rcvCountryCode), 3);
        assertEquals("+91", text(screen, R.id.tvCountryCode));
        type(screen, R.id.etContactNumber, "9876543210");
        tap(screen, R.id.btnRegister);
        // A one-element array lets the lambda keep the intent it found, since a lambda may only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] otp = new ShadowActivity.IntentForResult[1];
        waitUntil("the code screen", () -> (otp[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        assertEquals("IN", otp[0].intent.<Country>getParcelableExtra("country").getIso());

        // The same button again, now with no server: send_otp must fail and its progress dialog
        // must close.
        offline();
        failsAndCloses("send_otp", () -> screen.findViewById(R.id.btnRegister).performClick());
    }

    /** The profile finds its country by phone code, merges every country, asks for either camera permission. */
    @Test
    public void profileFindsItsCountryAndAsksForCamera() throws Exception {
        signIn();
        prefs().setPhoneVerificationEnabled(true);
        server.store().countries.get(13).maxLength = 9; // SG, after the user's +1
        ProfileActivity profile = start(ProfileActivity.class);
        // The session list is filled by the profile's own get_countries load; the max length set
        // on the server showing up here proves the list came from the server and not from the
        // validator.
        waitUntil("the countries", () -> AppSession.getInstance().getCountries() != null);
        assertEquals(9, AppSession.getInstance().getCountries().get(13).getMaxLength());
        // Two taps of the toolbar icon must leave the contact number without an error and open the
        // password dialog.
        tap(profile, R.id.ivToolbarIcon);
        tap(profile, R.id.ivToolbarIcon);
        assertNull(((EditText) profile.findViewById(R.id.etProfileContactNumber)).getError());
        PasswordVerifyDialog verify = dialog(PasswordVerifyDialog.class);
        type(verify, R.id.etPasswordInput, "secret123");
        offline();
        failsAndCloses("update_profile", () -> verify.findViewById(R.id.btnPasswordYes).performClick());
        // With a changed number, saving is expected to request a code (send_otp) instead of
        // updating the profile.
        type(profile, R.id.etProfileContactNumber, "5550100077");
        failsAndCloses("send_otp", () -> profile.findViewById(R.id.ivToolbarIcon).performClick());

        // From the cached list this time.
        ProfileActivity again = start(ProfileActivity.class);
        // The base URL is still unreachable here, so this screen can only use the countries
        // already kept in the session.
        tap(again, R.id.ivToolbarIcon);
        tap(again, R.id.ivToolbarIcon);
        assertNull(((EditText) again.findViewById(R.id.etProfileContactNumber)).getError());

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        tap(again, R.id.ivProfileImage);
        // Only the camera is granted, so tapping the image must still request a permission, with
        // request code 3.
        assertEquals(3, shadowOf(again).getLastRequestedPermission().requestCode);
    }

    /** Storage alone missing asks again; an image picked and cancelled is not sent with the next dialog. */
    @Test
    public void documentImageStaysWithItsDialog() throws Exception {
        signIn();
        // The extra opens the screen as if it were reached from the drawer.
        DocumentActivity screen = start(DocumentActivity.class, new Intent().putExtra("is_click_inside_drawer", true));
        RecyclerView list = screen.findViewById(R.id.rcvDocumentList);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        touchRow(list, 1);
        Dialog upload = ShadowDialog.getLatestDialog();
        tap(upload, R.id.ivDocumentImage);
        // As on the profile, the camera alone is not enough and request code 3 must be asked for.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        // With storage granted too, the gallery can be used, and the picked image is then dropped
        // by cancelling the dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickImage(screen, upload);
        tap(upload, R.id.btnDialogDocumentCancel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // no double tap
        touchRow(list, 1);
        Dialog next = ShadowDialog.getLatestDialog();
        // The fresh dialog has no image of its own, so submitting must show the toast and send
        // nothing; doc2 must not appear among the user's documents.
        tap(next, R.id.btnDialogDocumentSubmit);
        assertEquals(screen.getString(R.string.msg_plz_select_document_image), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().userDocuments.stream().noneMatch(document -> document.documentId.equals("doc2")));

        pickImage(screen, next);
        offline();
        failsAndCloses("upload_document", () -> next.findViewById(R.id.btnDialogDocumentSubmit).performClick());
    }

    /** A corporate request push (231) passes its extraParam on in the broadcast. */
    @Test
    public void corporatePushCarriesItsParameter() {
        start(MainActivity.class);
        String[] received = new String[1];
        // The receiver copies extraParam into the array so the wait below can see when the
        // broadcast arrived.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getStringExtra("extraParam");
            }
        }, new IntentFilter("eber.client.ACTION_NEW_CORPORATE_REQUEST"));
        // The payload is handed to the push library directly, as if it had come from the push
        // service.
        Pushwoosh.deliver(null, "{\"status\":\"231\",\"extraParam\":\"req-7\"}");
        waitUntil("the broadcast", () -> received[0] != null);
        assertEquals("req-7", received[0]);
    }

    /** With neither way chosen the user is told. */
    @Test
    public void forgotPasswordAsksForAChoice() throws Exception {
        ForgotPasswordActivity screen = start(ForgotPasswordActivity.class, account());
        // Neither email nor phone has been chosen before tapping done.
        tap(screen, R.id.btn_done);
        assertEquals(screen.getString(R.string.msg_select_email_or_phone), ShadowToast.getTextOfLatestToast());
        // Failed requests: SignInTest#failedCallsTellTheUser.
    }

    /** After a cancelled request, the next request gets its 60-second timeout again. */
    @Test
    public void waitTimerRunsForTheNextRequest() throws Exception {
        signIn();
        // Both location permissions are granted before the home screen starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainDrawerActivity home = start(MainDrawerActivity.class);
        prefs().setTripId(bookTrip(1));
        // The callback closes the loading dialog once the cancel request answers; the first trip
        // is cancelled by a tap.
        home.showCancelTripDialog(response -> home.dismissLoading());
        tap(home.loadingDialog, R.id.btnCancelTrip);
        waitUntil("the first request cancelled", () -> home.loadingDialog == null);

        String second = bookTrip(1);
        prefs().setTripId(second);
        home.showCancelTripDialog(response -> home.dismissLoading());
        // Advancing the main looper by 61 seconds passes the 60-second timeout by one second, so
        // the timer must have been started again for this request and must cancel the second trip
        // on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitUntil("the second request cancelled by its timeout", () -> server.store().trip(second).cancelled);
    }

    /** On a dense screen the route is fitted with padding; a failed rating closes its dialog. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void historyDetailPadsTheRoute() throws Exception {
        signIn();
        // The trip is accepted, stepped through three statuses and completed so that the history
        // detail shows a finished trip with two markers.
        String tripId = bookTrip(1);
        server.acceptTrip(tripId, "p1");
        for (int status : new int[]{2, 4, 6}) {
            server.setStatus(tripId, status);
        }
        server.completeTrip(tripId);
        TripHistoryDetailActivity screen = start(TripHistoryDetailActivity.class,
                new Intent().putExtra("trip_id", tripId).putExtra("unit", 1));
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(ready -> map[0] = ready);
        waitUntil("the markers", () -> map[0] != null && map[0].getMarkers().size() == 2);
        // The screen's own zoom is compared with a fit of the same markers with zero padding:
        // padding leaves less room for the route, so the padded zoom must be lower. The xhdpi
        // qualifier gives the screen a density of 2, which makes padding in pixels larger.
        float padded = map[0].getCameraPosition().zoom;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Marker marker : map[0].getMarkers()) {
            bounds.include(marker.getPosition());
        }
        map[0].moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
        assertTrue(padded + " < " + map[0].getCameraPosition().zoom, padded < map[0].getCameraPosition().zoom);

        tap(screen, R.id.llHistoryRate);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.feedbackDialogRatingBar)).setRating(4);
        offline();
        failsAndCloses("give_rating", () -> rate.findViewById(R.id.btnDialogSubmitFeedback).performClick());
    }

    /** No bookings shows the "no bookings" text; a failed cancel closes its dialog. */
    @Test
    public void bookingsEmptyShowsTheText() throws Exception {
        signIn();
        BookingActivity empty = start(BookingActivity.class);
        waitUntil("the no-bookings text", () -> empty.findViewById(R.id.tvNoItemBooking).getVisibility() == View.VISIBLE);
        // With the empty text shown the list itself must be hidden.
        assertEquals(View.GONE, empty.findViewById(R.id.rcvBooking).getVisibility());

        // A scheduled trip one day ahead (86,400,000 ms is 24 hours) is created straight through
        // the API while the server is still reachable, so the next screen lists it as row 0.
        JSONObject body = new JSONObject().put("user_id", "u1").put("token", prefs().getToken()).put("latitude", 37.7793).put("longitude", -122.4193).put("source_address", "City Hall")
                .put("d_latitude", 37.788).put("d_longitude", -122.4075).put("destination_address", "Union Square")
                .put("payment_type", 1).put("is_schedule_trip", 1).put("start_time", System.currentTimeMillis() + 86_400_000L);
        ApiClient.getClient().create(ApiService.class).createTrip(ApiClient.toRequestBody(body)).execute();
        BookingActivity screen = start(BookingActivity.class);
        touchRow(screen.findViewById(R.id.rcvBooking), 0);
        Dialog reason = ShadowDialog.getLatestDialog();
        // A cancel reason is chosen so that the confirm button sends cancel_trip.
        reason.findViewById(R.id.rbReasonTwo).performClick();
        offline();
        failsAndCloses("cancel_trip", () -> reason.findViewById(R.id.btnIamSure).performClick());
    }

    /** A refused default card closes the dialog and says why; failed card and wallet calls close theirs. */
    @Test
    public void paymentRefusalsCloseTheDialog() throws Exception {
        signIn();
        card("cardA", 1);
        // The second argument is the default flag, also used for the last four digits: cardA
        // becomes 1111 and default, cardB 1110 and not default.
        card("cardB", 0);
        PaymentActivity screen = start(PaymentActivity.class, new Intent().putExtra("is_click_inside_drawer", true));
        RecyclerView list = screen.findViewById(R.id.card_recycler_view);
        waitUntil("two cards", () -> list.getChildCount() == 2);
        // cardB is removed after the list has loaded, so making it default is refused by the
        // server with error 101.
        server.store().cards.remove("cardB");
        list.getChildAt(1).findViewById(R.id.llCreditCard).performClick();
        waitUntil("the refusal", () -> screen.getString(R.string.error_code_101).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal no progress dialog may still be showing.
        assertFalse(loading());

        offline();
        failsAndCloses("set_default_card", () -> list.getChildAt(1).findViewById(R.id.llCreditCard).performClick());
        failsAndCloses("set_wallet_usage", () -> screen.findViewById(R.id.switchWalletUsed).performClick());
        // The first tap is expected to reveal the amount field; only the tap after an amount is
        // typed sends add_wallet_amount.
        tap(screen, R.id.tvSubmitWalletAmount);
        type(screen, R.id.etWalletAmount, "10");
        failsAndCloses("add_wallet_amount", () -> screen.findViewById(R.id.tvSubmitWalletAmount).performClick());
        // Deleting row 0 opens a confirm dialog, whose yes button sends delete_card.
        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        failsAndCloses("delete_card", () -> confirm.findViewById(R.id.btnYes).performClick());
    }

    /** Each screen's first load that fails closes its progress dialog. */
    @Test
    public void failedLoadsCloseTheDialog() throws Exception {
        signIn();
        offline();
        // Each start runs its first load at once, so starting the screen is itself the failing
        // action.
        failsAndCloses("get_bookings", () -> start(BookingActivity.class));
        failsAndCloses("get_documents", () -> start(DocumentActivity.class, new Intent().putExtra("is_click_inside_drawer", true)));
        failsAndCloses("get_cards", () -> start(PaymentActivity.class, new Intent().putExtra("is_click_inside_drawer", true)));
        failsAndCloses("get_countries", () -> start(ProfileActivity.class));
        failsAndCloses("get_emergency_contacts", () -> start(SettingActivity.class));
        failsAndCloses("get_trip_history", () -> start(TripHistoryActivity.class));
        failsAndCloses("get_trip_detail", () -> start(TripHistoryDetailActivity.class, new Intent().putExtra("trip_id", "t0")));
    }

    /** The sign-in, referral and emergency contact calls that fail close their dialog. */
    @Test
    public void failedActionsCloseTheDialog() throws Exception {
        // The password screen is started and filled before sign-in; its login is only sent after
        // offline().
        EnterPasswordActivity password = start(EnterPasswordActivity.class, account());
        type(password, R.id.etPassword, "secret123");
        signIn();
        addContact(server);
        SettingActivity settings = start(SettingActivity.class);
        RecyclerView contacts = settings.findViewById(R.id.rcvEmergencyContact);
        waitUntil("the contact", () -> contacts.getChildCount() == 1);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers the Contacts provider under the contacts authority so the data URI returned by
        // the picker resolves to its single row.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        tap(settings, R.id.btnAddContact);
        // The picker intent is kept so a result can be sent back for it later.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        ReferralEnterActivity referral = start(ReferralEnterActivity.class);

        offline();
        failsAndCloses("login", () -> password.findViewById(R.id.btnLogin).performClick());
        failsAndCloses("apply_referral", () -> referral.findViewById(R.id.btnReferralSkip).performClick());
        failsAndCloses("update_emergency_contact", () -> contacts.getChildAt(0).findViewById(R.id.switchShareDetails).performClick());
        failsAndCloses("delete_emergency_contact", () -> contacts.getChildAt(0).findViewById(R.id.ivDeleteContact).performClick());
        // Sending the picked contact back makes the screen read the provider and then send
        // add_emergency_contact, which must fail.
        failsAndCloses("add_emergency_contact", () -> shadowOf(settings).receiveResult(
                pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1"))));
    }

    /** Today the buffer holds across the hour; a date refused as out of range is not kept. */
    @Test
    public void scheduleKeepsBufferAndRange() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now 01:00-21:59, so an hour later is still today.
            for (int hours = -11; hours <= 12; hours++) {
                // "%+03d" formats -5 as "-05" and 3 as "+03", giving zones such as GMT-05:00. The
                // 24 offsets from -11 to 12 cover every local hour, so one of them always falls in
                // 01 to 21.
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hours)));
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (hour >= 1 && hour <= 21) {
                    break;
                }
            }
            // A 90-minute buffer means a time 60 minutes ahead on today's date must be refused.
            prefs().setScheduleBufferMinutes(90);
            long[] submitted = new long[1];
            // The anonymous subclass records the submitted date in the array so it can be checked
            // after the OK tap.
            OilChangeScheduleDialog schedule = new OilChangeScheduleDialog(start(MainActivity.class)) {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSubmit(EditText make, EditText model, EditText year, long scheduledDate) {
                    submitted[0] = scheduledDate;
                }
            };
            schedule.show();
            Calendar day = Calendar.getInstance();
            pickDate(schedule, day);
            Calendar later = Calendar.getInstance();
            later.add(Calendar.MINUTE, 60);
            pickTime(schedule, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
            assertEquals(app().getString(R.string.msg_create_trip_for_onward_time), alertMessage());
            // The refused time is not kept in the field.
            assertEquals("", text(schedule, R.id.etScheduleTime));

            day.add(Calendar.DAY_OF_MONTH, 1);
            pickDate(schedule, day);
            Calendar far = (Calendar) day.clone();
            far.add(Calendar.DAY_OF_MONTH, 4);
            // Tomorrow plus four days is five days ahead, out of the allowed range, so the dialog
            // must refuse it and keep tomorrow.
            pickDate(schedule, far);
            assertEquals(app().getString(R.string.msg_create_request_48_hrs), alertMessage());
            pickTime(schedule, 10, 0);
            type(schedule, R.id.etMake, "Toyota");
            type(schedule, R.id.etModel, "Corolla");
            type(schedule, R.id.etYear, "2019");
            tap(schedule, R.id.btnOk);
            Calendar sent = Calendar.getInstance();
            sent.setTimeInMillis(submitted[0]);
            // The submitted date must be tomorrow, not the refused date five days ahead.
            assertEquals(day.get(Calendar.DAY_OF_YEAR), sent.get(Calendar.DAY_OF_YEAR));
        } finally {
            // The default zone is restored even when an assertion fails, so later tests keep their
            // own zone.
            TimeZone.setDefault(zone);
        }
    }

    // ---- helpers ----

    /** The contact picker's answer: one contact with a number. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns the same single row whatever URI, projection or selection is asked for: a name,
         * a has-phone flag of "1" and the number in data1.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "has_phone_number", "data1"});
            cursor.addRow(new Object[]{"Dad", "1", "555-010 0060"});
            return cursor;
        }
        /**
         * The provider holds no data, so writes change nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Makes every call to the app's server fail to connect, as without a connection. */
    static void offline() {
        // Nothing is listening at that address, so every request fails to connect.
        AppConfig.baseUrl = "http://127.0.0.1:9/";
    }

    /**
     * Counts every progress dialog shown so far, including dismissed ones, so the count only rises
     * when a new one appears.
     */
    private static long progressDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog).count();
    }

    /**
     * True while any progress dialog is still on screen.
     */
    private static boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    /** The action opens a progress dialog for its call; the call fails, and the dialog must close. */
    static void failsAndCloses(String call, Runnable action) {
        long before = progressDialogs();
        action.run();
        // Both parts are needed: a new dialog proves the call started, and none showing proves the
        // failure closed it. For example, with 2 shown before, a third that opens and is dismissed
        // gives 3 > 2 with nothing loading; an action that shows no dialog never ends the wait.
        waitUntil("a failed " + call + " closing its progress dialog", () -> progressDialogs() > before && !loading());
    }

    private static void pickImage(Activity screen, Dialog upload) throws Exception {
        tap(upload, R.id.ivDocumentImage);
        // The gallery choice starts the picker for a result, which is answered below.
        tap(dialog(CameraChoiceDialog.class), R.id.btnGallery);
        File image = new File(screen.getCacheDir(), "id-card.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 40 by 30 PNG is written so the screen has a decodable file behind the
            // returned URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        // Gives the screen 500 ms of real time to decode the image, using waitUntil rather than a
        // plain sleep.
        long end = System.currentTimeMillis() + 500;
        waitUntil("the image decoded", () -> System.currentTimeMillis() > end);
    }

    private static void pickDate(OilChangeScheduleDialog schedule, Calendar day) {
        tap(schedule, R.id.etScheduleDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The Calendar month is 0-based, as updateDate expects, so it is passed on unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming runs the dialog's own date check, which may show an alert instead of keeping
        // the date.
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void pickTime(OilChangeScheduleDialog schedule, int hour, int minute) {
        tap(schedule, R.id.etScheduleTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The values go through the picker, so the dialog's buffer check sees them as if the user
        // had chosen them.
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void click(View view) {
        view.performClick();
        // Idling the main looper runs what the click posted, so the alert or field text is in
        // place when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An emergency contact of Jane's on the server. */
    static void addContact(com.evvetix.server.ReplacementServer server) {
        // The contact belongs to u1, the same user the cards are created for.
        Store.Contact contact = new Store.Contact();
        contact.id = "c1";
        contact.userId = "u1";
        contact.name = "Mum";
        contact.phone = "5550100050";
        server.store().contacts.put(contact.id, contact);
    }

    private void card(String id, int isDefault) {
        Store.Card card = new Store.Card();
        card.id = id;
        card.userId = "u1";
        // With isDefault 1 this gives "1111", with 0 "1110".
        card.lastFour = "111" + isDefault;
        card.cardType = "visa";
        card.paymentToken = "tok_" + id;
        card.isDefault = isDefault;
        server.store().cards.put(id, card);
    }

    private static Intent account() {
        // Takes the first country of the validator's list and a phone number, the extras the
        // sign-in screens read.
        return new Intent().putExtra("country", validator().getCountryList().get(0)).putExtra("phone", "5550100001");
    }

    private static ResponseValidator validator() {
        // Initialized with the application on every call so the country list is loaded before use.
        ResponseValidator validator = ResponseValidator.getInstance();
        validator.initialize(app());
        return validator;
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(app());
    }

    private static String text(Activity activity, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
