package com.evvetix.user.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of send_otp and forgot_password_otp. The app compares the returned OTP locally.
 */
public class OtpResponse extends BaseResponse {

    @SerializedName("otp")
    private String otp;

    /**
     * "102" on a successful sign-up request means the number is already registered.
     */
    @SerializedName("code")
    private String code;

    public String getOtp() {
        return otp;
    }

    public String getCode() {
        return code;
    }
}
