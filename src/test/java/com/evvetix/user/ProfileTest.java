/*
 * Tests the profile screen: showing it, entering edit mode, validating fields and saving through
 * the server. The save path runs through a one-time code when the phone number changes, then the
 * current password in `PasswordVerifyDialog`. `open` signs in, enables phone verification in
 * preferences, waits for the country list to reach `AppSession`, and taps the toolbar icon to
 * start editing. A second toolbar tap saves. Picture tests grant or refuse camera and storage
 * permissions, feed an image through the camera or gallery result, and pass the crop screen's
 * result back with `crop`.
 */
package com.evvetix.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetix.server.Store;
import com.evvetix.user.components.CameraChoiceDialog;
import com.evvetix.user.components.EnableDisableDialog;
import com.evvetix.user.components.OtpEntryDialog;
import com.evvetix.user.components.PasswordVerifyDialog;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.GlideHelper;
import com.evvetix.user.utils.PreferenceHelper;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, its save rules, the picture. */
public class ProfileTest extends AppTestCase {
    /**
     * The same two permissions are both granted to the application and passed as the names array
     * of simulated permission results.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    private ProfileActivity open() throws Exception {
        signIn();
        prefs().setPhoneVerificationEnabled(true); // as the splash stores the server's setting
        ProfileActivity profile = start(ProfileActivity.class);
        // Editing starts only once the country list has reached the session, so the phone field's
        // limits come from it.
        waitUntil("the countries", () -> AppSession.getInstance().getCountries() != null);
        tap(profile, R.id.ivToolbarIcon); // edit
        return profile;
    }

    private static PreferenceHelper prefs() {
        // Reads preferences through the application context, so any test can check what a save
        // stored without holding the activity.
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private Store.User jane() {
        return server.store().users.get("u1");
    }

    private static void confirmPassword(String password) {
        // Every save finishes with this dialog. An empty password is refused in the app, and a
        // wrong one is refused by the server.
        PasswordVerifyDialog verify = dialog(PasswordVerifyDialog.class);
        type(verify, R.id.etPasswordInput, password);
        tap(verify, R.id.btnPasswordYes);
    }

    /** Runs the crop stand-in the screen started and hands its result back. */
    private static void crop(Activity from) {
        // Takes the crop request the screen started, runs that activity through its lifecycle with
        // `setup`, and hands its result code and intent back to the screen.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        shadowOf(from).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void editVerifyPhoneAndSaveWithNewPassword() throws Exception {
        server.store().countries.get(2).maxLength = 11; // GB: the server's limits replace the bundled ones
        signIn();
        // Started without `open`, the screen is in view mode: the fields are filled from the
        // account but not enabled.
        ProfileActivity shown = start(ProfileActivity.class);
        assertEquals("[Profile, Jane, Doe, jane@example.com, +1, 5550100001, San Francisco, Change password]",
                String.valueOf(texts(shown.getWindow().getDecorView())));
        assertFalse(shown.findViewById(R.id.etProfileFirstName).isEnabled());
        waitUntil("the countries", () -> AppSession.getInstance().getCountries() != null);
        // The country at index 2 now reports the server's limit of 11.
        assertEquals(11, AppSession.getInstance().getCountries().get(2).getMaxLength());

        // `open` signs in again and starts a fresh screen in edit mode.
        ProfileActivity profile = open();
        type(profile, R.id.etProfileFirstName, "Janet");
        type(profile, R.id.etProfileContactNumber, "5550100009");
        // The new-password field stays disabled until Change password is tapped.
        assertFalse(profile.findViewById(R.id.etNewPassword).isEnabled());
        tap(profile, R.id.btnChangePassword);
        assertTrue(profile.findViewById(R.id.etNewPassword).isEnabled());
        type(profile, R.id.etNewPassword, "newpass1");
        // The phone changed, so saving first asks for the code that was sent to the new number.
        tap(profile, R.id.ivToolbarIcon);
        OtpEntryDialog otp = dialog(OtpEntryDialog.class);
        // The code is read from the SMS the store recorded for that number.
        type(otp, R.id.etSmsOtp, server.store().lastOtp("5550100009"));
        tap(otp, R.id.btnOtpSubmit);
        confirmPassword("secret123");
        waitUntil("the profile saved", profile::isFinishing);

        // The store and the saved preferences must both hold the new name and phone, and the new
        // password must work.
        assertEquals("Janet 5550100009", jane().firstName + " " + jane().phone);
        assertTrue(jane().checkPassword("newpass1"));
        assertEquals("Janet 5550100009", prefs().getFirstName() + " " + prefs().getPhone());
    }

