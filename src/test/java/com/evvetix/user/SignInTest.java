/*
 * Covers the signed-out path: the splash screen storing settings and offering an update, the wait
 * while offline, the landing screen with country and phone, password login, and both
 * forgot-password routes, as well as how failed calls and the biometric prompt are reported. Each
 * test starts screens against the test server and changes the server's store to shape its answers.
 * It then follows the intents, dialogs and toasts that result. The static helpers at the end are
 * shared with the other test classes: account builds the country and phone extras the sign-in
 * screens expect, text reads a TextView, failsAndTells checks for the unknown-error toast, and
 * settle waits half a second.
 */
package com.evvetix.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.components.CountryCodeDialog;
import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.AuthResult;
import com.evvetix.user.utils.BiometricAuthenticator;
import com.evvetix.user.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start and sign-in: splash, update dialog, offline start, sign-in landing, login, forgot password. */
public class SignInTest extends AppTestCase {

    @Test
    public void splashStoresSettingsAndOffersTheUpdate() {
        // After storing the server's settings, the splash moves on to MainActivity.
        Activity main = next(start(SplashScreenActivity.class));
        assertTrue(main instanceof MainActivity);
        PreferenceHelper prefs = PreferenceHelper.getInstance(main);
        assertEquals(server.store().settings.adminEmail, prefs.getAdminEmail());
        // The terms URL is built from the server's base URL, so it points at this test server.
        assertEquals(server.baseUrl() + "terms", prefs.getTermsUrl());
        assertTrue(prefs.isPhoneVerificationEnabled());

        // A newer version: Not now goes on to sign-in.
        server.store().settings.androidUserAppVersionCode = "1.1";
        SplashScreenActivity splash = start(SplashScreenActivity.class);
        BigLabelDialog update = dialog(BigLabelDialog.class);
        assertEquals(main.getString(R.string.text_not_now), text(update, R.id.btnNo));
        tap(update, R.id.btnNo);
        assertTrue(next(splash) instanceof MainActivity);

        // Update opens the store page and closes the app.
        splash = start(SplashScreenActivity.class);
        tap(dialog(BigLabelDialog.class), R.id.btnYes);
        Intent store = shadowOf(splash).getNextStartedActivity();
        // The store page is addressed by the app's own package name.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(splash.isFinishing());

        // Forced: the only way past the dialog is to exit.
        server.store().settings.isForceUpdate = true;
        splash = start(SplashScreenActivity.class);
        update = dialog(BigLabelDialog.class);
        assertEquals(main.getString(R.string.text_exit_caps), text(update, R.id.btnNo));
        tap(update, R.id.btnNo);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void offlineSplashWaitsForTheNetworkThenAsksOnce() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Clearing the active network makes the splash see no connection; the original info is
        // kept so it can be restored below.
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashScreenActivity splash = start(SplashScreenActivity.class);
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertTrue(texts(offline.getWindow().getDecorView()).contains(app.getString(R.string.text_no_internet)));
        // Settling here shows that the splash starts nothing while offline.
        settle();
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Back online: the dialog closes and one settings request leads on, however often the change is told.
        shadowOf(manager).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two broadcasts check that the splash reacts only once: exactly one MainActivity start
        // follows, and the queue is still empty after a further settle.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(next(splash) instanceof MainActivity);
        assertFalse(offline.isShowing());
        settle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void landingOpensPasswordOrRegisterWithCountryAndPhone() {
        MainActivity main = start(MainActivity.class);
        // Opening the landing screen fills the session's countries from ResponseValidator's list.
        assertEquals(ResponseValidator.getInstance().getCountryList().size(), AppSession.getInstance().getCountries().size());
        // +1 is the code shown before the user makes any choice.
        assertEquals("+1", text(main, R.id.tvMainCountryCode));
        tap(main, R.id.tvMainCountryCode);
        CountryCodeDialog picker = dialog(CountryCodeDialog.class);
        // Row 3 holds the +91 entry; touching it selects the country and closes the picker.
        touchRow(picker.findViewById(R.id.rcvCountryCode), 3);
        assertFalse(picker.isShowing());
        assertEquals("+91", text(main, R.id.tvMainCountryCode));

        type(main, R.id.etMainPhone, "98765");
        tap(main, R.id.btnMainSignIn);
        // The expected error comes from getPhoneLengthError(10, 10), so a +91 number must have
        // exactly ten digits, and five digits start no screen.
        assertEquals(main.getPhoneLengthError(10, 10), ((EditText) main.findViewById(R.id.etMainPhone)).getError().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        type(main, R.id.etMainPhone, "9876543210");
        tap(main, R.id.btnMainSignIn);
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(EnterPasswordActivity.class.getName(), signIn.getComponent().getClassName());
        // Both buttons pass on the chosen country (ISO IN) and the phone; register also marks the
        // sign-up as manual.
        assertEquals("IN", signIn.<Country>getParcelableExtra("country").getIso());
        assertEquals("9876543210", signIn.getStringExtra("phone"));
        tap(main, R.id.btnMainRegister);
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("manual", register.getStringExtra("login_by"));
        assertEquals("IN", register.<Country>getParcelableExtra("country").getIso());
        assertEquals("9876543210", register.getStringExtra("phone"));
    }

    @Test
    public void loginRefusesBlankAndWrongPasswordsThenSignsIn() {
        EnterPasswordActivity screen = start(EnterPasswordActivity.class, account("5550100001"));
        // Spaces alone count as an empty password: the field shows an error and no login reaches
        // the server, which the user's token staying null confirms.
        type(screen, R.id.etPassword, "   ");
        tap(screen, R.id.btnLogin);
        assertEquals(screen.getString(R.string.msg_enter_password), ((EditText) screen.findViewById(R.id.etPassword)).getError().toString());
        settle();
        assertNull(server.store().users.get("u1").token);

        type(screen, R.id.etPassword, "wrong-one");
        tap(screen, R.id.btnLogin);
        // The server refuses a wrong password with a toast, the progress dialog closes, and no
        // token is stored.
        waitUntil("the refusal", () -> "The password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(PreferenceHelper.getInstance(screen).getToken());

        // A leftover trip status of 6 must be reset to 0 by a successful login.
        AppSession.getInstance().setTripStatus(6);
        type(screen, R.id.etPassword, "secret123");
        tap(screen, R.id.btnLogin);
        Intent[] home = new Intent[1];
        // The array keeps the intent because reading it removes it from the queue.
        waitUntil("home", () -> (home[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(MainDrawerActivity.class.getName(), home[0].getComponent().getClassName());
        PreferenceHelper prefs = PreferenceHelper.getInstance(screen);
        assertEquals(server.store().users.get("u1").token, prefs.getToken());
        assertEquals("u1", prefs.getUserId());
        assertEquals(0, AppSession.getInstance().getTripStatus());

        // Forgot password passes on the phone and country this screen was given.
        tap(screen, R.id.tvForgotPassword);
        Intent forgot = shadowOf(screen).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        assertEquals("5550100001", forgot.getStringExtra("phone"));
        assertEquals("+1", forgot.<Country>getParcelableExtra("country").getCountryPhoneCode());
    }

    @Test
    public void forgotPasswordByEmailAndByPhoneCode() {
        // account() gives the first country in the list, whose code is +1.
        ForgotPasswordActivity byEmail = start(ForgotPasswordActivity.class, account("5550100001"));
        tap(byEmail, R.id.rbEmail);
        type(byEmail, R.id.etUserEmail, "jane@example.com");
        tap(byEmail, R.id.btn_done);
        waitUntil("back", byEmail::isFinishing);
        assertEquals("A new password has been sent to jane@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals("jane@example.com", server.store().emails.get(0).to);
        // Reset by e-mail: the server replaces the password and mails it out, so the old password
        // no longer matches.
        assertFalse(server.store().users.get("u1").checkPassword("secret123"));

        ForgotPasswordActivity byPhone = start(ForgotPasswordActivity.class, account("5550100001"));
        tap(byPhone, R.id.rbContactNo);
        tap(byPhone, R.id.btn_done);
        Intent[] started = new Intent[1];
        waitUntil("the code screen", () -> (started[0] = shadowOf(byPhone).getNextStartedActivity()) != null);
        Intent intent = started[0];
        // The code is not passed in the intent (otpForSMS is null), so the test reads the last
        // code sent to this phone from the server's store.
        String otp = server.store().lastOtp("5550100001");
        assertEquals(OtpVerifyActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra("otpForSMS"));
        assertEquals("5550100001", intent.getStringExtra("phone"));
        assertEquals("+1", intent.<Country>getParcelableExtra("country").getCountryPhoneCode());
        // Each default is the opposite of the expected value, so a missing extra makes the check
        // fail.
        assertFalse(intent.getBooleanExtra("isOpenForResult", true));
        assertFalse(intent.getBooleanExtra("is_verified", true));
        assertTrue(intent.getBooleanExtra("isFromForgetPassword", false));

        OtpVerifyActivity verify = (OtpVerifyActivity) startIntent(intent);
        tap(verify, R.id.btnOtpSubmit);
        // Submitting an empty code shows the wrong-code error without calling the server, and the
        // new-password fields stay hidden.
        assertEquals(verify.getString(R.string.msg_otp_wrong), ((EditText) verify.findViewById(R.id.etOtp)).getError().toString());
        assertEquals(View.GONE, verify.findViewById(R.id.llNewPassword).getVisibility());
        // A six-digit code chosen so it can never equal the real one, which means the server will
        // refuse it at the final submit.
        type(verify, R.id.etOtp, otp.equals("000000") ? "111111" : "000000");
        tap(verify, R.id.btnOtpSubmit);
        // A code of the right form is accepted on the screen and opens the new-password fields;
        // the server only checks it on the final submit.
        assertEquals(View.VISIBLE, verify.findViewById(R.id.llNewPassword).getVisibility());
        type(verify, R.id.etNewPassword, "newpass1");
        type(verify, R.id.etConfirmPassword, "newpass2");
        tap(verify, R.id.btnOtpSubmit);
        // Mismatched passwords are caught on the screen before any call is made.
        assertEquals(verify.getString(R.string.msg_password_not_match),
                ((EditText) verify.findViewById(R.id.etConfirmPassword)).getError().toString());
        type(verify, R.id.etConfirmPassword, "newpass1");
        tap(verify, R.id.btnOtpSubmit);
        // Only now does the server refuse the wrong code, with the message for error 111, and the
        // password stays unchanged.
        waitUntil("the refusal", () -> verify.getString(R.string.error_code_111).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.store().users.get("u1").checkPassword("newpass1"));
        type(verify, R.id.etOtp, otp);
        tap(verify, R.id.btnOtpSubmit);
        // With the real code, the password changes and the app returns to the landing screen.
        assertTrue(next(verify) instanceof MainActivity);
        assertTrue(server.store().users.get("u1").checkPassword("newpass1"));
    }

    /** A failed call closes its dialog and tells the user; the splash sends its request again. */
    @Test
    public void failedCallsTellTheUser() {
        RegressionTest.offline();
        SplashScreenActivity splash = start(SplashScreenActivity.class);
        waitUntil("the error", () -> unknown().equals(ShadowToast.getTextOfLatestToast()));
        // Pointing the client back at the test server lets the splash's resent request succeed
        // once the connectivity broadcast arrives.
        AppConfig.baseUrl = server.baseUrl();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(next(splash) instanceof MainActivity);

        // Both screens are set up while online, so only the clicks below run without a connection.
        EnterPasswordActivity password = start(EnterPasswordActivity.class, account("5550100001"));
        type(password, R.id.etPassword, "secret123");
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, account("5550100001"));
        RegressionTest.offline();
        failsAndTells("login", () -> password.findViewById(R.id.btnLogin).performClick());
        tap(forgot, R.id.rbContactNo);
        // The radio choice decides which call is sent: contact number sends forgot_password_otp,
        // and e-mail sends forgot_password.
        failsAndTells("forgot_password_otp", () -> forgot.findViewById(R.id.btn_done).performClick());
        tap(forgot, R.id.rbEmail);
        type(forgot, R.id.etUserEmail, "jane@example.com");
        failsAndTells("forgot_password", () -> forgot.findViewById(R.id.btn_done).performClick());
    }

    /** A biometric not recognised leaves the prompt open and tells nothing; its cancel button is a cancel. */
    @Test
    public void biometricPromptTellsTheCancelButton() throws Exception {
        MainActivity screen = start(MainActivity.class);
        List<AuthResult> results = new ArrayList<>();
        // ArrayList.add always returns true, so the callback records each result and always
        // returns Unit.INSTANCE.
        new BiometricAuthenticator().authenticate(screen, result -> results.add(result) ? Unit.INSTANCE : null);
        // The prompt's callback is reached through BiometricViewModel's private getClientCallback;
        // the view model is taken from the same activity that was passed to authenticate.
        Method callback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        BiometricPrompt.AuthenticationCallback prompt = (BiometricPrompt.AuthenticationCallback)
                callback.invoke(new ViewModelProvider(screen).get(BiometricViewModel.class));
        // A failed match is not final, so nothing reaches the results.
        prompt.onAuthenticationFailed();
        assertTrue(results.isEmpty());
        // An error from the negative button becomes the Cancelled singleton, not an error result.
        prompt.onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel");
        assertSame(AuthResult.Cancelled.instance, results.get(0));
    }

    private static String unknown() {
        return RuntimeEnvironment.getApplication().getString(R.string.error_code_unknown);
    }

    /** The action's call fails: its progress dialog closes and the user is told. */
    static void failsAndTells(String call, Runnable action) {
        // Resetting toasts first keeps an earlier error toast from passing the check.
        ShadowToast.reset();
        RegressionTest.failsAndCloses(call, action);
        assertEquals(unknown(), ShadowToast.getTextOfLatestToast());
    }

    /** The extras of a sign-in for the phone in the United States. */
    static Intent account(String phone) {
        // Initialising ResponseValidator makes sure the country list is loaded; entry 0 is the +1
        // country the tests check for.
        ResponseValidator.getInstance().initialize(RuntimeEnvironment.getApplication());
        return new Intent().putExtra("country", ResponseValidator.getInstance().getCountryList().get(0)).putExtra("phone", phone);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lets the server answer anything still under way (half a second). */
    static void settle() {
        // Waits on wall-clock time rather than on looper steps, so background calls to the server
        // get real time to finish.
        long end = System.currentTimeMillis() + 500;
        waitUntil("half a second", () -> System.currentTimeMillis() > end);
    }
}
