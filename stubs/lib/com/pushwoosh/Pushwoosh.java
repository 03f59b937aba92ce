// Stand-in for com.pushwoosh.Pushwoosh (Pushwoosh Android SDK 5+/6), which no registry serves. The
// push token is a random one per install, kept in the stand-in's own preferences. deliver() is the
// stand-in's delivery hook: the replacement server calls it for each push it sends to a device.
package com.pushwoosh;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import java.util.UUID;

/**
 * Unlike the SDK, it has no registration, tag or user calls; only getPushToken and deliver exist.
 */
public class Pushwoosh {
    private static final String PREFS = "com.pushwoosh.stand_in";
    private static final String KEY_TOKEN = "push_token";
    private static final String META_EXTENSION = "com.pushwoosh.notification_service_extension";
    private static final Pushwoosh INSTANCE = new Pushwoosh();

    private Pushwoosh() {
    }

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    /** This install's push token, or null while no application is running. */
    public String getPushToken() {
        Context context = NotificationServiceExtension.currentApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (this) {
            String token = prefs.getString(KEY_TOKEN, null);
            // The SDK's token comes from push registration and is null before it. Here one is made
            // on the first call from a UUID with its hyphens dropped (36 characters down to 32),
            // and then kept.
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    /**
     * Stand-in only: a push for {@code deviceToken} (null = every device) carrying {@code customDataJson}.
     * On the main looper, when the token is this install's, it is handed to a new instance of the
     * extension class named by the manifest meta-data {@code com.pushwoosh.notification_service_extension}.
     */
    public static void deliver(final String deviceToken, final String customDataJson) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Context context = NotificationServiceExtension.currentApplication();
            if (context == null) {
                return;
            }
            if (deviceToken != null && !deviceToken.equals(INSTANCE.getPushToken())) {
                return;
            }
            NotificationServiceExtension extension = newExtension(context);
            if (extension != null) {
                extension.handleMessage(new PushMessage(customDataJson));
            }
        });
    }

    private static NotificationServiceExtension newExtension(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData != null ? info.metaData.getString(META_EXTENSION) : null;
            if (className == null) {
                return null;
            }
            return (NotificationServiceExtension) Class.forName(className, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot create the notification service extension", e);
        }
    }
}
