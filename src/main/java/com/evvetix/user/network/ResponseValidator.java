/*
 * Turns server replies into stored state and user messages, and holds the shared formatters. A
 * screen first checks the Retrofit response with isValid, which closes the progress dialog and
 * shows a message when the reply cannot be used. It then hands the parsed model to saveUserData,
 * save or checkResponse, which write into PreferenceHelper and the AppSession singleton. Every
 * method that needs the context checks for null, so nothing is stored or shown before initialize
 * has been called, and only a log line is written. The same singleton also parses Distance Matrix
 * replies, builds invoice rows and loads the bundled country list.
 */
package com.evvetix.user.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.evvetix.user.R;
import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.datamodels.DriverInfo;
import com.evvetix.user.models.datamodels.FareSummary;
import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.LoginResponse;
import com.evvetix.user.models.responsemodels.TripDetailResponse;
import com.evvetix.user.models.responses.AdminResponse;
import com.evvetix.user.models.responses.ProviderResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.PreferenceHelper;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Checks the server's responses and stores what they carry: the signed-in user, the admin
 * settings and the current trip and driver. Also holds the date and number formats the screens
 * share. {@link #initialize(Context)} gives it the context it needs for messages and the country
 * list.
 */
public class ResponseValidator {
    private static final String TAG = ResponseValidator.class.getSimpleName();
    /**
     * Every timestamp of the server, e.g. "2024-03-05T14:00:00.000Z".
     */
    private static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Created lazily by getInstance and never replaced, so the formats and the context are shared
     * by every caller.
     */
    private static ResponseValidator instance;
    /**
     * Stays null until initialize. Until then, toasts are skipped and the preferences are never
     * written.
     */
    private Context context;

    /**
     * Day date, e.g. "2024-03-05"; it also parses the date part of a server timestamp.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * The server pattern in the device's zone, for the document expiry dates, which the app
     * writes in device time with a literal 'Z'.
     */
    public final SimpleDateFormat serverDateFormat = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
    /**
     * Server timestamps, in UTC.
     */
    public final SimpleDateFormat serverTimeFormat = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
    /**
     * Time of day, e.g. "3:30 PM".
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Day of the week as a number, 1 Monday ... 7 Sunday (for DialogUtils.getDayName).
     */
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("u", Locale.US);
    /**
     * Day and month, e.g. "5 Mar".
     */
    public final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
    /**
     * A date in words, e.g. "Tue, 5 Mar 2024".
     */
    public final SimpleDateFormat dateTextFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
    /**
     * Quantities such as distances and minutes: at most two decimals, e.g. "7.5".
     */
    public final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * Money amounts: always two decimals, e.g. "7.50".
     */
    public final NumberFormat amountFormat = NumberFormat.getNumberInstance();

    /**
     * Only serverTimeFormat is given UTC. serverDateFormat keeps the device's zone, so the two
     * read the same text as different instants. Both number formats follow the device's locale for
     * separators: numberFormat turns 7.0 into "7" and 7.456 into "7.46", while amountFormat turns
     * 7 into "7.00".
     */
    private ResponseValidator() {
        serverTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(0);
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
    }

    /**
     * Synchronized so that two threads calling it at the same time cannot each build an instance.
     */
    public static synchronized ResponseValidator getInstance() {
        if (instance == null) {
            instance = new ResponseValidator();
        }
        return instance;
    }

    /**
     * Keeps the application context of the given context for messages and resources.
     */
    public void initialize(Context context) {
        // The application context is kept so that an activity is not held beyond its life. The
        // given context is used only when the context has no application.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        this.context = appContext;
    }

    // ---- Validation ----

    /**
     * @return true for an HTTP success with a body. Otherwise the progress dialog is closed, the
     * server's message (or the HTTP status) is shown and the result is false.
     */
    public boolean isValid(Response<?> response) {
        // All three checks are needed: an HTTP 200 with an empty body still counts as invalid.
        if (response != null && response.isSuccessful() && response.body() != null) {
            return true;
        }
        // The spinner is closed before anything else, so a failed call never leaves it on screen.
        DialogUtils.hideLoading();
        // The error body is read only for an HTTP error. A null response or a success without a
        // body gets a null message, which shows the general unknown-error text.
        String message = response == null || response.isSuccessful() ? null : readErrorMessage(response);
        LogUtils.logMessage(TAG, "invalid response: " + (response == null ? null : response.code()) + " " + message);
        // Before initialize, the failure is only logged.
        if (context != null) {
            DialogUtils.showToast(TextUtils.isEmpty(message) ? context.getString(R.string.error_code_unknown) : message, context);
        }
        return false;
    }

    /**
     * Another name for isValid, with the same side effects of closing the dialog and showing a
     * toast.
     */
    public boolean isSuccessful(Response<?> response) {
        return isValid(response);
    }

    /**
     * @return the message of an error body in the BaseResponse form, else the HTTP status text
     */
    private String readErrorMessage(Response<?> response) {
        // string() reads the error body to its end, so this method must be the only reader of it.
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                // A body that is not JSON, such as an HTML error page, throws JsonParseException
                // and falls through to the HTTP reason phrase.
                BaseResponse body = ApiClient.getGson().fromJson(errorBody.string(), BaseResponse.class);
                if (body != null) {
                    if (!TextUtils.isEmpty(body.getErrorMessage())) {
                        return body.getErrorMessage();
                    }
                    if (!TextUtils.isEmpty(body.getMessage())) {
                        return body.getMessage();
                    }
                }
            } catch (IOException | JsonParseException e) {
                LogUtils.logException(TAG, e);
            }
        }
        // The reason phrase, e.g. "Not Found". It can be empty, for example over HTTP/2, and
        // isValid then shows the unknown-error text.
        return response.message();
    }

    /**
     * Shows why the server refused a request: its error message, else its message, else the text
     * of its error code.
     */
    private void showFailure(BaseResponse response) {
        if (context == null) {
            return;
        }
        if (!TextUtils.isEmpty(response.getErrorMessage())) {
            DialogUtils.showToast(response.getErrorMessage(), context);
        } else if (!TextUtils.isEmpty(response.getMessage())) {
            DialogUtils.showToast(response.getMessage(), context);
        } else {
            // Example: error code 102 looks up the string error_code_102, or the unknown-error
            // text when the app has no such string.
            DialogUtils.showResponseMessage(response.getErrorCode(), context);
        }
    }

    // ---- Storing ----

    /**
     * Stores the user of a sign-in, sign-up or profile update.
     *
     * @param response      the user as the server sent it
     * @param isNewSession  true for a sign-in or sign-up: the token, the user id and the sign-up
     *                      flags are stored too
     * @param showError     whether a refusal of the server is shown
     * @return true when the server accepted and the user is stored
     */
    public boolean saveUserData(LoginResponse response, boolean isNewSession, boolean showError) {
        // A refusal is shown only when showError is true. A null response is never shown, and both
        // cases return false.
        if (response == null || !response.isSuccess()) {
            if (response != null && showError) {
                showFailure(response);
            }
            return false;
        }
        // Without a context, nothing can be stored, so the result is false even though the server
        // accepted.
        if (context == null) {
            LogUtils.logMessage(TAG, "saveUserData before initialize");
            return false;
        }
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        // A profile update (isNewSession false) leaves the token, the user id and the sign-up
        // flags as they were stored.
        if (isNewSession) {
            prefs.setToken(response.getToken());
            prefs.setUserId(response.getUserId());
            prefs.setIsReferral(response.getIsReferral());
            prefs.putIsDocumentsUploaded(response.getIsDocumentUploaded());
        }
        prefs.setFirstName(response.getFirstName());
        prefs.setLastName(response.getLastName());
        prefs.setEmail(response.getEmail());
        prefs.setPhone(response.getPhone());
        prefs.setCountryCode(response.getCountryPhoneCode());
        prefs.setCity(response.getCity());
        prefs.setAddress(response.getAddress());
        prefs.setZipCode(response.getZipCode());
        prefs.setSocialId(response.getSocialUniqueId());
        // An empty referral code does not wipe out a code stored earlier.
        if (!TextUtils.isEmpty(response.getReferralCode())) {
            prefs.setReferralCode(response.getReferralCode());
        }
        // The currency symbol lives only in memory, in AppSession, and is not kept in the
        // preferences.
        AppSession.getInstance().setUserCurrencySymbol(response.getCurrencySymbol());
        return true;
    }

    /**
     * Stores the admin settings and, after a restart with a running trip, that trip's id and
     * flags.
     */
    public void save(AdminResponse response) {
        // Returns without storing anything when there is no reply or no context.
        if (response == null || context == null) {
            return;
        }
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        AdminResponse.AdminSettings settings = response.getAdminSettings();
        // Missing settings leave all stored settings as they are, but the trip id and trip flags
        // below are still handled.
        if (settings != null) {
            prefs.setAdminEmail(settings.getAdminEmail());
            prefs.setAdminPhone(settings.getAdminPhone());
            prefs.setTermsUrl(settings.getTermsUrl());
            prefs.setPrivacyUrl(settings.getPrivacyUrl());
            prefs.setEmailValidationEnabled(settings.isEmailValidationEnabled());
            prefs.setPhoneVerificationEnabled(settings.isPhoneVerificationEnabled());
            prefs.setLoginByEmail(settings.isLoginByEmail());
            prefs.setLoginByPhone(settings.isLoginByPhone());
            prefs.setGoogleKey(settings.getGoogleKey());
            prefs.setEtaEnabled(settings.isEtaEnabled());
            prefs.setScheduleBufferMinutes(settings.getScheduleBufferMinutes());
            prefs.setSkipPaymentFlag(settings.getSkipPaymentFlag());
        }
        // An empty trip id keeps the id stored before.
        if (!TextUtils.isEmpty(response.getTripId())) {
            prefs.setTripId(response.getTripId());
        }
        // The flags are always overwritten, even when the settings are missing.
        AppSession.getInstance().setTripFlags(response.getIsTripActive(), response.getIsTripEnded());
    }

    /**
     * Takes the current trip of get_trip_status (or get_trip_detail, with its driver) into
     * AppSession, and its id and payment counts into the preferences.
     *
     * @return true when the server sent a current trip
     */
    public boolean checkResponse(TripDetailResponse response) {
        // A successful reply without a trip still returns false, which tells the caller that there
        // is no current trip.
        if (response == null || !response.isSuccess() || response.getTrip() == null) {
            return false;
        }
        Trip trip = response.getTrip();
        // The trip is replaced in AppSession before the driver is set. A reply without a driver
        // leaves the driver stored earlier in place.
        AppSession.getInstance().setTrip(trip);
        if (response.getDriverInfo() != null) {
            AppSession.getInstance().setDriver(response.getDriverInfo(), toAbsoluteUrl(response.getDriverInfo().getPhotoPath()));
        }
        // Without a context, only AppSession is updated, and the result is still true.
        if (context != null) {
            PreferenceHelper prefs = PreferenceHelper.getInstance(context);
            if (!TextUtils.isEmpty(trip.getTripId())) {
                prefs.setTripId(trip.getTripId());
            }
            // The four payment counts are always overwritten from the trip, so a missing count
            // becomes whatever the Trip getter returns.
            prefs.setCardCount(trip.getCardCount());
            prefs.setCashCount(trip.getCashCount());
            prefs.setCardPromoCount(trip.getCardPromoCount());
            prefs.setCashPromoCount(trip.getCashPromoCount());
        }
        return true;
    }

    /**
     * Takes the driver of get_provider_info into AppSession, with the photo path made absolute.
     *
     * @return true when the server sent the driver
     */
    public boolean checkResponse(ProviderResponse response) {
        if (response == null || !response.isSuccess() || response.getData() == null) {
            return false;
        }
        DriverInfo driver = response.getData();
        // Same flow as the trip branch: the photo path is made absolute before the driver is
        // stored.
        AppSession.getInstance().setDriver(driver, toAbsoluteUrl(driver.getPhotoPath()));
        return true;
    }

    /**
     * Empty paths and full http or https URLs come back unchanged.
     */
    private static String toAbsoluteUrl(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // Example: "/img/a.jpg" and "img/a.jpg" both become AppConfig.baseUrl + "img/a.jpg",
        // because a leading slash is dropped.
        return AppConfig.baseUrl + (path.startsWith("/") ? path.substring(1) : path);
    }

    // ---- Parsing ----

    /**
     * The rows of a fare breakdown: the base price, the distance and time prices, then each
     * other part that is not zero. Payments from promo, referral and wallet are negative.
     *
     * @return pairs of label and formatted amount
     */
    public ArrayList<Pair<String, String>> createInvoiceItems(Context context, Trip trip, FareSummary fareSummary, NumberFormat currencyFormat) {
        // The caller's currencyFormat is used for the amounts, while the distance and minutes use
        // numberFormat.
        ArrayList<Pair<String, String>> items = new ArrayList<>();
        // The base, distance and time rows are always added, even when their amount is zero.
        items.add(new Pair<>(context.getString(R.string.text_invoice_base_price), currencyFormat.format(fareSummary.getBasePrice())));
        // Example: 7.5 km gives a label like "Distance price (7.5 km)". The unit word comes from
        // getUnitLabel, where 0 means mile.
        items.add(new Pair<>(context.getString(R.string.text_invoice_distance_price) + " (" + numberFormat.format(trip.getDistance())
                + " " + DialogUtils.getUnitLabel(context, trip.getUnit()) + ")", currencyFormat.format(fareSummary.getDistancePrice())));
        items.add(new Pair<>(context.getString(R.string.text_invoice_time_price) + " (" + numberFormat.format(trip.getDurationMinutes())
                + " " + context.getString(R.string.text_unit_mins) + ")", currencyFormat.format(fareSummary.getTimePrice())));
        addIfNotZero(items, context.getString(R.string.text_invoice_wait_time_price), fareSummary.getWaitTimePrice(), currencyFormat);
        addIfNotZero(items, context.getString(R.string.text_invoice_tax), fareSummary.getTax(), currencyFormat);
        addIfNotZero(items, context.getString(R.string.text_invoice_tip), fareSummary.getTipAmount(), currencyFormat);
        // The payment is negated, so a promo of 2 shows as the formatted -2. A zero promo becomes
        // -0.0, which still equals 0 and is skipped.
        addIfNotZero(items, context.getString(R.string.text_invoice_promo), -fareSummary.getPromoPayment(), currencyFormat);
        addIfNotZero(items, context.getString(R.string.text_invoice_referral), -fareSummary.getReferralPayment(), currencyFormat);
        addIfNotZero(items, context.getString(R.string.text_invoice_wallet), -fareSummary.getWalletPayment(), currencyFormat);
        return items;
    }

    private static void addIfNotZero(ArrayList<Pair<String, String>> items, String label, double amount, NumberFormat currencyFormat) {
        // Exact comparison, so even a tiny nonzero value such as 0.001 gets its own row.
        if (amount != 0) {
            items.add(new Pair<>(label, currencyFormat.format(amount)));
        }
    }

    /**
     * Reads a Distance Matrix answer.
     *
     * @return "destination_addresses": the first destination address, "text": the duration text
     * of the first element; null when the answer holds no such element
     */
    public HashMap<String, String> parseDistanceMatrix(Response<ResponseBody> response) {
        // A failed HTTP call has a null body and returns null.
        if (response == null || response.body() == null) {
            return null;
        }
        try {
            // Reads the whole body, which can be read only once.
            JSONObject json = new JSONObject(response.body().string());
            // A missing array or an empty array throws JSONException, which makes the result null.
            JSONArray addresses = json.getJSONArray("destination_addresses");
            // Only the first row and its first element are read, so one origin and one destination
            // are expected.
            JSONObject element = json.getJSONArray("rows").getJSONObject(0)
                    .getJSONArray("elements").getJSONObject(0);
            // An element without a status is treated as OK. Any other status, such as a route that
            // was not found, gives null.
            if (!"OK".equals(element.optString("status", "OK"))) {
                return null;
            }
            HashMap<String, String> matrix = new HashMap<>();
            // The first destination address is stored under the key "destination_addresses", and
            // the duration text under "text".
            matrix.put("destination_addresses", addresses.getString(0));
            matrix.put("text", element.getJSONObject("duration").getString("text"));
            return matrix;
        } catch (IOException | JSONException e) {
            LogUtils.logException(TAG, e);
            return null;
        }
    }

    /**
     * @return the countries shipped with the app (res/raw/countries.json), the first being the
     * default; empty before {@link #initialize(Context)}
     */
    public ArrayList<Country> getCountryList() {
        // Stays null when there is no context or the read fails, and becomes an empty list below.
        ArrayList<Country> countries = null;
        if (context != null) {
            // Read anew on each call, since callers change the lengths of their countries.
            try (InputStream in = context.getResources().openRawResource(R.raw.countries);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // The anonymous TypeToken subclass keeps the ArrayList<Country> element type,
                // which Gson needs to build Country objects.
                countries = ApiClient.getGson().fromJson(reader, new TypeToken<ArrayList<Country>>() {
                }.getType());
            } catch (IOException | JsonParseException e) {
                LogUtils.logException(TAG, e);
            }
        }
        // A file that holds only "null" or is empty also makes Gson return null, and gives an
        // empty list.
        return countries == null ? new ArrayList<>() : countries;
    }
}
