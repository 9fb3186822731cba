/*
 * Turns alert data into Android notifications and routes taps back into the app. sendNotification
 * reads a Firebase data payload, copies the alert fields into an Intent for MainActivity, picks a
 * channel from the latest severity and passes everything to showNotification. That method posts
 * under a random id with the sound from OMCMobileSoundUtils. A second showNotification builds a
 * notification from a JSON array on the activity side. On a tap, one overload saves the alert
 * route in shared preferences, and the other builds a JSON object from the extras and passes it to
 * a JavaScript function through ApplicationUtil.
 */
package com.evlenex.internal.ent2.cloud.management.messaging;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.MainActivity;
import com.evlenex.internal.ent2.cloud.management.R;
import com.evlenex.internal.ent2.cloud.management.media.OMCMobileSoundUtils;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;
import com.evlenex.internal.ent2.cloud.management.util.ApplicationUtil;

import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {

    private static final String TAG = "NotificationHandler";
    /**
     * Used when the JSON carries no id, so all such notifications share id 0 and replace one
     * another.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 0;
    /**
     * Shared source of notification ids and PendingIntent request codes for the service path.
     */
    private static Random random = new Random();

    public static void sendNotification(OMCFirebaseMessagingService service, RemoteMessage message) {
        if (message == null) {
            return;
        }

        String updateType = "";
        String messageTitle = "";
        String messageBody = "";

        Map<String, String> data = message.getData();

        // Messages with no data entries produce no notification.
        if (data != null && data.size() > 0) {
            Log.d(TAG, "(fcm) message from: " + message.getFrom() + ", data payload: " + data);

            JSONObject json = new JSONObject(data);

            String channel = null;

            Intent intent = new Intent(service, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Any missing key throws JSONException, which is caught below. Extras set before the
            // failure stay on the intent, and the notification is still shown with whatever title
            // and body were reached, possibly empty strings.
            try {
                updateType = json.getString(Constants.NOTIFICATION_UPDATE_TYPE);
                // the update type is the title unless the alert payload provides one
                messageTitle = updateType;

                String alertId = json.getString(Constants.NOTIFICATION_ALERT_ID);
                intent.putExtra(Constants.NOTIFICATION_TYPE, Constants.NOTIFICATION_TYPE_ALERT);
                intent.putExtra(Constants.NOTIFICATION_BACKGROUND, true);
                intent.putExtra(Constants.NOTIFICATION_ALERT_ID, alertId);
                intent.putExtra(Constants.NOTIFICATION_SOURCE_ENTITY_ID, json.getString(Constants.NOTIFICATION_SOURCE_ENTITY_ID));
                intent.putExtra(Constants.NOTIFICATION_LATEST_SEVERITY, json.getString(Constants.NOTIFICATION_LATEST_SEVERITY));

                // getInt parses the string value, so "16" becomes 16 and selects the critical
                // alerts channel.
                int latestSeverity = json.getInt(Constants.NOTIFICATION_LATEST_SEVERITY);
                // Severities other than 32, 16, 8, 4 and 0 leave channel null, and
                // showNotification then uses OMC_GENERAL_CHANNEL.
                switch (latestSeverity) {
                    case 32:
                        channel = MainActivity.OMC_FATAL_ALERTS_CHANNEL;
                        break;
                    case 16:
                        channel = MainActivity.OMC_CRITICAL_ALERTS_CHANNEL;
                        break;
                    case 8:
                        channel = MainActivity.OMC_WARNING_ALERTS_CHANNEL;
                        break;
                    case 4:
                        channel = MainActivity.OMC_INFO_ALERTS_CHANNEL;
                        break;
                    case 0:
                        channel = MainActivity.OMC_CLEAR_ALERTS_CHANNEL;
                        break;
                    default:
                        break;
                }

                // The route is the alert type constant and the alert id joined by a slash, for
                // example "<type>/abc123".
                intent.putExtra(Constants.NOTIFICATION_ROUTE, String.format("%s/%s", Constants.NOTIFICATION_TYPE_ALERT, alertId));

                // This value is itself a JSON string nested inside the data. It is parsed, stored
                // back in place of the string, and its alert title and body replace the
                // update-type title.
                String mcs = json.getString(Constants.NOTIFICATION_MCS);
                if (mcs != null) {
                    JSONObject mcsObj = new JSONObject(mcs);
                    json.putOpt(Constants.NOTIFICATION_MCS, mcsObj);
                    JSONObject alert = mcsObj.getJSONObject(Constants.NOTIFICATION_ALERT);
                    if (alert != null) {
                        messageTitle = alert.getString(Constants.NOTIFICATION_TITLE);
                        messageBody = alert.getString(Constants.NOTIFICATION_BODY);
                    }
                }

                // This extra carries the title actually displayed, not necessarily the raw update
                // type.
                intent.putExtra(Constants.NOTIFICATION_UPDATE_TYPE, messageTitle);
            } catch (JSONException e) {
                Log.e(TAG, "(fcm) Failed to get data message payload. " + e.getMessage());
            }

            // Runs even after a JSON failure, so a partly filled intent can still be posted.
            showNotification(service, intent, messageTitle, messageBody, channel);
        }
    }

    public static void showNotification(OMCFirebaseMessagingService service, Intent intent, String messageTitle, String messageBody, String channel) {
        // The random value is both the notification id and the request code. Distinct request
        // codes keep FLAG_UPDATE_CURRENT from overwriting the extras of other pending
        // notifications, and a repeated value replaces the earlier notification.
        int id = random.nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(service, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = OMCMobileSoundUtils.getNotificationSound(service.getApplicationContext());

        // A null channel, for example from an unlisted severity, falls back to the general
        // channel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, channel != null ? channel : MainActivity.OMC_GENERAL_CHANNEL)
                .setSmallIcon(R.mipmap.icon)
                .setColor(service.getResources().getColor(R.color.notificationColorAccent))
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notificationBuilder.build());
    }

    public static void onNotificationTap(Bundle notificationData) {
        // Only taps that carry an alert id are forwarded. With org.json, put with a null value
        // removes the key, so extras that are absent are left out of the JSON.
        if (notificationData != null) {
            try {
                JSONObject notificationJson = new JSONObject();
                String alertId = notificationData.getString(Constants.NOTIFICATION_ALERT_ID);
                if (alertId != null) {
                    notificationJson.put(Constants.NOTIFICATION_TYPE, Constants.NOTIFICATION_TYPE_ALERT);
                    notificationJson.put(Constants.NOTIFICATION_ALERT_ID, alertId);
                    notificationJson.put(Constants.NOTIFICATION_ROUTE, String.format("%s/%s", Constants.NOTIFICATION_TYPE_ALERT, alertId));
                    notificationJson.put(Constants.NOTIFICATION_SOURCE_ENTITY_ID, notificationData.getString(Constants.NOTIFICATION_SOURCE_ENTITY_ID));
                    notificationJson.put(Constants.NOTIFICATION_UPDATE_TYPE, notificationData.getString(Constants.NOTIFICATION_UPDATE_TYPE));
                    notificationJson.put(Constants.NOTIFICATION_LATEST_SEVERITY, notificationData.getString(Constants.NOTIFICATION_LATEST_SEVERITY));
                    notificationJson.put(Constants.NOTIFICATION_MESSAGE, notificationData.getString(Constants.NOTIFICATION_MESSAGE));

                    // Defaults to true when the extra is absent.
                    boolean isBackground = notificationData.getBoolean(Constants.NOTIFICATION_BACKGROUND, true);
                    notificationJson.put(Constants.NOTIFICATION_BACKGROUND, isBackground);
                    // Calls the page function with the JSON literal as its only argument, for
                    // example fn({"...":"..."}).
                    ApplicationUtil.evaluateJavaScript(Constants.DOCUMENT_PUSH_NOTIFICATION_FUNCTION + "(" + notificationJson.toString() + ")");
                }
            } catch (JSONException e) {
                Log.e(TAG, "(fcm) Failed to update notification message payload. " + e.getMessage());
            }
        }
    }

    /**
     * Saves the alert route in preferences, where later code can read it to navigate. commit
     * writes synchronously before returning.
     */
    public static void onNotificationTap(Intent intent, SharedPreferencesHandler sharedPreferencesHandler) {
        if (intent != null) {
            Bundle notificationData = intent.getExtras();
            if (notificationData != null) {
                String alertId = notificationData.getString(Constants.NOTIFICATION_ALERT_ID);
                if (alertId != null) {
                    String route = String.format("%s/%s", Constants.NOTIFICATION_TYPE_ALERT, alertId);
                    SharedPreferences.Editor editor = sharedPreferencesHandler.getPrefs().edit();
                    sharedPreferencesHandler.set(editor, Constants.NOTIFICATION_ROUTE, route, false);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses only the first element of the array. The notification id is also the PendingIntent
     * request code, so each notification id keeps its own extras.
     */
    public static void showNotification(Activity activity, JSONArray message) {
        if (activity == null || message == null)
            return;

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Constants.NOTIFICATION_TYPE, Constants.NOTIFICATION_TYPE_ALERT);
        intent.putExtra(Constants.NOTIFICATION_BACKGROUND, true);

        String title = null;
        String body = null;
        int id = DEFAULT_NOTIFICATION_ID;

        try {
            // An empty array, or a non-object in slot 0, throws here. Title stays null, so nothing
            // is posted.
            JSONObject json = message.getJSONObject(0);
            if (json != null) {
                title = json.getString(Constants.NOTIFICATION_TITLE);
                body = json.getString(Constants.NOTIFICATION_MESSAGE);
                intent.putExtra(Constants.NOTIFICATION_UPDATE_TYPE, title);
                intent.putExtra(Constants.NOTIFICATION_ALERT_ID, json.getString(Constants.NOTIFICATION_ALERT_ID));
                intent.putExtra(Constants.NOTIFICATION_MESSAGE, body);
                intent.putExtra(Constants.NOTIFICATION_ROUTE, String.format("%s/%s", Constants.NOTIFICATION_TYPE_ALERT, json.getString(Constants.NOTIFICATION_ALERT_ID)));

                if (json.has(Constants.NOTIFICATION_ID))
                    id = json.getInt(Constants.NOTIFICATION_ID);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get notification message details from json " + e.getMessage());
        }

        // Both title and body are required; a missing one skips posting.
        if (title != null && body != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = OMCMobileSoundUtils.getNotificationSound(activity.getApplicationContext());

            // This path always uses the general channel, whatever the severity.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, MainActivity.OMC_GENERAL_CHANNEL)
                    .setSmallIcon(R.mipmap.icon)
                    .setColor(activity.getResources().getColor(R.color.notificationColorAccent))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * cancelAll removes every notification this app has posted, from both showNotification paths.
     */
    public static void clearNotifications(Activity activity) {
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
