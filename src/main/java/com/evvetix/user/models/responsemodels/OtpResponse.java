/*
 * Gson target of the OTP-sending answers, adding one string field to the BaseResponse envelope.
 */
package com.evvetix.user.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of send_otp and forgot_password_otp. The code goes to the phone by SMS only; the server
 * checks the one the user types when it comes with register, update_profile or reset_password.
 */
public class OtpResponse extends BaseResponse {

    /**
     * "102" on a successful sign-up request means the number is already registered.
     */
    @SerializedName("code")
    private String code;

    /**
     * Returned as the raw string, so a test for "102" must use equals; null when the key is
     * absent.
     */
    public String getCode() {
        return code;
    }
}