    @Test
    public void saveRefusals() throws Exception {
        ProfileActivity profile = open();
        // These are parallel arrays of field, refused value and restoring value. Each round
        // restores its field so that the next round's refusal comes only from its own field.
        int[] fields = {R.id.etProfileFirstName, R.id.etNewPassword, R.id.etProfileContactNumber, R.id.etProfileEmail};
        String[] values = {" ", "abc", "55501", "jane@"};
        String[] fixed = {"Jane", "", "5550100001", "jane@example.com"};
        for (int i = 0; i < values.length; i++) {
            // The new-password field has to be enabled before it can be typed into.
            if (i == 1) {
                tap(profile, R.id.btnChangePassword);
            }
            type(profile, fields[i], values[i]);
            tap(profile, R.id.ivToolbarIcon);
            // The refusal shows as an error on the field itself, and the value is named in a
            // failure.
            assertNotNull(values[i], ((EditText) profile.findViewById(fields[i])).getError());
            type(profile, fields[i], fixed[i]);
        }

        type(profile, R.id.etProfileContactNumber, "5550100002"); // John's
        tap(profile, R.id.ivToolbarIcon);
        waitUntil("the refusal", () -> "This phone number is already registered".equals(alertMessage()));

        type(profile, R.id.etProfileContactNumber, "5550100009");
        tap(profile, R.id.ivToolbarIcon);
        OtpEntryDialog otp = dialog(OtpEntryDialog.class);
        // Picks a code that surely differs from the one sent: "111111" if the sent code is
        // "000000", otherwise "000000".
        type(otp, R.id.etSmsOtp, "000000".equals(server.store().lastOtp("5550100009")) ? "111111" : "000000");
        tap(otp, R.id.btnOtpSubmit);
        confirmPassword("secret123"); // the server, not the app, checks the code
        waitUntil("the wrong code refused", () -> "The OTP is wrong".equals(ShadowToast.getTextOfLatestToast()));
        // The refused code leaves the stored phone unchanged.
        assertEquals("5550100001", jane().phone);

        // the number unchanged: no code; the current password must be given and right
        type(profile, R.id.etProfileContactNumber, "5550100001");
        type(profile, R.id.etProfileFirstName, "Janet");
        tap(profile, R.id.ivToolbarIcon);
        PasswordVerifyDialog verify = dialog(PasswordVerifyDialog.class);
        // Tapping Yes with an empty password is refused in the app with an alert, before any call
        // is made.
        tap(verify, R.id.btnPasswordYes);
        assertEquals(profile.getString(R.string.msg_enter_password), alertMessage());
        type(verify, R.id.etPasswordInput, "wrongpass");
        tap(verify, R.id.btnPasswordYes);
        waitUntil("the server's refusal", () -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        // After the server's refusal the screen stays open and the name is not saved.
        assertFalse(profile.isFinishing());
        assertEquals("Jane", jane().firstName);
        // Only the one change of number sent a code. Saving with the number unchanged sends none.
        assertEquals(1, server.store().sms.size());
    }

    @Test
    public void pictureFromCameraIsCroppedSentOnSaveAndShown() throws Exception {
        // Both permissions are granted before the tap, so tapping the picture goes straight to the
        // camera/gallery chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        ProfileActivity profile = open();
        tap(profile, R.id.ivProfileImage);
        tap(dialog(CameraChoiceDialog.class), R.id.btnCamera);
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture intent names where the photo must go. The test writes a 40×30 PNG there,
        // playing the camera's part.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = profile.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Camera results carry no data, so the screen reads the image from the output URI it
        // chose.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(profile);
        tap(profile, R.id.ivToolbarIcon);
        confirmPassword("secret123");
        waitUntil("the profile saved", profile::isFinishing);
        // The server stores the uploaded picture under a path starting with "uploads/".
        assertTrue(jane().picture.startsWith("uploads/"));

        // the stored picture, loaded through GlideHelper, reaches an ImageView
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Loads the stored path from the app's base URL, scaled to 30×30. A `BitmapDrawable` in
        // the view means the image downloaded and decoded.
        GlideHelper.with(RuntimeEnvironment.getApplication()).load(AppConfig.baseUrl + jane().picture)
                .override(30, 30).into(view);
        waitUntil("the picture shown", () -> view.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void picturePermissionsAndCropError() throws Exception {
        ProfileActivity profile = open();
        tap(profile, R.id.ivProfileImage);
        // Without the permissions, tapping the picture requests them with request code 3.
        assertEquals(3, shadowOf(profile).getLastRequestedPermission().requestCode);
        profile.onRequestPermissionsResult(3, CAMERA, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}); // refused for good
        tap(dialog(EnableDisableDialog.class), R.id.btnEnable);
        // Enable in the dialog opens the app settings for a result, also with code 3.
        assertEquals(3, shadowOf(profile).getNextStartedActivityForResult().requestCode); // app settings

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The granted result is delivered by hand, and the chooser opens this time.
        profile.onRequestPermissionsResult(3, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        tap(dialog(CameraChoiceDialog.class), R.id.btnGallery);
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Points the gallery result at a file that does not exist, so cropping fails and the alert
        // names the file.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(profile.getCacheDir(), "missing.jpg"))));
        crop(profile);
        assertTrue(alertMessage().contains("missing.jpg"));

        tap(profile, R.id.ivToolbarIcon);
        confirmPassword("secret123");
        waitUntil("the profile saved", profile::isFinishing);
        // The failed crop leaves no picture, and the save still goes through with an empty picture
        // path.
        assertEquals("", jane().picture);
    }

    /** With no country list the bundled limits hold; a save that cannot reach the server says so. */
    @Test
    public void offlineCountriesAndSave() throws Exception {
        signIn();
        RegressionTest.offline();
        // A one-element array lets the lambda hand the started activity out.
        ProfileActivity[] profile = {null};
        // The country call fails, but the screen still opens with its bundled country limits.
        RegressionTest.failsAndCloses("get_countries", () -> profile[0] = start(ProfileActivity.class));
        tap(profile[0], R.id.ivToolbarIcon);
        // The first tap enters edit mode and the second saves. The phone is unchanged, so the
        // password dialog comes straight away.
        tap(profile[0], R.id.ivToolbarIcon);
        PasswordVerifyDialog verify = dialog(PasswordVerifyDialog.class);
        type(verify, R.id.etPasswordInput, "secret123");
        RegressionTest.failsAndCloses("update_profile", () -> verify.findViewById(R.id.btnPasswordYes).performClick());
        // The failed save ends in the generic unknown-error toast.
        assertEquals(profile[0].getString(R.string.error_code_unknown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressAndZipCodeSaved() throws Exception {
        ProfileActivity profile = open();
        type(profile, R.id.etProfileAddress, "1 Main St");
        type(profile, R.id.etProfileZipCode, "94105");
        tap(profile, R.id.ivToolbarIcon);
        confirmPassword("secret123");
        waitUntil("the profile saved", profile::isFinishing);
        assertEquals("1 Main St 94105", jane().address + " " + jane().zipCode);
        // A fresh screen shows the saved address and zip code, so both fields are read back from
        // the account.
        ProfileActivity again = start(ProfileActivity.class);
        assertEquals("1 Main St 94105", ((TextView) again.findViewById(R.id.etProfileAddress)).getText() + " "
                + ((TextView) again.findViewById(R.id.etProfileZipCode)).getText());
    }
}
