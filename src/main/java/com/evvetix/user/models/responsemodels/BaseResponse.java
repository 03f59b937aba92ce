/*
 * Specific responses extend this base class, so every parsed reply exposes success and the error
 * fields beside its own data. Two keys used only by referral calls also live here. Every other
 * reply leaves them null or 0.0.
 */
package com.evvetix.user.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope shared by every server response. On failure the server sends success false with
 * message, error_code and error_message filled.
 */
public class BaseResponse {

    /**
     * False by default, so a reply that lacks this key reads as a failure.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Reads 0 when absent, so it matters only when success is false.
     */
    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("error_message")
    private String errorMessage;

    /**
     * Sent by apply_referral: the user's own referral code.
     */
    @SerializedName("referral_code")
    private String referralCode;

    /**
     * Sent by get_referral_credit: the sum of the user's referral credits.
     */
    @SerializedName("balance")
    private double balance;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getReferralCode() {
        return referralCode;
    }

    /**
     * Reads 0.0 for every reply except get_referral_credit.
     */
    public double getBalance() {
        return balance;
    }
}
