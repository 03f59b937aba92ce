package com.evvetix.user.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored state of the app in SharedPreferences: the signed-in user and session, the admin
 * settings of the server, the current trip id and the user's own settings. Each getter reads the
 * key its setter writes.
 */
public class PreferenceHelper {
    private static final String PREF_NAME = "evvetix_user_prefs";

    // Session and user
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_COUNTRY_PHONE_CODE = "country_phone_code";
    private static final String KEY_CITY = "city";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ZIP_CODE = "zip_code";
    private static final String KEY_SOCIAL_ID = "social_unique_id";
    private static final String KEY_REFERRAL_CODE = "referral_code";
    private static final String KEY_IS_REFERRAL = "is_referral";
    private static final String KEY_IS_DOCUMENTS_UPLOADED = "is_document_uploaded";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    // Trip
    private static final String KEY_TRIP_ID = "trip_id";
    private static final String KEY_CARD_COUNT = "card_count";
    private static final String KEY_CASH_COUNT = "cash_count";
    private static final String KEY_CARD_PROMO_COUNT = "card_promo_count";
    private static final String KEY_CASH_PROMO_COUNT = "cash_promo_count";
    private static final String KEY_TRIP_SCREEN_ACTIVE = "is_trip_screen_active";
    private static final String KEY_IN_FEEDBACK_SCREEN = "is_in_feedback_screen";

    // Admin settings
    private static final String KEY_ADMIN_EMAIL = "admin_email";
    private static final String KEY_ADMIN_PHONE = "admin_phone";
    private static final String KEY_TERMS_URL = "terms_url";
    private static final String KEY_PRIVACY_URL = "privacy_url";
    private static final String KEY_EMAIL_VALIDATION = "email_validation_enabled";
    private static final String KEY_PHONE_VERIFICATION = "phone_verification_enabled";
    private static final String KEY_LOGIN_BY_EMAIL = "login_by_email";
    private static final String KEY_LOGIN_BY_PHONE = "login_by_phone";
    private static final String KEY_GOOGLE_KEY = "google_key";
    private static final String KEY_ETA_ENABLED = "eta_enabled";
    private static final String KEY_SCHEDULE_BUFFER_MINUTES = "schedule_buffer_minutes";
    private static final String KEY_SKIP_PAYMENT_FLAG = "skip_payment_flag";

    // User settings
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TRIP_STATUS_SOUND = "trip_status_sound";
    private static final String KEY_DRIVER_ARRIVED_SOUND = "driver_arrived_sound";
    private static final String KEY_PUSH_NOTIFICATION_SOUND = "push_notification_sound";

