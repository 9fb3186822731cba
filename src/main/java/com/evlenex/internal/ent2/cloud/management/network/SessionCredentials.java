/*
 * Holds the signed-in credential as a process-wide singleton. set keeps it in memory and persists
 * it through AccountUtil, get returns only the in-memory value, and invalidate clears both. So get
 * returns null after a process start until set is called, even if an account was saved before.
 */
package com.evlenex.internal.ent2.cloud.management.network;

import android.content.Context;

import com.evlenex.internal.ent2.cloud.management.bo.Credential;
import com.evlenex.internal.ent2.cloud.management.util.AccountUtil;

public class SessionCredentials {
    private static SessionCredentials instance = new SessionCredentials();
    private Credential credential = null;

    private SessionCredentials() {

    }

    public static SessionCredentials getInstance() {
        return instance;
    }

    public void set(Context context, Credential credential) {
        this.credential = credential;
        AccountUtil.saveActiveAccount(context, credential);
    }

    public Credential get() {
        return this.credential;
    }

    public void invalidate(Context context) {
        this.credential = null;
        AccountUtil.removeActiveAccount(context);
    }
}
