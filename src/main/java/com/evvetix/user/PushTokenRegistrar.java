/*
 * Sends the device's current Pushwoosh push token to the backend as soon as an instance is built.
 * A non-null token is always saved to preferences, and is posted only when a session token is also
 * stored, together with that session token and the user id. The request runs asynchronously. The
 * server's reply becomes either its own message or a mapped error dialog on the held activity.
 * Network failures and body-building errors are only logged.
 */
package com.evvetix.user;

import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.PreferenceHelper;
import com.pushwoosh.Pushwoosh;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushTokenRegistrar {

    /**
     * Used both for preference access and as the host of dialogs shown from the asynchronous
     * callback, so it must outlive the request.
     */
    private MainDrawerActivity activity;

    /**
     * All work starts in the constructor. If Pushwoosh has no token yet, nothing is stored or
     * sent.
     */
    public PushTokenRegistrar(MainDrawerActivity activity) {
        this.activity = activity;
        Pushwoosh pushwoosh = Pushwoosh.getInstance();
        String token = pushwoosh.getPushToken();
        if (null != token) {
            handleToken(token);
        }
    }

    private final void handleToken(String token) {

        LogUtils.logMessage(FcmMessagingService.class.getSimpleName(), "FCM Token Refresh");


        // The token is stored before the session check, so a logged-out user still keeps it
        // locally.
        PreferenceHelper.getInstance(activity).putDeviceToken(token);

        PreferenceHelper prefs = PreferenceHelper.getInstance(activity);

        // Without a session token the server call is skipped entirely.
        if (prefs.getSessionToken() != null) {
            // Send the FCM Token to the server.
            sendTokenToServer(token);
        }
    }

    private final void sendTokenToServer(String token) {
        JSONObject jsonObject = new JSONObject();

        try {
            PreferenceHelper prefs = PreferenceHelper.getInstance(activity);
            jsonObject.put("token", prefs.getSessionToken());
            jsonObject.put("user_id", prefs.getUserId());
            jsonObject.put("device_token", token);

            // The body carries three fields: token (session), user_id and device_token (push
            // token).
            Call<BaseResponse> call = ApiClient.getClient().create(ApiService.class).updateDeviceToken(ApiClient.toRequestBody(jsonObject));
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // A response the validator rejects, or one with no body, shows nothing to the
                    // user.
                    if (ResponseValidator.getInstance().isSuccessful(response)) {
                        BaseResponse body = response.body();
                        if (null != body) {
                            if (body.isSuccess()) {
                                DialogUtils.showMessage(body.getMessage(), activity);
                            } else {
                                DialogUtils.showResponseMessage(body.getErrorCode(), activity);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    LogUtils.logThrowable(FcmMessagingService.class.getSimpleName(), t);
                }
            });
        } catch (JSONException exception) {
            // If building the body fails, no request is enqueued.
            LogUtils.logException("FCM Token Refresh", exception);
        }
    }
}
