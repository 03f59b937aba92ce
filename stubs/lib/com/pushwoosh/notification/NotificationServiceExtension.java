// Stand-in for com.pushwoosh.notification.NotificationServiceExtension (Pushwoosh Android SDK 5+/6),
// which no registry serves. The app's subclass is named in the manifest meta-data
// com.pushwoosh.notification_service_extension; Pushwoosh.deliver() hands it each push.
package com.pushwoosh.notification;

import android.content.Context;

public class NotificationServiceExtension {

    /** True when the app has handled the push itself (the stand-in shows no notification either way). */
    protected boolean onMessageReceived(PushMessage message) {
        return true;
    }

    /** Called when the user opens a push's notification; the stand-in shows none, so never. */
    protected void startActivityForPushMessage(PushMessage message) {
    }

    protected final Context getApplicationContext() {
        return currentApplication();
    }

    /** Stand-in only: the delivery entry point used by Pushwoosh.deliver(). */
    public final boolean handleMessage(PushMessage message) {
        return onMessageReceived(message);
    }

    /** Stand-in only: the running application (read each time, never cached), or null. */
    public static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
