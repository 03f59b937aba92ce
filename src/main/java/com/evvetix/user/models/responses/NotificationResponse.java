/*
 * Gson target for the notifications answer; getNotifications returns null when that key is absent.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.datamodels.UserNotification;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NotificationResponse extends BaseResponse {

    @SerializedName("notifications")
    private ArrayList<UserNotification> notifications;

    public ArrayList<UserNotification> getNotifications() {
        return notifications;
    }
}
