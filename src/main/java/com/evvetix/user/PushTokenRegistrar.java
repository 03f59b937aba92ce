package com.evvetix.user;

import com.evvetix.user.models.responses.BaseResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.PreferenceHelper;
import com.pushwoosh.Pushwoosh;

import f.b_2;
import f.d_2;
import f.l;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the current push token locally and reports it to the server once a session exists.
 */
public final class PushTokenRegistrar {

    private MainDrawerActivity activity;

    /**
     * Token handling runs at construction. If the push library has no token yet (null), nothing is
     * stored or sent.
     */
    public PushTokenRegistrar(MainDrawerActivity activity) {
        this.activity = activity;
        Pushwoosh pushwoosh = Pushwoosh.getInstance();
        String it = pushwoosh.getPushToken();
        if (null != it) {
            handleToken(it);
        }
    }

    /**
     * Static accessor that the anonymous handler in sendTokenToServer uses to reach the activity.
     */
    public static final MainDrawerActivity getActivity(PushTokenRegistrar registrar) {
        return registrar.activity;
    }

    private final void handleToken(String token) {

        LogUtils.logMessage(FcmMessagingService.class.getSimpleName(), "FCM Token Refresh");


        // The token is saved before the session check, so it is kept even when no session token
        // exists.
        PreferenceHelper.getInstance(activity).putDeviceToken(token);

        PreferenceHelper prefs = PreferenceHelper.getInstance(activity);

        // The request body carries the session token, so nothing is sent while there is none.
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
            PreferenceHelper prefs2 = PreferenceHelper.getInstance(activity);
            jsonObject.put("user_id", prefs2.getUserId());
            jsonObject.put("device_token", token);

            b_2<BaseResponse> call = ApiClient.getClient().a(ApiService.class).updateDeviceToken(ApiClient.makeJSONRequestBody(jsonObject));
            call.a(new d_2<BaseResponse>() {
                @Override
                public void a(b_2<BaseResponse> call, l<BaseResponse> response) {
                    if (ResponseValidator.getInstance().isSuccessful(response)) {
                        BaseResponse it = response.c();
                        // A successful status with a null body shows no message.
                        if (null != it) {
                            if (it.isSuccess()) {
                                DialogUtils.showResponseMessage(it.getMessage(), PushTokenRegistrar.getActivity(PushTokenRegistrar.this));
                            } else {
                                DialogUtils.showResponseMessage(it.getErrorCode(), PushTokenRegistrar.getActivity(PushTokenRegistrar.this));
                            }
                        }
                    }
                }

                @Override
                public void a(b_2<BaseResponse> call, Throwable t) {
                    LogUtils.logThrowable(FcmMessagingService.class.getSimpleName(), t);
                }
            });
        } catch (JSONException exception) {
            // A JSON failure is only logged. The token saved in handleToken stays stored.
            LogUtils.logException("FCM Token Refresh", exception);
        }
    }
}
