/*
 * Gson reads the get_admin_settings answer into an outer envelope plus a nested AdminSettings
 * object. The trip fields sit at the top level beside admin_settings, not inside it. The two trip
 * flags are plain ints in the same form that AppSession.setTripFlags takes, so they can be passed
 * across as they are. Settings switches are JSON booleans, while the trip flags and skip flag are
 * numbers, so each must arrive in its declared type.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of get_admin_settings. With a valid session it also names the user's running trip, so a
 * restarted app can reopen it.
 */
public class AdminResponse extends BaseResponse {

    @SerializedName("admin_settings")
    private AdminSettings adminSettings;

    /**
     * Null when the key is absent; the string is not checked here.
     */
    @SerializedName("trip_id")
    private String tripId;

    /**
     * Int flags left 0 when the key is absent, the same value AppSession.clearData sets.
     */
    @SerializedName("is_trip_active")
    private int isTripActive;

    @SerializedName("is_trip_ended")
    private int isTripEnded;

    public AdminSettings getAdminSettings() {
        return adminSettings;
    }

    public String getTripId() {
        return tripId;
    }

    public int getIsTripActive() {
        return isTripActive;
    }

    public int getIsTripEnded() {
        return isTripEnded;
    }

    /**
     * Server settings stored in the preferences by ResponseValidator.save.
     */
    public static class AdminSettings {

        /**
         * Dotted version name, with as many segments as the app's own versionName.
         */
        @SerializedName("android_user_app_version_code")
        private String androidUserAppVersionCode;

        /**
         * Declared boolean, so the server must send true or false; Gson does not turn a 0/1 number
         * into a boolean and fails the parse instead.
         */
        @SerializedName("is_force_update")
        private boolean isForceUpdate;

        @SerializedName("admin_email")
        private String adminEmail;

        @SerializedName("admin_phone")
        private String adminPhone;

        @SerializedName("terms_url")
        private String termsUrl;

        @SerializedName("privacy_url")
        private String privacyUrl;

        @SerializedName("email_validation_enabled")
        private boolean emailValidationEnabled;

        @SerializedName("phone_verification_enabled")
        private boolean phoneVerificationEnabled;

        @SerializedName("login_by_email")
        private boolean loginByEmail;

        @SerializedName("login_by_phone")
        private boolean loginByPhone;

        /**
         * Null when the key is absent; kept exactly as sent.
         */
        @SerializedName("google_key")
        private String googleKey;

        @SerializedName("eta_enabled")
        private boolean etaEnabled;

        /**
         * Whole minutes as an int; 0 when the key is absent.
         */
        @SerializedName("schedule_buffer_minutes")
        private int scheduleBufferMinutes;

        /**
         * An int, unlike the boolean switches above, so it is read as a number.
         */
        @SerializedName("skip_payment_flag")
        private int skipPaymentFlag;

        /**
         * Returns the raw dotted string, unparsed and possibly null.
         */
        public String getAndroidUserAppVersionCode() {
            return androidUserAppVersionCode;
        }

        /**
         * False when the key is missing, since Gson leaves the boolean at its default.
         */
        public boolean isForceUpdate() {
            return isForceUpdate;
        }

        public String getAdminEmail() {
            return adminEmail;
        }

        public String getAdminPhone() {
            return adminPhone;
        }

        public String getTermsUrl() {
            return termsUrl;
        }

        public String getPrivacyUrl() {
            return privacyUrl;
        }

        public boolean isEmailValidationEnabled() {
            return emailValidationEnabled;
        }

        public boolean isPhoneVerificationEnabled() {
            return phoneVerificationEnabled;
        }

        public boolean isLoginByEmail() {
            return loginByEmail;
        }

        public boolean isLoginByPhone() {
            return loginByPhone;
        }

        public String getGoogleKey() {
            return googleKey;
        }

        public boolean isEtaEnabled() {
            return etaEnabled;
        }

        public int getScheduleBufferMinutes() {
            return scheduleBufferMinutes;
        }

        public int getSkipPaymentFlag() {
            return skipPaymentFlag;
        }
    }
}
