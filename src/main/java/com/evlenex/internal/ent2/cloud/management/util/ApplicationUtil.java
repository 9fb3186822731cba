/*
 * Collects app and session state into JSON for the Cordova web layer, and pushes events and
 * scripts into that web view. getApplicationSessionContext picks one of three startup paths:
 * automatic login, an already open account, or neither. Each path ends in the five-argument
 * getSessionInformation, which adds the account list, fingerprint state, language, version and
 * push token. The web-view helpers share the static webViewContext, so setWebViewContext must run
 * before fireDocumentEvent or evaluateJavaScript; until then those calls do nothing.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.bo.Credential;
import com.evlenex.internal.ent2.cloud.management.fingerprint.FingerprintUtil;
import com.evlenex.internal.ent2.cloud.management.network.LoginUtil;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

import java.util.ArrayList;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationUtil {

    private final static String TAG = "ApplicationUtil";
    public final static String SCHEME = "omc";
    private final static String PLATFORM_NAME = "ANDROID";

    /**
     * Shared by every web-view helper. It stays null until setWebViewContext is called, and while
     * it is null all events and scripts are dropped without error.
     */
    private static CordovaWebView webViewContext = null;

    public static void setWebViewContext(CordovaWebView ctx) {
        webViewContext = ctx;
    }

    /**
     * Return the application session information
     */
    public static JSONObject getApplicationSessionContext(Activity activity, SharedPreferencesHandler prefsHandler, FingerprintUtil fingerprintUtil) {
        JSONObject sessionContext;

        // 1) check for an active account
        JSONObject activeAccount = AccountUtil.getActiveAccount(activity.getApplicationContext());

        // 2) If session auto login is enabled, perform an automatic login on the active account
        boolean sessionAutoLogin = prefsHandler.getBoolean(Constants.PREFERENCE_SESSION_AUTOMATIC_LOGIN);

        // Automatic login needs both an active account and the preference. If the ping for that
        // account fails, no login is tried and the mode stays "default".
        if(activeAccount != null && sessionAutoLogin) {
            boolean pingSuccess = LoginUtil.ping(new Credential(activeAccount));
            if(pingSuccess) {
                // Try an automatic login
                JSONObject response = LoginUtil.automaticLogin(activity, activeAccount);
                sessionContext = getSessionInformation(activity, prefsHandler, fingerprintUtil, activeAccount, response);
            }
            else {
                // The login was not performed. Return the application session data with no account information.
                sessionContext = getSessionInformation(activity, prefsHandler, fingerprintUtil);
            }
        }
        else {
            // Check for an opened account
            JSONObject openAccount = AccountUtil.getOpenAccount(activity.getApplicationContext());

            // Reached when there is no active account or automatic login is off; an open account
            // gives mode "open" with that account in the startup data.
            if(openAccount != null) {
                sessionContext = getSessionInformation(activity, prefsHandler, fingerprintUtil, openAccount);
            }
            else {
                // Return the application session data with no account information.
                sessionContext = getSessionInformation(activity, prefsHandler, fingerprintUtil);
            }
        }

        return sessionContext;
    }

    public static JSONObject getSessionInformation(Activity activity, SharedPreferencesHandler prefsHandler, FingerprintUtil fingerprintUtil) {
        return getSessionInformation(activity, prefsHandler, fingerprintUtil, null, null);
    }

    public static JSONObject getSessionInformation(Activity activity, SharedPreferencesHandler prefsHandler, FingerprintUtil fingerprintUtil, JSONObject account) {
        return getSessionInformation(activity, prefsHandler, fingerprintUtil, account, null);
    }

    /**
     * The mode follows the arguments: account plus response gives "auto" with startup.response;
     * account alone gives "open" with startup.account; no account gives "default". Example:
     * account A with a null response yields startup {"account": A, "mode": "open"} and A at the
     * top level.
     */
    public static JSONObject getSessionInformation(Activity activity, SharedPreferencesHandler prefsHandler, FingerprintUtil fingerprintUtil, JSONObject account, JSONObject response) {
        JSONObject sessionInformation = new JSONObject();
        JSONObject startupInformation = new JSONObject();

        String mode = "default";

        try {
            if(account != null) {
                if(response != null) {
                    mode = "auto";
                    startupInformation.putOpt("response", response);
                }
                else {
                    mode = "open";
                    startupInformation.putOpt("account", account);
                }
            }
            else {
                // No account was specified, fall back to the active account.
                account = AccountUtil.getActiveAccount(activity.getApplicationContext());
            }

            // Even in "default" mode the active account, when there is one, is reported here, so
            // callers that passed no account still see one.
            if(account != null) {
                sessionInformation.putOpt("account", account);
            }

            // Lists every stored account, whichever one is active or open.
            ArrayList<JSONObject> accounts = AccountUtil.getAccountsObj(activity.getApplicationContext());
            sessionInformation.putOpt("accounts", new JSONArray(accounts));

            startupInformation.put("mode", mode);

            sessionInformation.putOpt("startup", startupInformation);
            sessionInformation.put("touchIdEnabled", fingerprintUtil.isFingerprintEnabled());
            sessionInformation.put("language", LocaleUtil.getLanguage());
            sessionInformation.put("version", ApplicationUtil.getReleaseVersion(activity));
            sessionInformation.put("notificationToken", ApplicationUtil.getPushNotificationToken());

            // The route is consumed: it is removed after being copied, so only the first session
            // context built after it was stored carries it.
            String notificationRoute = prefsHandler.get(Constants.NOTIFICATION_ROUTE);
            if(notificationRoute != null) {
                sessionInformation.put(Constants.NOTIFICATION_ROUTE, notificationRoute);
                prefsHandler.remove(Constants.NOTIFICATION_ROUTE);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return sessionInformation;
    }

    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails;
     * VersionUtil compares against this value.
     */
    public static String getReleaseVersion(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        String releaseVersion = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            if(packageInfo != null)
                releaseVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return releaseVersion;
    }

    /**
     * Same lookup as getReleaseVersion, but returns the whole PackageInfo, or null on failure.
     */
    public static PackageInfo getPackageInfo(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return packageInfo;
    }

    /**
     * The token can be null when none has been issued yet; only its presence is logged, never its
     * value.
     */
    public static String getPushNotificationToken() {
        String notificationToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "(fcm) notification token available: " + (notificationToken != null));

        return notificationToken;
    }

    public static void fireDocumentEvent(String eventName) {
        fireDocumentEvent(eventName, new JSONObject());
    }

    /**
     * Wraps the string as {"data": value}. If the put fails, the event still fires with an empty
     * object.
     */
    public static void fireDocumentEvent(String eventName, String data) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("data", data);
        }
        catch(JSONException e) {
            Log.e(TAG, "Failed to put data in json object for fire document event. " + e.getMessage());
        }

        fireDocumentEvent(eventName, jsonData);
    }

    /**
     * Posts to the web view's thread and nests the payload under "omc". Example: eventName
     * "resume" with data {"x":1} runs cordova.fireDocumentEvent('resume',{"omc":{"x":1}}).
     */
    public static void fireDocumentEvent(final String eventName, final JSONObject data) {

        if(webViewContext != null && webViewContext.getView() != null) {
            webViewContext.getView().post(new Runnable() {
                @Override
                public void run() {
                    JSONObject omcJSON = new JSONObject();
                    try {
                        omcJSON.put("omc", data);
                    }
                    catch(JSONException e) {
                        Log.e(TAG, "Failed to put data in json object for fire document event. " + e.getMessage());
                    }
                    webViewContext.getEngine().evaluateJavascript("cordova.fireDocumentEvent('" + eventName + "'," + omcJSON + ")", null);
                }
            });
        }
    }

    /**
     * Runs the script on the web view's thread. A null script, a missing view or an unset context
     * drops the call.
     */
    public static void evaluateJavaScript(final String js) {
        if(webViewContext != null && js != null && webViewContext.getView() != null) {
            webViewContext.getView().post(new Runnable() {
                @Override
                public void run() {
                    webViewContext.getEngine().evaluateJavascript(js, null);
                }
            });
        }
    }

    /**
     * True only when accessibility is on and touch exploration is active, so an enabled service
     * without touch exploration still gives false.
     */
    public static boolean isAccessibilityEnabled(Activity activity){

        boolean accessibilityEnabled = false;

        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);

        if(am != null && am.isEnabled() && am.isTouchExplorationEnabled()) {
            accessibilityEnabled = true;
        }

        return accessibilityEnabled;
    }

    public static String getPlatformName() {
        return PLATFORM_NAME;
    }
}
