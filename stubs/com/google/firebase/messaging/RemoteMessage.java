/*
 * Stand-in for Firebase's push message (push messaging needs Google's service, which can't be had
 * here): the sender under "from", every other string field of the message as its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String FROM = "from";

    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        Bundle fields = bundle != null ? bundle : new Bundle();
        from = fields.getString(FROM);
        for (String key : fields.keySet()) {
            Object value = fields.get(key);
            if (!FROM.equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
