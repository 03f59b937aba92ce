/*
 * Gson fills these fields from the sign-in and profile answers by their SerializedName keys, and
 * the getters hand them out unchanged. Every text field is null and every int flag is 0 when its
 * key is missing, so a partial answer such as a profile update without a token leaves those values
 * empty rather than keeping earlier ones. Nothing here validates or converts the values.
 */
package com.evvetix.user.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, answered by register, login and update_profile. Its fields are stored in
 * the preferences by ResponseValidator.saveUserData. The user's own referral_code is the
 * inherited BaseResponse.getReferralCode().
 */
public class LoginResponse extends BaseResponse {

    @SerializedName("user_id")
    private String userId;

    /**
     * Session token from the server; null when the answer omits it.
     */
    @SerializedName("token")
    private String token;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    @SerializedName("city")
    private String city;

    @SerializedName("address")
    private String address;

    @SerializedName("zip_code")
    private String zipCode;

    @SerializedName("social_unique_id")
    private String socialUniqueId;

    /**
     * Int flags exactly as sent; Gson leaves 0 when the key is absent.
     */
    @SerializedName("is_referral")
    private int isReferral;

    @SerializedName("is_document_uploaded")
    private int isDocumentUploaded;

    /**
     * Text kept as sent; callers that need a symbol with no trip loaded can pass it to
     * AppSession.setUserCurrencySymbol.
     */
    @SerializedName("currency_symbol")
    private String currencySymbol;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getSocialUniqueId() {
        return socialUniqueId;
    }

    public int getIsReferral() {
        return isReferral;
    }

    public int getIsDocumentUploaded() {
        return isDocumentUploaded;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }
}