    private static PreferenceHelper instance;
    private final Context context;
    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application; a new application (e.g. a new test) gets a new one.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new PreferenceHelper(appContext);
        }
        return instance;
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    // ---- Session and user ----

    public void setToken(String token) {
        putString(KEY_TOKEN, token);
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public String getSessionToken() {
        return getToken();
    }

    public String token() {
        return getToken();
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    public String userId() {
        return getUserId();
    }

    public void setFirstName(String firstName) {
        putString(KEY_FIRST_NAME, firstName);
    }

    public String getFirstName() {
        return preferences.getString(KEY_FIRST_NAME, null);
    }

    public void setLastName(String lastName) {
        putString(KEY_LAST_NAME, lastName);
    }

    public String getLastName() {
        return preferences.getString(KEY_LAST_NAME, null);
    }

    public void setEmail(String email) {
        putString(KEY_EMAIL, email);
    }

    public String getEmail() {
        return preferences.getString(KEY_EMAIL, null);
    }

    public void setPhone(String phone) {
        putString(KEY_PHONE, phone);
    }

    public String getPhone() {
        return preferences.getString(KEY_PHONE, null);
    }

    /**
     * @param countryCode the user's country phone code, e.g. "+1"
     */
    public void setCountryCode(String countryCode) {
        putString(KEY_COUNTRY_PHONE_CODE, countryCode);
    }

    /**
     * @return the user's country phone code, e.g. "+1"
     */
    public String getCountryCode() {
        return preferences.getString(KEY_COUNTRY_PHONE_CODE, null);
    }

    public void setCity(String city) {
        putString(KEY_CITY, city);
    }

    public String getCity() {
        return preferences.getString(KEY_CITY, null);
    }

    public void setAddress(String address) {
        putString(KEY_ADDRESS, address);
    }

    public String getAddress() {
        return preferences.getString(KEY_ADDRESS, null);
    }

    public void setZipCode(String zipCode) {
        putString(KEY_ZIP_CODE, zipCode);
    }

    public String getZipCode() {
        return preferences.getString(KEY_ZIP_CODE, null);
    }

    /**
     * @param socialId the id at the social login provider, empty for a manual login
     */
    public void setSocialId(String socialId) {
        putString(KEY_SOCIAL_ID, socialId);
    }

    public String getSocialId() {
        return preferences.getString(KEY_SOCIAL_ID, null);
    }

    public void setReferralCode(String referralCode) {
        putString(KEY_REFERRAL_CODE, referralCode);
    }

    public String getReferralCode() {
        return preferences.getString(KEY_REFERRAL_CODE, null);
    }

    /**
     * @param isReferral 1 once the user applied or skipped a referral code
     */
    public void setIsReferral(int isReferral) {
        putInt(KEY_IS_REFERRAL, isReferral);
    }

    public int getIsReferral() {
        return preferences.getInt(KEY_IS_REFERRAL, 0);
    }

    /**
     * @param isDocumentsUploaded 1 once every required document is uploaded
     */
    public void putIsDocumentsUploaded(int isDocumentsUploaded) {
        putInt(KEY_IS_DOCUMENTS_UPLOADED, isDocumentsUploaded);
    }

    public int getIsDocumentsUploaded() {
        return preferences.getInt(KEY_IS_DOCUMENTS_UPLOADED, 0);
    }

    /**
     * @param deviceToken the push token of this install
     */
    public void putDeviceToken(String deviceToken) {
        putString(KEY_DEVICE_TOKEN, deviceToken);
    }

    public String getDeviceToken() {
        return preferences.getString(KEY_DEVICE_TOKEN, null);
    }

    /**
     * Ends the session on this device: the user, the session and the current trip are removed.
     * The device token, the admin settings and the user's settings stay.
     */
    public void clearSession() {
        preferences.edit()
                .remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_FIRST_NAME).remove(KEY_LAST_NAME)
                .remove(KEY_EMAIL).remove(KEY_PHONE).remove(KEY_COUNTRY_PHONE_CODE).remove(KEY_CITY)
                .remove(KEY_ADDRESS).remove(KEY_SOCIAL_ID).remove(KEY_REFERRAL_CODE).remove(KEY_IS_REFERRAL)
                .remove(KEY_IS_DOCUMENTS_UPLOADED).remove(KEY_ZIP_CODE)
                .remove(KEY_TRIP_ID).remove(KEY_TRIP_SCREEN_ACTIVE).remove(KEY_IN_FEEDBACK_SCREEN)
                .apply();
    }

    // ---- Trip ----

    public void setTripId(String tripId) {
        putString(KEY_TRIP_ID, tripId);
    }

    /**
     * @return the id of the current trip, null when there is none
     */
    public String getTripId() {
        return preferences.getString(KEY_TRIP_ID, null);
    }

    /**
     * Forgets the current trip request (push 220).
     */
    public void clearRequestData() {
        preferences.edit().remove(KEY_TRIP_ID).remove(KEY_TRIP_SCREEN_ACTIVE).remove(KEY_IN_FEEDBACK_SCREEN).apply();
    }

    public void setTripScreenActive(boolean isActive) {
        putBoolean(KEY_TRIP_SCREEN_ACTIVE, isActive);
    }

    public void setInFeedbackScreen(boolean isInFeedbackScreen) {
        putBoolean(KEY_IN_FEEDBACK_SCREEN, isInFeedbackScreen);
    }

    /**
     * @param cardCount number of the user's cards, 0 when card payment is not possible
     */
    public void setCardCount(int cardCount) {
        putInt(KEY_CARD_COUNT, cardCount);
    }

    public int getCardCount() {
        return preferences.getInt(KEY_CARD_COUNT, 0);
    }

    /**
     * @param cashCount 1 when cash payment is allowed, else 0
     */
    public void setCashCount(int cashCount) {
        putInt(KEY_CASH_COUNT, cashCount);
    }

    public int getCashCount() {
        return preferences.getInt(KEY_CASH_COUNT, 1);
    }

    /**
     * @param cardPromoCount 0 when card trips allow no promo code
     */
    public void setCardPromoCount(int cardPromoCount) {
        putInt(KEY_CARD_PROMO_COUNT, cardPromoCount);
    }

    public int getCardPromoCount() {
        return preferences.getInt(KEY_CARD_PROMO_COUNT, 0);
    }

    /**
     * @param cashPromoCount 0 when cash trips allow no promo code
     */
    public void setCashPromoCount(int cashPromoCount) {
        putInt(KEY_CASH_PROMO_COUNT, cashPromoCount);
    }

    public int getCashPromoCount() {
        return preferences.getInt(KEY_CASH_PROMO_COUNT, 0);
    }

    // ---- Admin settings ----

    public void setAdminEmail(String adminEmail) {
        putString(KEY_ADMIN_EMAIL, adminEmail);
    }

    public String getAdminEmail() {
        return preferences.getString(KEY_ADMIN_EMAIL, null);
    }

    public void setAdminPhone(String adminPhone) {
        putString(KEY_ADMIN_PHONE, adminPhone);
    }

    public String getAdminPhone() {
        return preferences.getString(KEY_ADMIN_PHONE, null);
    }

    public void setTermsUrl(String termsUrl) {
        putString(KEY_TERMS_URL, termsUrl);
    }

    public String getTermsUrl() {
        return preferences.getString(KEY_TERMS_URL, "");
    }

    public void setPrivacyUrl(String privacyUrl) {
        putString(KEY_PRIVACY_URL, privacyUrl);
    }

    public String getPrivacyUrl() {
        return preferences.getString(KEY_PRIVACY_URL, "");
    }

    public void setEmailValidationEnabled(boolean isEnabled) {
        putBoolean(KEY_EMAIL_VALIDATION, isEnabled);
    }

    public boolean isEmailValidationEnabled() {
        return preferences.getBoolean(KEY_EMAIL_VALIDATION, false);
    }

    public void setPhoneVerificationEnabled(boolean isEnabled) {
        putBoolean(KEY_PHONE_VERIFICATION, isEnabled);
    }

    public boolean isPhoneVerificationEnabled() {
        return preferences.getBoolean(KEY_PHONE_VERIFICATION, false);
    }

    public void setLoginByEmail(boolean isAllowed) {
        putBoolean(KEY_LOGIN_BY_EMAIL, isAllowed);
    }

    public boolean isLoginByEmail() {
        return preferences.getBoolean(KEY_LOGIN_BY_EMAIL, true);
    }

    public void setLoginByPhone(boolean isAllowed) {
        putBoolean(KEY_LOGIN_BY_PHONE, isAllowed);
    }

    public boolean isLoginByPhone() {
        return preferences.getBoolean(KEY_LOGIN_BY_PHONE, true);
    }

    public void setGoogleKey(String googleKey) {
        putString(KEY_GOOGLE_KEY, googleKey);
    }

    public String getGoogleKey() {
        return preferences.getString(KEY_GOOGLE_KEY, "");
    }

    public void setEtaEnabled(boolean isEnabled) {
        putBoolean(KEY_ETA_ENABLED, isEnabled);
    }

    public boolean isEtaEnabled() {
        return preferences.getBoolean(KEY_ETA_ENABLED, false);
    }

    public void setScheduleBufferMinutes(int minutes) {
        putInt(KEY_SCHEDULE_BUFFER_MINUTES, minutes);
    }

    /**
     * @return how many minutes from now a scheduled trip may start at the earliest
     */
    public int getScheduleBufferMinutes() {
        return preferences.getInt(KEY_SCHEDULE_BUFFER_MINUTES, 0);
    }

    public void setSkipPaymentFlag(int skipPaymentFlag) {
        putInt(KEY_SKIP_PAYMENT_FLAG, skipPaymentFlag);
    }

    /**
     * @return 1 when the payment step of the sign-up may be skipped
     */
    public int getSkipPaymentFlag() {
        return preferences.getInt(KEY_SKIP_PAYMENT_FLAG, 0);
    }

    // ---- User settings ----

    public void setLanguage(String language) {
        putString(KEY_LANGUAGE, language);
    }

    /**
     * @return the language code the user picked, "en" until then
     */
    public String getLanguage() {
        return preferences.getString(KEY_LANGUAGE, "en");
    }

    public void setTripStatusSound(boolean isEnabled) {
        putBoolean(KEY_TRIP_STATUS_SOUND, isEnabled);
    }

    public boolean isTripStatusSoundEnabled() {
        return preferences.getBoolean(KEY_TRIP_STATUS_SOUND, true);
    }

    public void setDriverArrivedSound(boolean isEnabled) {
        putBoolean(KEY_DRIVER_ARRIVED_SOUND, isEnabled);
    }

    public boolean isDriverArrivedSoundEnabled() {
        return preferences.getBoolean(KEY_DRIVER_ARRIVED_SOUND, true);
    }

    public void setPushNotificationSound(boolean isEnabled) {
        putBoolean(KEY_PUSH_NOTIFICATION_SOUND, isEnabled);
    }

    public boolean isPushNotificationSoundEnabled() {
        return preferences.getBoolean(KEY_PUSH_NOTIFICATION_SOUND, true);
    }
}
