/*
 * Receives push messages through the Pushwoosh notification extension, parses their custom JSON
 * payload, and turns its "status" code into app broadcasts or a screen reset. onMessageReceived
 * copies every payload field into `extras` as a string and sets `localBroadcastManager` before
 * calling handleStatus, and the send helpers depend on both. Most codes go out through
 * LocalBroadcastManager, 215 and 216 go out as context-wide broadcasts, and 220 clears stored
 * request data and restarts MainActivity. Every path returns the base class result, so the
 * extension's own notification handling runs for every message.
 */
package com.evvetix.user;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.PreferenceHelper;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FcmMessagingService extends NotificationServiceExtension {

    /**
     * Replaced on each parsed message and holds that message's fields. Only
     * sendBroadcastWithExtras reads it.
     */
    private Map<String, String> extras;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean onMessageReceived(PushMessage pushMessage) {
        LogUtils.logMessage("Something", "Push Received");
        Context context = getApplicationContext();
        // With no application context, no status is processed and only the base handling runs.
        if (context != null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            String message = pushMessage.getCustomData();
            // A push with no custom data carries no status, so it goes straight to the base
            // handling.
            if (message == null) {
                return super.onMessageReceived(pushMessage);
            }

            try {
                JSONObject msg = new JSONObject(message);
                extras = new HashMap<>();
                for (Iterator<String> keys = msg.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // optString turns each value into a string, so numbers and nested objects are
                    // stored as text. `extras` is filled before the status is read, so it holds
                    // the fields even if the status is missing.
                    extras.put(key, msg.optString(key));
                }
                // getString throws when "status" is absent, and that is caught below, so
                // handleStatus only ever receives a non-null code.
                String statusCode = msg.getString("status");
                handleStatus(statusCode, context);
                LogUtils.logMessage("status", statusCode);
            } catch (JSONException e) {
                return super.onMessageReceived(pushMessage);
            }
        }
        return super.onMessageReceived(pushMessage);
    }

    /**
     * An empty override replaces the base behaviour, so no activity is started from this method
     * when a push is opened.
     */
    @Override
    protected void startActivityForPushMessage(PushMessage pushMessage) {
    }

    // Maps the push status code to the matching broadcast action.
    private void handleStatus(String statusCode, Context context) {
        // Codes are matched as strings from the payload, for example "203" sends ACCEPTED locally.
        // Unmatched codes reach the default branch with the raw code instead of a resolved
        // resource string. Code 240 does no message lookup at all.
        switch (statusCode) {
            case "200":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                sendLocalBroadcast("eber.client.PROVIDER_STARTED");
                break;
            case "203":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                sendLocalBroadcast("eber.client.ACCEPTED");
                break;
            case "204":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                sendLocalBroadcast("eber.client.PROVIDER_ARRIVED");
                break;
            case "206":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                sendLocalBroadcast("eber.client.TRIP_START");
                break;
            case "209":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                sendLocalBroadcast("eber.client.TRIP_END");
                break;
            case "213":
                sendLocalBroadcast("eber.client.NO_PROVIDER_FOUND");
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                break;
            case "214":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                sendLocalBroadcast("eber.client.TRIP_CANCEL_BY_PROVIDER");
                break;
            case "215":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                // 215 and 216 use context.sendBroadcast, so they also reach receivers that are not
                // registered with LocalBroadcastManager.
                sendGlobalBroadcast("eber.client.CLIENT_APPROVED", context);
                break;
            case "216":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                sendGlobalBroadcast("eber.client.CLIENT_DECLINE", context);
                break;
            case "220":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                openMainActivity(context);
                break;
            case "231":
                ignoreStatus(getLocalizedMessage(statusCode, context), context);
                // Only 231 forwards a payload field. If the payload has no "extraParam", the extra
                // is put as null.
                sendBroadcastWithExtras("eber.client.ACTION_NEW_CORPORATE_REQUEST");
                break;
            case "240":
                sendLocalBroadcast("eber.client.WAITING_FOR_TIP");
                break;
            default:
                ignoreStatus(statusCode, context);
                break;
        }
    }

    /**
     * A context-wide broadcast with only an action and no extras.
     */
    private void sendGlobalBroadcast(String actionName, Context context) {
        Intent intent = new Intent(actionName);
        context.sendBroadcast(intent);
    }

    private void sendLocalBroadcast(String actionName) {
        Intent intent = new Intent(actionName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcastWithExtras(String actionName) {
        Intent intent = new Intent(actionName);
        intent.putExtra("extraParam", extras.get("extraParam"));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void ignoreStatus(String message, Context context) {
    }

    /**
     * Stored request data is cleared before MainActivity starts. NEW_TASK is needed because the
     * start comes from a service context, and CLEAR_TASK makes MainActivity the only activity in
     * the task.
     */
    private void openMainActivity(Context context) {
        PreferenceHelper.getInstance(context).clearRequestData();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // Resolves the string resource "push_message_<status>".
    private String getLocalizedMessage(String statusCode, Context context) {
        // For example, status "213" looks up the string resource named push_message_213 in the
        // app's own package.
        String label = "push_message_" + statusCode;
        int id = context.getResources().getIdentifier(label, "string", context.getPackageName());
        return context.getResources().getString(id);
    }
}
