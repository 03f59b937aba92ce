/*
 * A read-only notification row is mapped by Gson; date stays a server string and is not parsed
 * here.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A push message the server sent to the user.
 */
public class UserNotification {

    @SerializedName("id")
    private String id;

    @SerializedName("message")
    private String message;

    /**
     * Null when the server omits it.
     */
    @SerializedName("date")
    private String date;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
