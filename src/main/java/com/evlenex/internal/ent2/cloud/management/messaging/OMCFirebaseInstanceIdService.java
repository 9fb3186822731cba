/*
 * Writes the Firebase instance ID token to the debug log whenever it is refreshed; nothing else is
 * done with the token.
 */
package com.evlenex.internal.ent2.cloud.management.messaging;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class OMCFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "OMCFirebaseIIdService";

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "(fcm) Refreshed token: " + refreshedToken);
    }
}
