// Stand-in for com.pushwoosh.notification.PushMessage (Pushwoosh Android SDK 5+/6), which no registry
// serves. A push as the replacement server sends it: its custom data, a JSON string.
package com.pushwoosh.notification;

public class PushMessage {
    private final String customData;

    public PushMessage(String customData) {
        this.customData = customData;
    }

    /** The push's custom data (JSON), or null when it has none. */
    public String getCustomData() {
        return customData;
    }

    @Override
    public String toString() {
        return "PushMessage{customData=" + customData + "}";
    }
}
