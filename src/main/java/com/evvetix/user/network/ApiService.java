/*
 * Declares the app's server calls as a Retrofit interface, so each method only describes a request
 * and hands back a Call that the caller enqueues or executes. Nearly every call posts one JSON
 * body and gets a typed model, which Gson builds from the reply. The three multipart calls send a
 * picture file part together with named text parts. The answers of sign-in, trip status and
 * provider info are handed to ResponseValidator, which stores them. The distance matrix call only
 * works on a Retrofit instance built for the Google host.
 */
package com.evvetix.user.network;

import com.evvetix.user.models.datamodels.Document;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.BookingsResponse;
import com.evvetix.user.models.responsemodels.CardListResponse;
import com.evvetix.user.models.responsemodels.CountryListResponse;
import com.evvetix.user.models.responsemodels.DocumentListResponse;
import com.evvetix.user.models.responsemodels.EmergencyContactResponse;
import com.evvetix.user.models.responsemodels.FavouriteDriverResponse;
import com.evvetix.user.models.responsemodels.LoginResponse;
import com.evvetix.user.models.responsemodels.OtpResponse;
import com.evvetix.user.models.responsemodels.TripDetailResponse;
import com.evvetix.user.models.responsemodels.WalletResponse;
import com.evvetix.user.models.responses.AdminResponse;
import com.evvetix.user.models.responses.CreateTripResponse;
import com.evvetix.user.models.responses.DriverRouteResponse;
import com.evvetix.user.models.responses.EmergencyContactListResponse;
import com.evvetix.user.models.responses.NotificationResponse;
import com.evvetix.user.models.responses.PromoResponse;
import com.evvetix.user.models.responses.ProviderResponse;
import com.evvetix.user.models.responses.TripHistoryResponse;
import com.evvetix.user.models.responses.UpdateDestinationResponse;
import com.evvetix.user.models.responses.WalletHistoryResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

/**
 * Server endpoints. Paths are relative to AppConfig.baseUrl. JSON bodies are built with
 * ApiClient.toRequestBody(JSONObject); a null picture part is left out of a multipart call.
 */
public interface ApiService {

    // Start and sign-in

    @POST("get_admin_settings")
    Call<AdminResponse> getAdminSettings(@Body RequestBody body);

    /**
     * Each key of the part map becomes the name of one form part. The LoginResponse is meant for
     * ResponseValidator.saveUserData with isNewSession true, which stores the token and user id it
     * carries.
     */
    @Multipart
    @POST("register")
    Call<LoginResponse> registerUser(@Part MultipartBody.Part picture, @PartMap Map<String, RequestBody> parts);

    /**
     * Sends an OTP for a number not yet attached to an account. Without type (sign-up) a taken
     * number answers code "102"; with type 1 (profile) it answers success false.
     */
    @POST("send_otp")
    Call<OtpResponse> sendOtp(@Body RequestBody body);

    /**
     * Answers with the same OtpResponse model as send_otp, so one screen can handle either reply.
     */
    @POST("forgot_password_otp")
    Call<OtpResponse> getForgotPasswordOtp(@Body RequestBody body);

    /**
     * forgot_password and reset_password share BaseResponse: only the success flag and the message
     * or error code come back, and no user data is stored.
     */
    @POST("forgot_password")
    Call<BaseResponse> forgotPassword(@Body RequestBody body);

    @POST("reset_password")
    Call<BaseResponse> resetPassword(@Body RequestBody body);

    /**
     * The reply goes through ResponseValidator.saveUserData, which rejects it when success is
     * false and may show the server's reason.
     */
    @POST("login")
    Call<LoginResponse> login(@Body RequestBody body);

    @POST("apply_referral")
    Call<BaseResponse> applyReferral(@Body RequestBody body);

    @POST("get_referral_credit")
    Call<BaseResponse> getReferralCredit(@Body RequestBody body);

    /**
     * Sent on its own after sign-in, so a failure here leaves the stored session as it is.
     */
    @POST("update_device_token")
    Call<BaseResponse> updateDeviceToken(@Body RequestBody body);

    /**
     * The only GET without parameters on the app server. The country picker itself reads the list
     * bundled with the app through ResponseValidator.getCountryList.
     */
    @GET("get_countries")
    Call<CountryListResponse> getCountries();

    // Profile, documents, contacts

    @Multipart
    @POST("update_profile")
    Call<LoginResponse> updateProfile(@Part MultipartBody.Part picture, @PartMap Map<String, RequestBody> parts);

    /**
     * The expiry dates in these documents are read with ResponseValidator.serverDateFormat.
     */
    @POST("get_documents")
    Call<DocumentListResponse> getDocuments(@Body RequestBody body);

    /**
     * Unlike the other calls, the reply is read straight into a Document and not into a response
     * wrapper, so it has no success flag to check.
     */
    @Multipart
    @POST("upload_document")
    Call<Document> uploadDocument(@Part MultipartBody.Part picture, @PartMap Map<String, RequestBody> parts);

    @POST("get_emergency_contacts")
    Call<EmergencyContactListResponse> getEmergencyContacts(@Body RequestBody body);

