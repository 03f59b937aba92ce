/*
 * Drives the settings screen against the test server. It checks that the three sound switches
 * persist in PreferenceHelper, that choosing a language restarts the app only when the language
 * changes, and that emergency contacts can be listed, added from the contacts picker, shared and
 * deleted, up to a limit of five. Contacts are seeded straight into the server store, and the
 * screen is opened after sign-in; open() then waits for its first contact load. The picker's
 * answer comes from a content provider registered under the contacts authority. It returns
 * whatever rows the test put in its static list, and the test then hands the pick result back to
 * the activity.
 */
package com.evvetix.user;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.server.Store;
import com.evvetix.user.components.EnableDisableDialog;
import com.evvetix.user.components.LanguageDialog;
import com.evvetix.user.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: sounds, language, emergency contacts. */
public class SettingsTest extends AppTestCase {

    /** The contacts app's answer to the picker: rows of display_name, has_phone_number, data1 (the number). */
    public static class PickedContacts extends ContentProvider {
        /**
         * Static and shared between queries; pick() clears and refills the list before each
         * result, so rows from one pick never reach a later query.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Ignores the URI, projection, selection and order, and returns every stored row under the
         * same three columns whatever the screen asks for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "has_phone_number", "data1"});
            rows.forEach(cursor::addRow);
            return cursor;
        }
    }

    private static PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Seeds contacts for user u1 with ids seed0, seed1 and so on; ids, names and phones are unique
     * by index, and ride sharing is on (1) for each.
     */
    private void seedContacts(int count) {
        for (int i = 0; i < count; i++) {
            Store.Contact contact = new Store.Contact();
            contact.id = "seed" + i;
            contact.userId = "u1";
            contact.name = "Contact " + i;
            contact.phone = "555010020" + i;
            contact.isAlwaysShareRideDetail = 1;
            server.store().contacts.put(contact.id, contact);
        }
    }

    /**
     * Waits until the latest dialog has closed, taken as the end of the screen's contact load, so
     * list counts read afterwards come from the server.
     */
    private SettingActivity open() throws Exception {
        signIn();
        SettingActivity settings = start(SettingActivity.class);
        waitUntil("the contacts", () -> !ShadowDialog.getLatestDialog().isShowing());
        return settings;
    }

    private static RecyclerView list(Activity settings) {
        return settings.findViewById(R.id.rcvEmergencyContact);
    }

    private static String rowName(Activity settings, int position) {
        return ((TextView) row(list(settings), position).findViewById(R.id.tvContactName)).getText().toString();
    }

    /** Hands the contacts picker's answer to the screen that asked for it. */
    private static void pick(Activity settings, Object[]... picked) {
        // The screen must already have asked for a pick; reading the request removes it from the
        // queue, so a later read only sees newer requests.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        PickedContacts.rows.clear();
        java.util.Collections.addAll(PickedContacts.rows, picked);
        // Registers the provider under the contacts authority so the result URI below resolves to
        // it.
        Robolectric.buildContentProvider(PickedContacts.class).create("com.android.contacts");
        // The data URI only needs that authority; the provider's query ignores the path.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
    }

    @Test
    public void soundSwitchesAreStoredAndReadBack() throws Exception {
        signIn();
        // Driver-arrived starts off, so the screen should show true false true, which proves each
        // switch follows its own preference.
        prefs().setDriverArrivedSound(false);
        SettingActivity settings = start(SettingActivity.class);
        assertEquals("true false true", checked(settings));
        // Tapping each switch once inverts all three. Opening a fresh screen afterwards shows that
        // the values come back from storage and not from view state.
        tap(settings, R.id.switchTripStatusSound);
        tap(settings, R.id.switchDriverArrivedSound);
        tap(settings, R.id.switchPushNotificationSound);
        assertEquals("false true false", prefs().isTripStatusSoundEnabled() + " "
                + prefs().isDriverArrivedSoundEnabled() + " " + prefs().isPushNotificationSoundEnabled());
        assertEquals("false true false", checked(start(SettingActivity.class)));
    }

    /**
     * Joins the three switch states in screen order: trip status, driver arrived, push
     * notification.
     */
    private static String checked(SettingActivity settings) {
        return settings.switchTripStatus.isChecked() + " " + settings.switchDriverArrived.isChecked() + " "
                + settings.switchPushNotification.isChecked();
    }

