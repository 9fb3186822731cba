/*
 * Signs a mobile client in to a remote service over HTTP and turns each outcome into an integer
 * status for Cordova JavaScript. login and automaticLogin store the credential as the session's.
 * authenticate then pings the server to confirm the signed-in tenant and user, and only on 200
 * replaces the stored account and registers the device for push notifications. logout unregisters
 * the device before clearing notifications and the session, and loadComputeTypeUrl probes a URL
 * for its compute type. All requests share one connection provider, and the registration outcome
 * is kept in shared preferences so a later unregister can tell whether there is anything to undo.
 */
package com.evlenex.internal.ent2.cloud.management.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.bo.Credential;
import com.evlenex.internal.ent2.cloud.management.fingerprint.FingerprintUtil;
import com.evlenex.internal.ent2.cloud.management.logging.UsageLogManager;
import com.evlenex.internal.ent2.cloud.management.messaging.NotificationHandler;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;
import com.evlenex.internal.ent2.cloud.management.util.AccountUtil;
import com.evlenex.internal.ent2.cloud.management.util.ApplicationUtil;
import com.evlenex.internal.ent2.cloud.management.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {

    /**
     * Log tag used by every method here.
     */
    private static String TAG = "LoginUtil";
    /**
     * One provider instance is shared by all the static methods; it builds connections and reads
     * response bodies.
     */
    private static OMCConnectionProvider provider = new OMCConnectionProvider();

    /**
     * Either hands control to the fingerprint prompt or authenticates synchronously. Only the
     * second path answers the callback here, with one result carrying the status from
     * authenticate.
     */
    public static void login(FingerprintUtil fingerprintUtil,
                             Activity activity,
                             JSONArray payload,
                             CallbackContext callbackContext) {
        // build the credential from the payload
        Credential credential = new Credential(payload);

        // unregister if the username or tenant was changed for the current session
        Credential activeCred = SessionCredentials.getInstance().get();
        // The previous session credential counts only when its URL, user, tenant and password are
        // all present; otherwise no unregister is attempted.
        if (activeCred != null
                && activeCred.getUrl() != null && activeCred.getUser() != null
                && activeCred.getTenant() != null && activeCred.getPassword() != null) {
            // A change of user or tenant unregisters the device under the old credential before
            // the new one replaces it. Changing only the URL or password keeps the existing
            // registration.
            if (!credential.getUser().equals(activeCred.getUser()) || !credential.getTenant().equals(activeCred.getTenant()))
                unregisterForOMCNotifications(activity, activeCred);
        }

        // set and store the new session active credentials
        SessionCredentials.getInstance().set(activity.getApplicationContext(), credential);

        // if the user has saved their password and fingerprint support, show the fingerPrintAuth
        if (credential.isRememberPassword() && fingerprintUtil.isFingerprintEnabled())
            fingerprintUtil.showFingerPrintAuth(Constants.FINGERPRINT_KEYGUARD_LOGIN_AUTHENTICATION);
            // otherwise proceed with authentication and server registration
        else {
            // The new credential is already the session credential here, whether or not
            // authentication succeeds.
            int status = authenticate(activity, credential);
            Log.d(TAG, "status code returned to client: " + status);
            // With keepCallback false, the JavaScript callback is closed after this single status.
            PluginResult result = new PluginResult(PluginResult.Status.OK, status);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }
    }

    // performs an automatic login and returns the login status for the js;
    // the automatic login flag is cleared afterwards
    public static JSONObject automaticLogin(Activity activity, JSONObject response) {
        // Stays empty unless authenticate returns 200 or 500, so for any other status the caller
        // sees no "login" key.
        JSONObject autoLoginPayload = new JSONObject();
        if (activity != null && response != null) {
            Credential credential = new Credential(response);
            SessionCredentials.getInstance().set(activity.getApplicationContext(), credential);
            int status = LoginUtil.authenticate(activity, credential);
            // A 500 can come from the ping endpoint itself or from registration with no push
            // token, and both are reported as a login. For example, a good ping followed by a 400
            // registration with an empty token yields {"login":true,"statusCode":500}.
            if (status == 200 || status == 500) {
                try {
                    autoLoginPayload.put("login", true);
                    autoLoginPayload.put("statusCode", status);
                } catch (Exception e) {
                    Log.w(TAG, "failed to store automatic payload information");
                }
            }
            // The automatic login flag is cleared after every attempt, whatever its result, so the
            // next start does not repeat it unless the flag is set again. When activity or
            // response is null the flag is left untouched.
            SharedPreferencesHandler.getInstance(activity.getApplicationContext()).saveBoolean(Constants.PREFERENCE_SESSION_AUTOMATIC_LOGIN, false);
        }
        return autoLoginPayload;
    }

    // performs the actual web authentication and push notification registration
    public static int authenticate(Activity activity, Credential credential) {
        // The ping result decides the rest: any status other than 200 is returned unchanged, and
        // nothing is stored or registered.
        int status = LoginUtil.connectToServer(activity, credential);
        if (status == 200) {
            // The stored account is replaced and old notifications cleared only after the server
            // has confirmed the tenant and user.
            AccountUtil.replaceAccount(activity.getApplicationContext(), credential);
            NotificationHandler.clearNotifications(activity);
            // register again for push notifications
            status = LoginUtil.registerForPushNotifications(activity, credential);
        }
        // After a 200 ping the caller receives the registration result instead (200, 497, 500 or
        // 501), so a confirmed login can still report 500 or 501.
        return status;
    }

    /**
     * Starts from 404, which survives a 408 or 502 answer and any failure other than an SSL
     * handshake error, which gives 495. A 200 is further checked against its JSON body, and any
     * other code is passed through as it is.
     */
    public static int connectToServer(Activity activity, Credential credential) {
        HttpURLConnection connection = null;
        int status = 404;
        try {
            // open a connection to the server
            connection = provider.prepareOMCConnection(activity.getApplicationContext(), credential,
                    Constants.SERVICE_MOBILE_PING, "GET", new HashMap<String, String>(), null);

            // execute
            connection.connect();
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "mobile ping response code: " + responseCode);

            // get the stream and verify the server identity standard fields
            if (responseCode == 200) {
                try {
                    InputStream in = connection.getInputStream();
                    // A null stream returns the plain 200 without the identity check.
                    if (in != null) {
                        String jsonResponse = provider.readStream(in);
                        Log.d(TAG, "mobile ping response: " + jsonResponse);

                        int result;
                        // convert to JSONObject and verify the server identity standard fields
                        if (jsonResponse != null && jsonResponse.startsWith("{")) {
                            // Only a body starting with "{" is parsed; anything else gives 503.
                            // getString throws when the tenant or username field is missing, which
                            // lands in the catch below as 503.
                            JSONObject json = new JSONObject(jsonResponse);
                            String tenant = json.getString(Constants.SERVICE_MOBILE_PING_TENANT);
                            // The server's username is lowercased before comparison, while the
                            // credential's values are used as given.
                            String username = json.getString(Constants.SERVICE_MOBILE_PING_USERNAME).toLowerCase();
                            // compatibility check with the result of the ping
                            String minClientVersion="0";//set to 0 by default when min client version is not set.
                            // When the server sends no minimum version, the default "0" is kept.
                            try {
                                minClientVersion = json.getString(Constants.SERVICE_MOBILE_PING_MINCLIENTVER);
                            }
                            catch(JSONException ex) {
                                //ignore
                            }
                            // An incompatible client turns the code into 498 and shows an alert.
                            // The identity check below still runs, so a mismatch reports 401
                            // instead of 498.
                            if (!VersionUtil.isClientCompatible(minClientVersion, activity)){
                                responseCode = 498;
                                VersionUtil.showIncompatibleAlert(activity);
                            }
                            // Suffix checks: with tenant "acme" and user "jdoe", a server tenant
                            // "prod.acme" passes and a username "xyz.acme.jdoe" passes. A username
                            // "acme.other" fails and gives 401.
                            if (tenant == null || username == null || !tenant.endsWith(credential.getTenant()) || !username.endsWith(credential.getTenant() + "." + credential.getUser())) {
                                result = 401;
                            } else
                                result = responseCode;
                        }
                        // the response is not a JSON object
                        else
                            result = 503;
                        in.close();
                        status = result;
                    } else
                        status = responseCode;
                } catch (Exception e) {
                    // Any I/O or JSON failure while checking the body ends as 503.
                    Log.e(TAG, e.getMessage());
                    status = 503;
                }
            }
            // 408 request timeout and 502 bad gateway keep the default status
            else if (responseCode != 408 && responseCode != 502)
                status = responseCode;

        } catch (SSLHandshakeException e) {
            // A handshake failure gets its own 495, so the client can tell a certificate problem
            // from an unreachable server, which keeps 404.
            status = 495;
            e.printStackTrace();
            Log.e(TAG, "ssl handshake failed" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "connection failed" + e.getMessage());
        } finally {
            // Disconnecting in finally releases the connection on every path, including after an
            // exception.
            if (connection != null)
                connection.disconnect();
        }

        return status;
    }


    // Returns 200 when the server accepted the registration (201),
    // 497 when the server answered 400 and OMC was never configured for push notifications,
    // 500 when the server answered 400 for a client that is not registered and has no push token,
    // and 501 for any other response or when the request could not be made.
    private static int registerForPushNotifications(Activity activity, Credential credential) {
        // build request JSON
        JSONObject payload = new JSONObject();
        // The body sent is {"notificationToken": token, "mobileClient": {"id": package name,
        // "version": version name, "platform": platform}}.
        JSONObject mobileClient = new JSONObject();
        PackageInfo packageInfo = ApplicationUtil.getPackageInfo(activity);
        // A missing token is sent as an empty string, and that empty value is what the 400 branch
        // below tests for.
        String notificationToken = ApplicationUtil.getPushNotificationToken() == null? "" : ApplicationUtil.getPushNotificationToken();
        String platformType = ApplicationUtil.getPlatformName();
        // Both flags stay false unless a JSON body is parsed or reading fails on a 400.
        Boolean omcRegisteredForNotifications = false;
        Boolean omcConfiguredForNotifications = false;
        HttpURLConnection connection = null;
        // 501 is what remains when building the payload, connecting or reading the response code
        // throws.
        int status = 501;
        try {
            mobileClient.put("id", packageInfo.packageName);
            mobileClient.put("version", packageInfo.versionName);
            mobileClient.put("platform", platformType);
            payload.put("notificationToken", notificationToken);
            payload.put("mobileClient", mobileClient);

            // open a connection to the server
            connection = provider.prepareOMCConnection(activity.getApplicationContext(), credential,
                    Constants.SERVICE_MOBILE_REGISTER, "POST", new HashMap<String, String>(), payload.toString());

            // execute
            connection.connect();
            status = connection.getResponseCode();

            try {
                InputStream in = null;
                // Codes of 400 and above carry their body on the error stream; reading
                // getInputStream for them would throw.
                if (status < 400)
                    in = connection.getInputStream();
                else
                    in = connection.getErrorStream();
                if (in != null) {
                    String response = provider.readStream(in);
                    Log.d(TAG, "mobile register response: " + response);

                    if (response != null && response.startsWith("{")) {
                        JSONObject json = new JSONObject(response);
                        // getBoolean throws when the registered field is absent, which sends
                        // control to the catch. The configured flag defaults to true when the body
                        // is JSON but omits that field.
                        omcRegisteredForNotifications = json.getBoolean(Constants.SERVICE_REGISTER_REGISTERED);
                        omcConfiguredForNotifications = true;
                        if (json.has(Constants.SERVICE_REGISTER_CONFIGURED))
                            omcConfiguredForNotifications =  json.getBoolean(Constants.SERVICE_REGISTER_CONFIGURED);
                    }
                }
                in.close();
            } catch (Exception e) {
                // Any failure while reading or parsing the body lands here. For a 400 it marks
                // notifications as configured, so the result is decided by the registered flag and
                // the token rather than becoming 497.
                if (status == 400)
                    omcConfiguredForNotifications = true;
                Log.e(TAG, e.getMessage());
            }

            // Only 201 counts as success and is reported to the caller as 200. It also sets the
            // preference that unregister reads.
            if (status == 201) { // Success
                status = 200;
                SharedPreferencesHandler.getInstance(activity.getApplicationContext()).saveBoolean(Constants.REGISTERED_FOR_NOTIFICATIONS, true);
            } else if (status == 400) { // [Error code from MCS 400]
                // Example: a 400 with body {"registered": false} and an empty token gives 500, and
                // the same body with a token gives 501. A 400 whose JSON body has "configured":
                // false gives 497.
                if (!omcConfiguredForNotifications) // Scenario:  OMC was never configured prior for push notifications
                    status = 497;
                else if (!omcRegisteredForNotifications && "".equals(notificationToken)) { // not registered and no push token: invalid token response [500]
                    status = 500;
                } else {
                    status = 501;
                }
            } else {
                Log.d(TAG, "mcs registration error code: " + status);
                status = 501;
            }

            // clear the REGISTERED_FOR_NOTIFICATIONS key value when the registration failed
            if (status == 501 || status == 500) { // Failure
                // A 497 leaves the stored registration flag as it was, while 500 and 501 clear it.
                SharedPreferencesHandler.getInstance(activity.getApplicationContext()).saveBoolean(Constants.REGISTERED_FOR_NOTIFICATIONS, false);
            }

            Log.d(TAG, "mcs registration status code returned to client: " + status);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }

    // Returns 201 when there is nothing to unregister or the server accepted the unregistration,
    // 500 for any other server response and 501 when the request could not be made.
    private static int unregisterForOMCNotifications(Activity activity, Credential credential) {
        JSONObject payload = new JSONObject();
        JSONObject mobileClient = new JSONObject();
        PackageInfo packageInfo = ApplicationUtil.getPackageInfo(activity);
        String notificationToken = ApplicationUtil.getPushNotificationToken();
        String platformType = ApplicationUtil.getPlatformName();
        // This is the flag registration writes; while it is false no request is made at all.
        boolean registeredForOmcNotifications = SharedPreferencesHandler.getInstance(activity.getApplicationContext()).getBoolean(Constants.REGISTERED_FOR_NOTIFICATIONS);
        int status = 201;

        // Scenario 1: if REGISTERED_FOR_NOTIFICATIONS is false there is nothing to unregister.
        if (!registeredForOmcNotifications) {
            return 201;
        }

        // Scenario 2: no notification token is available on the device, so nothing to unregister.
        if (notificationToken == null) {
            return 201;
        }

        HttpURLConnection connection = null;
        try {
            // Scenario 3: notification token is present, invoke the unregister API.
            status = 501; // returned when the request could not be made
            // The unregister body carries the same token, client id and platform as registration,
            // but no version.
            mobileClient.put("id", packageInfo.packageName);
            mobileClient.put("platform", platformType);
            payload.put("notificationToken", notificationToken);
            payload.put("mobileClient", mobileClient);

            // open a connection to the server
            connection = provider.prepareOMCConnection(activity.getApplicationContext(), credential,
                    Constants.SERVICE_MOBILE_UNREGISTER, "POST", new HashMap<String, String>(), payload.toString());

            // execute
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Once a response code arrives the status is reset from 501, so 501 reports only a
            // failure before that point.
            status = 201;

            if (responseCode == 200 || responseCode == 201) { // the server accepted the unregistration
                SharedPreferencesHandler.getInstance(activity.getApplicationContext()).saveBoolean(Constants.REGISTERED_FOR_NOTIFICATIONS, false);
                Log.d(TAG, "deregistered for notifications");
            } else {
                Log.d(TAG, "mcs deregistration error code: " + responseCode);
                // On a rejected unregister the preference stays true, so a later unregister will
                // try again.
                status = 500;
            }
            Log.d(TAG, "mcs registration status code returned to client: " + status);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }

    // Returns 1 for IC, 2 for EC, 3 for an unknown type, -1 when no URL was given,
    // otherwise an error status code
    public static int loadComputeTypeUrl(Activity activity, JSONArray payload) {
        HttpURLConnection connection = null;
        // 404 is kept for a 408 or 502 answer and for any failure other than an SSL handshake
        // error, including a payload with no first element.
        int status = 404;

        try {
            // verify the payload
            JSONObject jsonObject = payload.getJSONObject(0);
            // getJSONObject throws rather than returning null for a missing or non-object entry,
            // so that case reaches the generic catch.
            if (jsonObject != null) {

                // extract the URL from the post body
                String url = jsonObject.has(Constants.PREFERENCE_ACCOUNT_URL) ? jsonObject
                        .getString(Constants.PREFERENCE_ACCOUNT_URL)
                        : null;
                // trustedSite defaults to false and is handed to the provider with the URL; no
                // session credential is involved in this request.
                boolean trustedSite = jsonObject
                        .has(Constants.PREFERENCE_TRUSTED_SITE) ? jsonObject
                        .getBoolean(Constants.PREFERENCE_TRUSTED_SITE) : false;

                // validate
                if (url != null) {
                    // The account URL is used as a prefix, with the compute-type path appended to
                    // it unchanged.
                    url += Constants.SERVICE_MOBILE_COMPUTE_TYPE;
                    Log.d(TAG, "loading url: " + url);
                    connection = provider.prepareSimpleUrlConnection(url, "GET", trustedSite);

                    // execute
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    Log.d(TAG, "omc compute type response code: " + responseCode);
                    if (responseCode == 200) {
                        // The legacy type is kept for a 200 whose header or body names neither IC nor EC.
                        int type = Constants.SERVICE_MOBILE_COMPUTE_TYPE_LEGACY;
                        // get the X-ORCL-OMC-TYPE header field
                        String computeTypeHeaderField = connection.getHeaderField("X-ORCL-OMC-TYPE");
                        // The header wins when present. After trimming, "IC" maps to internal and
                        // "EC" to external; any other header value keeps the legacy type and the
                        // body is not read.
                        if (computeTypeHeaderField != null) {
                            computeTypeHeaderField = computeTypeHeaderField
                                    .trim();
                            if ("IC".equals(computeTypeHeaderField)) {
                                type = Constants.SERVICE_MOBILE_COMPUTE_TYPE_INTERNAL;
                            } else if ("EC".equals(computeTypeHeaderField)) {
                                type = Constants.SERVICE_MOBILE_COMPUTE_TYPE_EXTERNAL;
                            }
                        } else {
                            // the X-ORCL-OMC-TYPE header was not found, read the type from the body
                            try {
                                InputStream in = connection.getInputStream();
                                if (in != null) {
                                    String computeTypeJson = provider.readStream(in);
                                    Log.d(TAG, "omc compute type response: " + computeTypeJson);
                                    if (computeTypeJson != null) {
                                        // Only the first comma-separated part of the body is
                                        // inspected. For a body "compute type=IC,extra" that part
                                        // is "compute type=IC", which ends with "type=IC" and
                                        // gives internal.
                                        String[] array = computeTypeJson.split(",");
                                        if (array != null && array.length > 0 && array[0] != null) {
                                            String json = array[0].trim();
                                            if (json != null) {
                                                if (json.endsWith("type=IC")) {
                                                    type = Constants.SERVICE_MOBILE_COMPUTE_TYPE_INTERNAL;
                                                } else if (json.endsWith("type=EC")) {
                                                    type = Constants.SERVICE_MOBILE_COMPUTE_TYPE_EXTERNAL;
                                                }
                                            }
                                        }
                                    }
                                    in.close();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                // A failure while reading the body reports 503 in place of a type.
                                type = 503;
                            }
                        }
                        // So a 200 yields a type constant or 503, while other codes except 408 and
                        // 502 are returned as they are.
                        status = type;

                    } else if (responseCode != 408 && responseCode != 502) // 408 request timeout and 502 bad gateway keep the default status
                    {
                        status = responseCode;
                    }
                } else
                    status = -1;
            } else
                status = -1;
        } catch (SSLHandshakeException e) {
            // As in connectToServer, a handshake failure reports 495.
            status = 495;
            e.printStackTrace();
            Log.e(TAG, "ssl handshake failed" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "connection failed" + e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return status;
    }

    /**
     * Returns the unregister status and continues with local cleanup on 201 or 500. Only 501, a
     * request that could not be made, leaves notifications, the usage log and the session
     * untouched. The usage log is sent for the given username.
     */
    public static int logout(Activity activity, Credential credential, UsageLogManager usageLogManager, String username) {
        int val = LoginUtil.unregisterForOMCNotifications(activity, credential);
        if (val == 201 || val == 500) {
            NotificationHandler.clearNotifications(activity);
            usageLogManager.send(activity.getApplicationContext(), username, null, true);
            SessionCredentials.getInstance().invalidate(activity.getApplicationContext());
        }
        return val;
    }

    public static void disableAutomaticLogin(SharedPreferencesHandler preferencesHandler) {
        preferencesHandler.saveBoolean(Constants.PREFERENCE_SESSION_AUTOMATIC_LOGIN, false);
    }

    /**
     * The flag is set only when an active account exists and has a password entry. getString
     * throws for a missing key; that is logged and the flag is left unchanged.
     */
    public static void enableAutomaticLogin(Context context, SharedPreferencesHandler preferencesHandler){
        try {
            JSONObject account = AccountUtil.getActiveAccount(context);
            if (account != null && account.getString(Constants.PREFERENCE_ACCOUNT_PASSWORD) != null) {
                preferencesHandler.saveBoolean(
                        Constants.PREFERENCE_SESSION_AUTOMATIC_LOGIN, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to retrieve account info and set automatic login", e);
        }
    }

    /**
     * Returns false on any exception, including an error status from HttpURLConnection, and true
     * otherwise. A null credential returns true without any request.
     */
    public static boolean ping(Credential credential){
        if (credential != null) {
            String urlString = Constants.SERVICE_MOBILE_PING.replaceFirst(Pattern.quote("http://omc/"), credential.getUrl());
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Both connecting and reading time out after 5 seconds (5 * 1000 ms).
                connection.setReadTimeout(5 * 1000);
                connection.setConnectTimeout(5 * 1000);
                // Opening the input stream sends the request. The stream is never read; only
                // whether it can be created is checked.
                new BufferedInputStream(connection.getInputStream());
            } catch (Exception e) {
                return false;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
        return true;
    }

}