    /**
     * Adding and updating a contact both answer with the saved contact, while deleting one answers
     * only with BaseResponse.
     */
    @POST("add_emergency_contact")
    Call<EmergencyContactResponse> addEmergencyContact(@Body RequestBody body);

    @POST("update_emergency_contact")
    Call<EmergencyContactResponse> updateEmergencyContact(@Body RequestBody body);

    @POST("delete_emergency_contact")
    Call<BaseResponse> deleteEmergencyContact(@Body RequestBody body);

    @POST("get_notifications")
    Call<NotificationResponse> getNotifications(@Body RequestBody body);

    // Favourite drivers

    @POST("get_favourite_drivers")
    Call<FavouriteDriverResponse> getFavouriteDrivers(@Body RequestBody body);

    /**
     * Lists candidates that can be added as favourites. It shares the reply model of
     * getFavouriteDrivers, so one adapter can show both lists.
     */
    @POST("get_drivers_for_favourite")
    Call<FavouriteDriverResponse> getDriversForFavourite(@Body RequestBody body);

    @POST("add_favourite_driver")
    Call<BaseResponse> addFavouriteDriver(@Body RequestBody body);

    @POST("remove_favourite_driver")
    Call<BaseResponse> removeFavouriteDriver(@Body RequestBody body);

    // Cards and wallet

    @POST("get_cards")
    Call<CardListResponse> getCards(@Body RequestBody body);

    /**
     * Card changes answer with BaseResponse only, so the list has to be reloaded with getCards to
     * show the new state.
     */
    @POST("add_card")
    Call<BaseResponse> addCard(@Body RequestBody body);

    @POST("set_default_card")
    Call<BaseResponse> setDefaultCard(@Body RequestBody body);

    @POST("delete_card")
    Call<BaseResponse> deleteCard(@Body RequestBody body);

    @POST("set_wallet_usage")
    Call<BaseResponse> setWalletUsage(@Body RequestBody body);

    /**
     * Returns a WalletResponse, unlike set_wallet_usage, so the caller gets a reply model for the
     * top-up.
     */
    @POST("add_wallet_amount")
    Call<WalletResponse> addWalletAmount(@Body RequestBody body);

    @POST("get_wallet_history")
    Call<WalletHistoryResponse> getWalletHistory(@Body RequestBody body);

    // Trips

    @POST("create_trip")
    Call<CreateTripResponse> createTrip(@Body RequestBody body);

    /**
     * The user's current trip (no trip_id) with its payment methods.
     */
    @POST("get_trip_status")
    Call<TripDetailResponse> getTripStatus(@Body RequestBody body);

    /**
     * One trip of the user by trip_id, with fare, driver and route.
     */
    @POST("get_trip_detail")
    Call<TripDetailResponse> getTripDetail(@Body RequestBody body);

    /**
     * The reply goes to ResponseValidator.checkResponse(ProviderResponse), which places the driver
     * in AppSession and makes the photo path absolute.
     */
    @POST("get_provider_info")
    Call<ProviderResponse> getProviderInfo(@Body RequestBody body);

    @POST("cancel_trip")
    Call<BaseResponse> cancelTrip(@Body RequestBody body);

    @POST("send_tip")
    Call<BaseResponse> sendTip(@Body RequestBody body);

    /**
     * Answers with an UpdateDestinationResponse and not BaseResponse, so the trip change comes
     * back with its own data.
     */
    @POST("update_destination")
    Call<UpdateDestinationResponse> updateDestination(@Body RequestBody body);

    @POST("share_location")
    Call<BaseResponse> shareLocation(@Body RequestBody body);

    /**
     * apply_promo returns a PromoResponse, while removing a promo needs only the BaseResponse
     * flag.
     */
    @POST("apply_promo")
    Call<PromoResponse> applyPromo(@Body RequestBody body);

    @POST("remove_promo")
    Call<BaseResponse> removePromo(@Body RequestBody body);

    @POST("change_payment_type")
    Call<BaseResponse> changePaymentType(@Body RequestBody body);

    /**
     * The driver's route comes back as its own model. Drawing it on the map is done separately by
     * RouteDrawer.
     */
    @POST("get_driver_route")
    Call<DriverRouteResponse> getDriverRoute(@Body RequestBody body);

    @POST("get_trip_history")
    Call<TripHistoryResponse> getTripHistory(@Body RequestBody body);

    @POST("get_bookings")
    Call<BookingsResponse> getBookings(@Body RequestBody body);

    /**
     * Both giveRating and postFeedback are declared on the same path, so Retrofit sends identical
     * requests for either name.
     */
    @POST("give_rating")
    Call<BaseResponse> giveRating(@Body RequestBody body);

    /**
     * Same endpoint as giveRating, under the name the trip history detail uses.
     */
    @POST("give_rating")
    Call<BaseResponse> postFeedback(@Body RequestBody body);

    // Google web service, on the Retrofit of ApiClient.baseUrl(String)

    @GET("api/distancematrix/json")
    Call<ResponseBody> getDistanceMatrix(@QueryMap Map<String, String> query);
}