    @Test
    public void languageChosenRestartsTheAppOnlyWhenChanged() throws Exception {
        signIn();
        prefs().setLanguage("fr"); // a language chosen earlier
        SettingActivity settings = start(SettingActivity.class);
        // The stored language must already shape the activity's resources when it starts.
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        tap(settings, R.id.llLanguage);
        LanguageDialog languages = dialog(LanguageDialog.class);
        ListView list = languages.findViewById(R.id.lvLanguages);
        assertEquals("English", list.getAdapter().getItem(0));
        // Row 0 is English; performItemClick with a null view is enough to fire the dialog's item
        // listener.
        list.performItemClick(null, 0, 0);
        assertEquals("en", prefs().getLanguage());
        assertTrue(settings.isFinishing());
        // The restart goes to the splash screen with CLEAR_TASK, so the app rebuilds under the new
        // locale without the old screens.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // the same language again: the dialog just closes
        SettingActivity same = start(SettingActivity.class);
        assertEquals("en", same.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("English", ((TextView) same.findViewById(R.id.tvLanguage)).getText().toString());
        tap(same, R.id.tvLanguage); // the name opens the dialog as its row does
        languages = dialog(LanguageDialog.class);
        ((ListView) languages.findViewById(R.id.lvLanguages)).performItemClick(null, 0, 0);
        // Choosing the language already in use closes the dialog, but the screen neither finishes
        // nor starts another activity.
        assertFalse(languages.isShowing());
        assertFalse(same.isFinishing());
        assertNull(shadowOf(same).getNextStartedActivity());
    }

    @Test
    public void emergencyContactsListedAddedSharedDeleted() throws Exception {
        seedContacts(1);
        // Granting READ_CONTACTS beforehand makes Add open the picker directly instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SettingActivity settings = open();
        assertEquals(1, list(settings).getAdapter().getItemCount());
        assertEquals("Contact 0", rowName(settings, 0));

        tap(settings, R.id.btnAddContact);
        // The first row has no phone number, so the screen shows the empty-contact alert; the
        // second row is still added as a new contact.
        pick(settings, new Object[]{"No Number", "0", null}, new Object[]{"Ann Lee", "1", "555-010 0123"});
        assertEquals(settings.getString(R.string.msg_selected_contact_is_empty), alertMessage());
        waitUntil("the contact added", () -> list(settings).getAdapter().getItemCount() == 2);
        assertEquals("Ann Lee", rowName(settings, 1));
        Store.Contact ann = server.store().contacts.values().stream()
                .filter(contact -> contact.name.equals("Ann Lee")).findFirst().get();
        // The stored phone keeps only digits, with the space and dash removed, and a new contact
        // shares ride details by default (1).
        assertEquals("5550100123 1", ann.phone + " " + ann.isAlwaysShareRideDetail);

        row(list(settings), 1).findViewById(R.id.switchShareDetails).performClick();
        // The variable holds the server's live record, so its flag changes as soon as the update
        // call lands.
        waitUntil("sharing off", () -> ann.isAlwaysShareRideDetail == 0);
        okhttp3.OkHttpClient client = (okhttp3.OkHttpClient) com.evvetix.user.network.ApiClient.getClient().callFactory();
        // Waiting for the HTTP client to have no running calls, then draining the main looper,
        // lets the update's response reach the list before the delete below.
        waitUntil("the update answered", () -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Row 0 is the seeded contact; after it is deleted, the added contact moves up to row 0
        // with sharing off.
        row(list(settings), 0).findViewById(R.id.ivDeleteContact).performClick();
        waitUntil("the contact deleted", () -> list(settings).getAdapter().getItemCount() == 1);
        assertFalse(server.store().contacts.containsKey("seed0"));
        assertEquals("Ann Lee", rowName(settings, 0));
        assertFalse(((SwitchCompat) row(list(settings), 0).findViewById(R.id.switchShareDetails)).isChecked());
    }

    @Test
    public void atMostFiveContacts() throws Exception {
        seedContacts(5);
        SettingActivity settings = open();
        assertEquals(5, list(settings).getAdapter().getItemCount());
        // tvMaxContacts stays hidden even with five contacts; the limit is reported through the
        // alerts below.
        assertEquals(View.GONE, settings.findViewById(R.id.tvMaxContacts).getVisibility());

        // first grant: the picker opens without the local check, the server refuses a sixth
        tap(settings, R.id.btnAddContact);
        // Without the permission, Add asks for it with request code 5 instead of opening the
        // picker.
        assertEquals(5, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant goes straight to the result handler. On this path the picker opens without the
        // local count, so only the server's refusal stops a sixth contact.
        settings.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        pick(settings, new Object[]{"Ann Lee", "1", "5550100123"});
        waitUntil("the refusal", () -> "You can add at most 5 emergency contacts".equals(alertMessage()));
        assertEquals(5, server.store().contacts.size());

        // granted already: the screen refuses itself
        while (shadowOf(settings).getNextStartedActivityForResult() != null) ; // earlier requests
        tap(settings, R.id.btnAddContact);
        assertEquals(settings.getString(R.string.msg_add_max_5_contact), alertMessage());
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
    }

    /** Contacts refused for good: the dialog opens the app's settings, or leaves the app open. */
    @Test
    public void contactsRefusedForGood() throws Exception {
        SettingActivity settings = open();
        String[] contacts = {Manifest.permission.READ_CONTACTS};
        // A denial for request code 5 opens the EnableDisableDialog; its enable button leads to
        // the app's details page in the system settings.
        settings.onRequestPermissionsResult(5, contacts, new int[]{PackageManager.PERMISSION_DENIED});
        tap(dialog(EnableDisableDialog.class), R.id.btnEnable);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        // After a second denial, the disable button leaves the screen open and only shows a toast.
        settings.onRequestPermissionsResult(5, contacts, new int[]{PackageManager.PERMISSION_DENIED});
        tap(dialog(EnableDisableDialog.class), R.id.btnDisable);
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.msg_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    /** A share change that does not reach the server shows the saved flag again. */
    @Test
    public void failedShareChangeRestoresTheSwitch() throws Exception {
        seedContacts(1);
        SettingActivity settings = open();
        // With no connection, the share change fails. failsAndCloses is given the call name
        // update_emergency_contact and the click that sends it.
        RegressionTest.offline();
        RegressionTest.failsAndCloses("update_emergency_contact",
                () -> row(list(settings), 0).findViewById(R.id.switchShareDetails).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The seeded contact shares (1), so the switch must show as checked again after the failed
        // change.
        assertTrue(((SwitchCompat) row(list(settings), 0).findViewById(R.id.switchShareDetails)).isChecked());
    }
}
