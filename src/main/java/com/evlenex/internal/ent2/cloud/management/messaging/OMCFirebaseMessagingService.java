package com.evlenex.internal.ent2.cloud.management.messaging;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Entry point for push messages. Every message goes to NotificationHandler.sendNotification, which
 * shows a notification only when the message has a data payload.
 */
public class OMCFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "OMCFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "(fcm) received message from: " + remoteMessage.getFrom());

        NotificationHandler.sendNotification(this, remoteMessage);

    }
}
