/*
 * Checks ResponseValidator and PreferenceHelper with real calls through ApiClient to the test
 * server. An HTTP error fails validation, shows a toast and closes any loading dialog; a refusal
 * inside HTTP 200 passes validation, but saveUserData rejects it. A successful login is stored and
 * can be read back through every getter. The file also checks that the country list is empty until
 * initialize runs and is rebuilt on each call, and that currency formats keep the currency asked
 * for. The login helper sends the same JSON body on every call and runs it synchronously.
 */
package com.evvetix.user;

import android.app.Dialog;

import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.responsemodels.LoginResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import retrofit2.Response;

import static org.junit.Assert.*;

/** The rules that sign-in rests on: response checks, the stored session, the country list. */
public class CoreRulesTest extends AppTestCase {

    @Test
    public void isValidPassesAnswersWithABodyAndRefusesHttpErrors() throws Exception {
        MainActivity screen = start(MainActivity.class);
        ResponseValidator validator = ResponseValidator.getInstance();
        ApiService api = ApiClient.getClient().create(ApiService.class);

        // The loading dialog is opened first so the test can see isValid dismiss it on an HTTP
        // error.
        DialogUtils.showLoading(screen, "wait", false, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        Response<?> expired = api.getDocuments(ApiClient.toRequestBody(new JSONObject()
                .put("user_id", "u1").put("token", "old"))).execute();
        // The old token gets a 401, the session-expired case.
        assertEquals(401, expired.code());
        assertFalse(validator.isValid(expired));
        assertFalse(loading.isShowing());
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());

        // A refusal inside HTTP 200 passes (callers read success); saving it stores nothing and tells why.
        Response<LoginResponse> refused = login("5550100001", "wrong-one");
        assertTrue(validator.isValid(refused));
        assertFalse(refused.body().isSuccess());
        // With a failed body nothing is written, so the token stays null even though both flags
        // are true.
        assertFalse(validator.saveUserData(refused.body(), true, true));
        assertEquals("The password is wrong", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceHelper.getInstance(screen).getToken());

        Response<LoginResponse> signedIn = login("5550100001", "secret123");
        assertTrue(validator.isValid(signedIn));
        // Two toasts in all, for the expiry and the wrong password; the successful validation adds
        // none.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void loginDataIsSavedAndReadBackUnderEveryName() throws Exception {
        ResponseValidator validator = ResponseValidator.getInstance();
        validator.initialize(RuntimeEnvironment.getApplication());
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        // The device token is set before login so that the check after clearSession shows it
        // survives logout.
        prefs.putDeviceToken("device-1");
        assertTrue(validator.saveUserData(login("5550100001", "secret123").body(), true, true));
        // The expected token is taken from the server's store, so the test does not depend on how
        // tokens are made.
        String token = server.store().users.get("u1").token;
        assertEquals(token, prefs.getToken());
        assertEquals(token, prefs.getSessionToken());
        // All three token getters must return the same value as getToken.
        assertEquals(token, prefs.token());
        assertEquals("u1", prefs.userId());
        assertEquals("Jane", prefs.getFirstName());
        assertEquals("5550100001", prefs.getPhone());
        assertEquals("+1", prefs.getCountryCode());
        assertEquals("JANE10", prefs.getReferralCode());
        assertEquals(1, prefs.getIsReferral());
        assertEquals(1, prefs.getIsDocumentsUploaded());
        // Saving also sets the currency symbol in the in-memory AppSession.
        assertEquals("$", AppSession.getInstance().getCurrencySymbol());

        // A profile save (no new session) updates the user but keeps the session.
        LoginResponse other = login("5550100002", "secret123").body();
        // With the first flag false, the second user's fields overwrite the first's, but the token
        // and user id from the first login stay.
        assertTrue(validator.saveUserData(other, false, true));
        assertEquals("John", prefs.getFirstName());
        assertEquals(token, prefs.getToken());
        assertEquals("u1", prefs.getUserId());

        // These settings are changed before logout to show which values clearSession keeps.
        prefs.putIsDocumentsUploaded(0);
        assertEquals(0, prefs.getIsDocumentsUploaded());
        prefs.setPushNotificationSound(false);
        assertFalse(prefs.isPushNotificationSoundEnabled());

        // Logout clears the session and keeps this install's push token and settings.
        prefs.clearSession();
        assertNull(prefs.getToken());
        assertNull(prefs.getUserId());
        // Integer fields go back to 0 after clearing.
        assertEquals(0, prefs.getIsReferral());
        assertEquals("device-1", prefs.getDeviceToken());
        assertFalse(prefs.isPushNotificationSoundEnabled());
    }

    @Test
    public void countryListComesFromTheAppAfresh() {
        ResponseValidator validator = ResponseValidator.getInstance();
        // Before initialize the list is empty rather than null.
        assertTrue(validator.getCountryList().isEmpty());
        validator.initialize(RuntimeEnvironment.getApplication());
        ArrayList<Country> countries = validator.getCountryList();
        assertEquals(15, countries.size());
        Country first = countries.get(0);
        assertEquals("US", first.getIso());
        assertEquals("+1", first.getCountryPhoneCode());
        assertEquals(10, first.getMinLength());
        assertEquals(10, first.getMaxLength());
        // Changing the returned object does not reach the next call, so each call builds new
        // Country objects.
        first.setMaxLength(3);
        assertEquals(10, validator.getCountryList().get(0).getMaxLength());
    }

    /**
     * The phone number goes under the email key, with the country code sent separately.
     */
    private static Response<LoginResponse> login(String phone, String password) throws Exception {
        JSONObject body = new JSONObject().put("email", phone).put("password", password)
                .put("device_type", "android").put("login_by", "manual").put("country_phone_code", "+1");
        return ApiClient.getClient().create(ApiService.class).login(ApiClient.toRequestBody(body)).execute();
    }

    /** A currency whose first locale has a script or variant keeps its currency. */
    @Test
    public void currencyFormatKeepsTheCurrency() {
        com.evvetix.user.utils.CurrencyFormatter formatter = com.evvetix.user.utils.CurrencyFormatter.getInstance(RuntimeEnvironment.getApplication());
        for (String code : new String[]{"BRL", "JPY"}) {
            // Each format must carry the very currency whose code was passed in.
            assertEquals(code, formatter.getCurrencyFormat(code).getCurrency().getCurrencyCode());
        }
    }
}
