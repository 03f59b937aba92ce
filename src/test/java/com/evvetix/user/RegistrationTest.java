/*
 * Tests sign-up from the main screen through registration, the phone code, the referral step and
 * the documents step, ending at the payment screen. A manual sign-up passes the typed phone number
 * to `RegisterActivity`, which opens `OtpVerifyActivity` for a result. The server then checks the
 * code and creates the user, and the session token and user id are written to preferences. Social
 * sign-up arrives with intent extras and, with verification switched off in the store's settings,
 * goes straight to referral. Documents are listed from the server, uploaded through a dialog with
 * a date picker and an image chooser, and the last test checks that each failing call is reported
 * to the user.
 */
package com.evvetix.user;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.server.Store;
import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.components.CountryCodeDialog;
import com.evvetix.user.components.EnableDisableDialog;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static com.evvetix.user.SignInTest.account;
import static com.evvetix.user.SignInTest.failsAndTells;
import static com.evvetix.user.SignInTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up: registration, phone code, referral, documents. */
public class RegistrationTest extends AppTestCase {

    @Test
    public void registerVerifiesThePhoneThenTakesAReferralCode() {
        // Runs the splash first and continues on the screen it starts, as a real launch would.
        Activity main = next(start(SplashScreenActivity.class));
        type(main, R.id.etMainPhone, "5550123456");
        tap(main, R.id.btnMainRegister);
        RegisterActivity register = (RegisterActivity) next(main);
        // The phone number typed on the main screen is carried into registration.
        assertEquals("5550123456", text(register, R.id.etContactNumber));
        type(register, R.id.etFirstName, "Ann");
        type(register, R.id.etLastName, "Lee");
        type(register, R.id.etRegisterEmailId, "ann@example.com");
        type(register, R.id.etRegisterPassword, "secret1");
        // Clears the started screens, so `enterCode` only finds the code screen it is waiting for.
        shadowOf(register).clearNextStartedActivities();
        // The code reaches the phone by SMS alone; the server refuses a wrong one.
        enterCode(register, false);
        waitUntil("the refusal", () -> "The OTP is wrong".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong code creates no user.
        assertNull(server.store().userByPhone("+1", "5550123456"));
        enterCode(register, true);
        // Rotated before the referral step: the held session token is kept.
        ReferralEnterActivity referral = Robolectric.buildActivity(ReferralEnterActivity.class, nextIntent(register))
                .setup().recreate().get();
        Store.User ann = server.store().userByPhone("+1", "5550123456");
        assertEquals("Ann", ann.firstName);
        // The user gets country "US", matching the +1 dialling code the number was registered
        // with.
        assertEquals("US", ann.country);
        PreferenceHelper prefs = PreferenceHelper.getInstance(referral);
        // Preferences already hold the new user's id when the referral step starts.
        assertEquals(ann.id, prefs.getUserId());

        type(referral, R.id.etReferralCode, "NOPE1");
        tap(referral, R.id.btnReferralSubmit);
        // An unknown code shows the invalid-referral row and stays on the screen.
        waitUntil("the invalid row", () -> referral.findViewById(R.id.llInvalidReferral).getVisibility() == View.VISIBLE);
        type(referral, R.id.etReferralCode, "JANE10");
        tap(referral, R.id.btnReferralSubmit);
        Intent documents = nextIntent(referral);
        assertEquals(DocumentActivity.class.getName(), documents.getComponent().getClassName());
        // The documents step is started with the drawer flag false, which marks the sign-up path.
        assertFalse(documents.getBooleanExtra("is_click_inside_drawer", true));
        assertEquals(ann.token, prefs.getToken());
        assertEquals(ann.referralCode, prefs.getReferralCode());
        assertEquals(1, ann.isReferral);
        // A valid code leaves two referral-credit records in the store.
        assertEquals(2, server.store().referralCredits.size());
    }

    @Test
    public void socialSignUpPicksACountryAndSkipsReferralAndEmptyDocuments() {
        // With phone and email checks off, Register sends the sign-up directly, with no code
        // screen.
        server.store().settings.phoneVerificationEnabled = false;
        server.store().settings.emailValidationEnabled = false;
        // Runs the splash first, so the app has been through its normal start-up before
        // registration.
        next(start(SplashScreenActivity.class));
        // The social extras arrive as a social login would pass them: login type, email, names and
        // the provider's id.
        RegisterActivity register = start(RegisterActivity.class, new Intent().putExtra("login_by", "google")
                .putExtra("email", "raj@example.com").putExtra("first_name", "Raj").putExtra("last_name", "Kumar")
                .putExtra("social_unique_id", "g-123"));
        tap(register, R.id.tvCountryCode);
        CountryCodeDialog picker = dialog(CountryCodeDialog.class);
        RecyclerView countries = picker.findViewById(R.id.rcvCountryCode);
        type(picker, R.id.etCountrySearch, "Ind");
        // The search is typed into the picker, and the list filters down to the single row for
        // "Ind".
        waitUntil("the search", () -> countries.getAdapter().getItemCount() == 1);
        touchRow(countries, 0);
        assertEquals("+91", text(register, R.id.tvCountryCode));
        type(register, R.id.etContactNumber, "98765432109");
        // The field keeps only ten digits for this country: "98765432109" becomes "9876543210".
        assertEquals("9876543210", text(register, R.id.etContactNumber));
        tap(register, R.id.btnRegister);
        // No code screen comes between Register and the referral step.
        ReferralEnterActivity referral = (ReferralEnterActivity) next(register);
        Store.User raj = server.store().userByPhone("+91", "9876543210");
        assertEquals("IN", raj.country);
        assertEquals("google", raj.loginBy);
        assertEquals("g-123", raj.socialUniqueId);

        // The admin drops the document types: the documents step finds none and moves on.
        server.store().documentTypes.clear();
        tap(referral, R.id.btnReferralSkip);
        DocumentActivity documents = (DocumentActivity) next(referral);
        // Skipping the code still sets `isReferral` to 1.
        assertEquals(1, raj.isReferral);
        assertEquals(raj.token, PreferenceHelper.getInstance(documents).getToken());
        // With no document types the documents step goes on to payment and marks documents as
        // uploaded.
        assertEquals(PaymentActivity.class.getName(), nextIntent(documents).getComponent().getClassName());
        assertEquals(1, PreferenceHelper.getInstance(documents).getIsDocumentsUploaded());
    }

    @Test
    public void registerRefusesAKnownPhoneAndAsksBeforeLeaving() {
        // Clears the screens the splash started, so the check below sees only what Register
        // starts.
        shadowOf(next(start(SplashScreenActivity.class))).clearNextStartedActivities();
        // The number belongs to an existing user, u1.
        RegisterActivity register = start(RegisterActivity.class, account("5550100001").putExtra("login_by", "manual"));
        type(register, R.id.etFirstName, "Jane");
        type(register, R.id.etRegisterEmailId, "jane2@example.com");
        type(register, R.id.etRegisterPassword, "secret1");
        tap(register, R.id.btnRegister);
        waitUntil("the refusal", () -> register.getString(R.string.error_user_already_register).equals(alertMessage()));
        // The refused number opens no code screen.
        assertNull(shadowOf(register).getNextStartedActivityForResult());

        // Back asks to discard the form. No keeps the screen, and Yes returns to `MainActivity`.
        register.onBackPressed();
        BigLabelDialog confirm = dialog(BigLabelDialog.class);
        assertEquals(register.getString(R.string.msg_not_save), text(confirm, R.id.tvDialogMessage));
        tap(confirm, R.id.btnNo);
        assertFalse(register.isFinishing());
        register.onBackPressed();
        tap(dialog(BigLabelDialog.class), R.id.btnYes);
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
        // The refusal added no user, so the store still has its two.
        assertEquals(2, server.store().users.size());
    }

    @Test
    public void documentsAreUploadedThenLeadToPayment() throws Exception {
        // Starts u1 from no documents and the uploaded flag at 0, so every required document is
        // still owed.
        server.store().userDocuments.removeIf(document -> document.userId.equals("u1"));
        server.store().users.get("u1").isDocumentUploaded = 0;
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        DocumentActivity screen = start(DocumentActivity.class, new Intent().putExtra("is_click_inside_drawer", false));
        RecyclerView list = screen.findViewById(R.id.rcvDocumentList);
        // Two document types are listed: the first required, the second not.
        waitUntil("the documents", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(texts(row(list, 0)).contains(screen.getString(R.string.text_required)));
        assertFalse(texts(row(list, 1)).contains(screen.getString(R.string.text_required)));
        // Submit is refused while a required document is missing, and no screen is started.
        tap(screen, R.id.btnSubmitDocument);
        assertEquals(screen.getString(R.string.msg_upload_all_document), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // On the sign-up path, back offers to log out. No keeps the screen.
        screen.onBackPressed();
        BigLabelDialog logout = dialog(BigLabelDialog.class);
        assertEquals(screen.getString(R.string.text_logout), text(logout, R.id.tvDialogLabel));
        tap(logout, R.id.btnNo);

        touchRow(list, 0);
        Dialog upload = dialog(Dialog.class);
        assertEquals("National ID", text(upload, R.id.tvDocumentTitle));
        // Submitting without a document number is refused with a toast.
        tap(upload, R.id.btnDialogDocumentSubmit);
        assertEquals(screen.getString(R.string.msg_plz_enter_document_unique_code), ShadowToast.getTextOfLatestToast());
        type(upload, R.id.etDocumentNumber, "ID-42");
        upload.findViewById(R.id.etExpireDate).performClick();
        DatePickerDialog date = dialog(DatePickerDialog.class);
        // Picks 15 January of next year, so the expiry is always in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        date.updateDate(year, Calendar.JANUARY, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the date", () -> !date.isShowing());
        // The field shows the picked day as year-month-day, for example year + "-01-15".
        assertEquals(year + "-01-15", text(upload, R.id.etExpireDate));

        upload.findViewById(R.id.ivDocumentImage).performClick();
        tap(dialog(com.evvetix.user.components.CameraChoiceDialog.class), R.id.btnGallery);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A small PNG in the cache directory plays the picked gallery image.
        File image = new File(screen.getCacheDir(), "id.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        tap(upload, R.id.btnDialogDocumentSubmit);
        // Waits for the preference flag the upload sets once all required documents are in.
        waitUntil("the upload", () -> PreferenceHelper.getInstance(screen).getIsDocumentsUploaded() == 1);
        Store.UserDocument saved = server.store().userDocuments.stream()
                .filter(document -> document.userId.equals("u1")).findFirst().get();
        assertEquals("ID-42", saved.uniqueCode);
        // The stored expiry begins with the picked day.
        assertTrue(saved.expiredDate.startsWith(year + "-01-15"));
        assertFalse(saved.picture.isEmpty());
        // The list row now shows the number label followed by "ID-42".
        assertTrue(texts(list).contains(screen.getString(R.string.text_id_number) + " ID-42"));

        // The sign-up's payment step follows, neither from the drawer nor an invoice.
        tap(screen, R.id.btnSubmitDocument);
        Intent payment = nextIntent(screen);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // Payment is started with the drawer flag false, as in sign-up.
        assertFalse(payment.getBooleanExtra("is_click_inside_drawer", true));
    }

    /** Failed calls tell the user; the camera refused with storage granted leads to the settings dialog. */
    @Test
    public void failedCallsTellTheUserAndARefusedCameraIsNotAskedAgain() throws Exception {
        signIn();
        // Only storage is granted, so the camera alone is missing when the image is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DocumentActivity screen = start(DocumentActivity.class, new Intent().putExtra("is_click_inside_drawer", true));
        RecyclerView list = screen.findViewById(R.id.rcvDocumentList);
        waitUntil("the documents", () -> list.getAdapter().getItemCount() == 2);
        touchRow(list, 1);
        Dialog upload = dialog(Dialog.class);
        tap(upload, R.id.ivDocumentImage);
        // Camera denied with storage granted leads to the settings dialog, which is dismissed
        // here.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        dialog(EnableDisableDialog.class).dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera now granted, tapping the image goes straight to the chooser.
        tap(upload, R.id.ivDocumentImage);
        tap(dialog(com.evvetix.user.components.CameraChoiceDialog.class), R.id.btnGallery);
        File image = new File(screen.getCacheDir(), "id.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        // Lets the image result finish before the calls are made to fail.
        SignInTest.settle();

        RegressionTest.offline();
        failsAndTells("upload_document", () -> upload.findViewById(R.id.btnDialogDocumentSubmit).performClick());
        failsAndTells("get_documents", () -> start(DocumentActivity.class, new Intent().putExtra("is_click_inside_drawer", true)));
        ReferralEnterActivity referral = start(ReferralEnterActivity.class);
        failsAndTells("apply_referral", () -> referral.findViewById(R.id.btnReferralSkip).performClick());
        // Puts the country list the app holds into the session, since the country call cannot
        // succeed offline.
        AppSession.getInstance().setCountries(ResponseValidator.getInstance().getCountryList());
        // With verification on, Register first calls the code-sending endpoint. With it off,
        // Register calls registration directly. Each failure must be reported.
        for (boolean verified : new boolean[]{true, false}) {
            PreferenceHelper.getInstance(screen).setPhoneVerificationEnabled(verified);
            RegisterActivity register = start(RegisterActivity.class, account("5550123456").putExtra("login_by", "manual"));
            type(register, R.id.etFirstName, "Ann");
            type(register, R.id.etRegisterPassword, "secret1");
            failsAndTells(verified ? "send_otp" : "register", () -> register.findViewById(R.id.btnRegister).performClick());
        }
    }

    /** Taps Register, types the code of the SMS (or a wrong one) on the code screen and hands its result back. */
    private void enterCode(RegisterActivity register, boolean right) {
        tap(register, R.id.btnRegister);
        ShadowActivity.IntentForResult[] code = new ShadowActivity.IntentForResult[1];
        // The code screen may start only after an earlier call answers, so the test waits for it.
        // The array lets the lambda keep the request it found.
        waitUntil("the code screen", () -> (code[0] = shadowOf(register).getNextStartedActivityForResult()) != null);
        shadowOf(register).clearNextStartedActivities();
        // The code screen is started for a result with request code 5677.
        assertEquals(5677, code[0].requestCode);
        // The code is not passed to the screen, so the test takes it from the SMS the store
        // recorded.
        assertNull(code[0].intent.getStringExtra("otpForSMS"));
        assertTrue(code[0].intent.getBooleanExtra("isOpenForResult", false));
        String sms = server.store().lastOtp("5550123456");
        OtpVerifyActivity verify = (OtpVerifyActivity) startIntent(code[0].intent);
        // A wrong code is one surely different from the sent one: "111111" when the sent code is
        // "000000", otherwise "000000".
        type(verify, R.id.etOtp, right ? sms : "000000".equals(sms) ? "111111" : "000000");
        tap(verify, R.id.btnOtpSubmit);
        // The code screen finishes with OK for either code. The server's check comes after the
        // result is handed back.
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // Hands the result back by hand, which makes Register send the code to the server.
        shadowOf(register).receiveResult(code[0].intent, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
    }

    /** Waits for the screen the activity starts, without starting it. */
    static Intent nextIntent(Activity from) {
        // Takes the next started intent from the activity's queue without launching it, so the
        // caller can check its target and extras. A one-element array carries it out of the
        // lambda.
        Intent[] started = new Intent[1];
        waitUntil("a screen after " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
